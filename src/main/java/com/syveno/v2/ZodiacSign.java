/*
 * Zodiac sign read from one XML element: its date range, localized and English names, description,
 * and integer compatibility scores keyed by the name attribute of each "link" child. The drawable
 * "zodiac_" plus the lowercased name is looked up as its icon. getLikeness turns a stored score,
 * or 50 for a name without one, into a randomized percentage.
 */
package com.syveno.v2;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("DefaultLocale")
public class ZodiacSign {

	public static final String XML_NODE_START_MONTH = "startMonth";
	public static final String XML_NODE_END_MONTH = "endMonth";
	public static final String XML_NODE_START_DAY = "startDay";
	public static final String XML_NODE_END_DAY = "endDay";
	public static final String XML_NODE_LINKS = "link";
	public static final String XML_NODE_DESCRIPTION = "description";
	public static final String XML_NODE_NAME = "name";
	public static final String XML_NODE_ENGLISH_NAME = "englishName";
	public static final String XML_ATTRIBUTE_LINK_NAME = "name";

	private int startMonth = 1;
	private int startDay = 1;
	private int endMonth = 1;
	private int endDay = 1;
	private String description = null;
	private Map<String, Integer> links = null;
	private String name = null;
	private String englishName = null;
	private int iconResId = -1;

	/**
	 * Missing or non-numeric date fields become -1; missing text fields stay null.
	 */
	public ZodiacSign(Activity activity, Node node) {
		if (node instanceof Element) {
			links = new HashMap<String, Integer>();
			Element element = (Element) node;
			startMonth = getNodeValueInt(element, XML_NODE_START_MONTH);
			startDay = getNodeValueInt(element, XML_NODE_START_DAY);
			endMonth = getNodeValueInt(element, XML_NODE_END_MONTH);
			endDay = getNodeValueInt(element, XML_NODE_END_DAY);
			name = getNodeValue(element, XML_NODE_NAME);
			englishName = getNodeValue(element, XML_NODE_ENGLISH_NAME);
			description = getNodeValue(element, XML_NODE_DESCRIPTION);
			// Links are searched through all descendants, not just direct children.
			NodeList linksNode = element.getElementsByTagName(XML_NODE_LINKS);
			for (int i = 0; i < linksNode.getLength(); i++) {
				node = linksNode.item(i);
				if (node instanceof Element) {
					Element elem = (Element) node;
					String linkName = elem.getAttribute(XML_ATTRIBUTE_LINK_NAME);
					String linkValue = elem.getTextContent();
					try {
						// Non-integer link text is skipped; a repeated link name keeps the later
						// value.
						int ivalue = Integer.parseInt(linkValue);
						links.put(linkName, ivalue);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		// getIdentifier gives 0 when no drawable has that name.
		this.iconResId = activity.getResources().getIdentifier("zodiac_" + name.toLowerCase(), "drawable", activity.getPackageName());
	}

	public int getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(int startMonth) {
		this.startMonth = startMonth;
	}

	public int getStartDay() {
		return startDay;
	}

	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}

	public int getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(int endMonth) {
		this.endMonth = endMonth;
	}

	public int getEndDay() {
		return endDay;
	}

	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getEnglishName() {
		return englishName;
	}
	
	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}
	
	public int getIconResId() {
		return iconResId;
	}

	/**
	 * Randomised compatibility: unknown names start at 50; 100 drops by 0..10, 0 rises by 0..39,
	 * others rise by a half-normal with scale 15; results are capped at 100.
	 */
	public int getLikeness(String zodiacName) {
		Integer iVal = links.get(zodiacName);
		int value = 50;
		if(iVal != null) {
			value = iVal;
		}
		if(value == 100) {
			value -= new Random().nextInt(11);
		} else if(value == 0) {
			value += new Random().nextInt(40);
		} else {
			// The Gaussian amount is added as a double and truncated on assignment: a score of 95
			// with a draw of 0.5 gives 102, which is then capped to 100.
			value += Math.abs(new Random().nextGaussian()) * 15;
		}
		return Math.min(100, value);
	}

	/************************************* Private methods *****************************************/

	private String getNodeValue(Element element, String nodeName) {
		// A missing tag makes item(0) null; the exception is swallowed, so null is returned.
		String s = null;
		try {
			Node node = element.getElementsByTagName(nodeName).item(0);
			s = node.getTextContent();
		} catch (Exception e) {
		}
		return s;
	}

	private int getNodeValueInt(Element element, String nodeName) {
		int i = -1;
		try {
			i = Integer.parseInt(getNodeValue(element, nodeName));
		} catch (Exception e) {
		}
		return i;
	}
}
