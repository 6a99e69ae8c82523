/*
 * Callback that receives the file of a photo just taken.
 */
package com.syveno.v2.interfaces;

import java.io.File;

public interface IPhotoTakenListener {

	void onPhotoTaken(File photo);

}
