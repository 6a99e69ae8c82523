/*
 * Holds one photo choice, either a drawable resource id or a file path, together with a name and
 * an average beat value. asBundle writes them under fixed keys, and the Bundle constructor reads
 * the same keys back so the choice can pass between components.
 */
package com.syveno.v2;

import android.os.Bundle;

public class PhotoSelection {

	private int photoResId;
	private String photoFilePath = null;
	private String name = "";
	private float avgBeat = 0.0f;

	public PhotoSelection(int photoResId) {
		this.photoResId = photoResId;
	}

	public PhotoSelection(String path) {
		this.photoFilePath = path;
		// -1 marks that the photo comes from the path and not from a resource.
		this.photoResId = -1;
	}

	public int getPhotoResId() {
		return photoResId;
	}

	public void setPhotoResId(int photoResId) {
		this.photoResId = photoResId;
	}

	public Bundle asBundle() {
		Bundle result = new Bundle();
		result.putInt("photoResId", this.photoResId);
		result.putFloat("avgBeat", this.avgBeat);
		result.putString("name", this.name);
		result.putString("path", this.photoFilePath);
		return result;
	}

	public PhotoSelection(Bundle bundle) {
		// Reads the keys written by asBundle; missing keys give 0, 0.0f or null, so name can end
		// up null here.
		this.photoResId = bundle.getInt("photoResId");
		this.avgBeat = bundle.getFloat("avgBeat");
		this.name = bundle.getString("name");
		this.photoFilePath = bundle.getString("path");
	}

	public float getAvgBeat() {
		return avgBeat;
	}

	public void setAvgBeat(float avgBeat) {
		this.avgBeat = avgBeat;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhotoFilePath() {
		return photoFilePath;
	}

	public void setPhotoFilePath(String path) {
		this.photoFilePath = path;
	}

}
