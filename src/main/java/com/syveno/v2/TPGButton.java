/*
 * Image button that paints its own label and optional icon on top of the normal button drawing.
 * The label comes from the XML "text" attribute or from setText, and in both a literal backslash-n
 * becomes a line break. setText, setTextScale and setBitmap feed back into onSizeChanged, which
 * sizes the font and decodes and scales the icon for the current view height. onDraw then places
 * the icon and the label lines. In the layout editor parsing, paint setup and custom drawing are
 * all skipped.
 */
package com.syveno.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TPGButton extends ImageButton {

	String mText = "";
	Paint mTextPaint;
	/**
	 * Baseline offset worked out during sizing; onDraw computes its own y position instead.
	 */
	int mTextBaseline;
	int mViewWidth;
	int mViewHeight;
	/**
	 * -1 means no icon; adjustIconSize then drops any bitmap it holds.
	 */
	private int iconResourceId = -1;
	private Bitmap iconBitmap = null;
	private int style = ICON_ON_LEFT;
	private Typeface customTypeface = null;
	private float textScale = 1;
	private int margin_width = 18;

	public static final int ICON_ON_LEFT = 0;
	public static final int ICON_ON_RIGHT = 1;

	public TPGButton(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			this.init();
		}
	}

	public TPGButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			parseAttrs(attrs);
		}
		if (!this.isInEditMode()) {
			this.init();
		}
	}

	public TPGButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			parseAttrs(attrs);
		}
		if (!this.isInEditMode()) {
			this.init();
		}
	}

	/**
	 * Size work runs only when width and height are known, so calling before layout gives no icon
	 * until the next size change.
	 */
	public void setBitmap(int iconResourceId, int style) {
		this.iconResourceId = iconResourceId;
		this.style = style;
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	private void parseAttrs(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equalsIgnoreCase("text")) {
				mText = attrs.getAttributeValue(i).replace("\\n", "\n");
			}
		}
	}

	public void setText(int resId) {
		setText(getResources().getString(resId));
	}

	public void setText(CharSequence text) {
		this.mText = text.toString().replace("\\n", "\n");
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	private void init() {
		mTextPaint = new TextPaint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Stretches the text horizontally so the unpadded text width fills the width inside the
	 * padding; an empty label gives a zero width and an infinite scale.
	 */
	void adjustTextScale() {
		mTextPaint.setTextScaleX(1.f);
		Rect bounds = new Rect();
		mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
		int w = bounds.right - bounds.left, h = bounds.bottom - bounds.top;
		this.mTextBaseline = bounds.bottom + (mViewHeight - h) / 2;
		float xscale = (mViewWidth - getPaddingLeft() - getPaddingRight()) / ((float) w);
		mTextPaint.setTextScaleX(xscale);
	}

	/**
	 * Font size comes from the height of "Ig" at size 100, multiplied by the line count. For
	 * example, with a 100 px view, one line and an assumed measured height of 90, target is 60 and
	 * size is 60/90*80, about 53, times textScale.
	 */
	void adjustTextSize() {
		if (mText.length() == 0)
			return;
		mTextPaint.setTextSize(100.f);
		mTextPaint.setTextScaleX(1.f);
		Rect bounds = new Rect();
		String testString = "Ig"; //for calculating the maximum height
		mTextPaint.getTextBounds(testString, 0, testString.length(), bounds);
		int h = bounds.bottom - bounds.top;
		h *= mText.split("\n").length;
		this.mTextBaseline = bounds.bottom + (mViewHeight - h) / 2;
		float target = mViewHeight * 0.6f;
		float size = (target / h) * 80.f;
		mTextPaint.setTextSize(textScale * size);
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	/**
	 * The old bitmap is recycled before replacing it, so no stale icon bitmap is held.
	 */
	void adjustIconSize() {
		if (iconResourceId == -1 || mViewHeight <= 0) {
			if (iconBitmap != null) {
				iconBitmap.recycle();
				iconBitmap = null;
			}
			return;
		}
		if (iconBitmap != null) {
			iconBitmap.recycle();
		}
		final BitmapFactory.Options options = Helpers.getOptimalBitmapOptions(getResources(), iconResourceId, (int) (mViewHeight * .75f));
		iconBitmap = BitmapFactory.decodeResource(getResources(), iconResourceId, options);
		// The icon is scaled to 65% of the view height, keeping its aspect ratio; a 200x100 source
		// in a 100 px view becomes 130x65.
		int dstHeight = (int) (mViewHeight * 0.65f);
		int dstWidth = iconBitmap.getWidth() * dstHeight / iconBitmap.getHeight();
		this.iconBitmap = Bitmap.createScaledBitmap(iconBitmap, dstWidth, dstHeight, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mViewWidth = w;
		mViewHeight = h;
		// Any failure while sizing is only logged, so layout still completes, but the text size or
		// icon may stay as before.
		try {
			adjustTextSize();
			adjustIconSize();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.isInEditMode()) {
			return;
		}
		float x = mViewWidth / 2;
		float icoX = 0;
		float icoY = mViewHeight * 0.1f;
		// Margin is 8% of the height. For a 400x100 view with a 65 px icon on the left, margin is
		// 8, textWidth is 311, the icon sits at x 8, and the text centre is at 8+65+4+155 = 232.
		margin_width = (int) (mViewHeight * 0.08f);
		if (iconBitmap != null) {
			int textWidth = mViewWidth - margin_width * 3 - iconBitmap.getWidth();
			if (style == ICON_ON_LEFT) {
				x = margin_width + iconBitmap.getWidth() + margin_width / 2 + textWidth / 2;
				icoX = margin_width;
			} else { // ICON_ON_RIGHT
				x = margin_width + textWidth / 2;
				icoX = margin_width + textWidth + margin_width / 2;
			}
		}

		// Start y for the first line: each extra line moves it up by one line height plus half the
		// text size, so the block sits higher as lines are added.
		float y = (mViewHeight * textScale - (mTextPaint.getTextSize()) * textScale * textScale / 2) - ((-mTextPaint.ascent() + mTextPaint.descent() + mTextPaint.getTextSize() / 2) * (mText.split("\n").length - 1));
		String[] lines = mText.split("\n");
		y -= mTextPaint.descent() * 0.5 * textScale;
		y -= mTextPaint.descent() * 0.5 * textScale;
		for (String line : lines) {
			canvas.drawText(line, x, y, mTextPaint);
			// Next line goes one ascent-plus-descent lower.
			y += -mTextPaint.ascent() + mTextPaint.descent();
		}
		if (iconBitmap != null) {
			canvas.drawBitmap(iconBitmap, icoX, icoY, null);
		}
	}

	public Typeface getCustomTypeface() {
		return customTypeface;
	}

	/**
	 * A null typeface is stored but keeps the paint's current typeface.
	 */
	public void setCustomTypeface(Typeface customTypeface) {
		this.customTypeface = customTypeface;
		if (customTypeface != null) {
			mTextPaint.setTypeface(customTypeface);
			invalidate();
		}
	}

}
