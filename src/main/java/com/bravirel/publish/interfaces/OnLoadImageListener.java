/*
 * Callback receiving an uploaded image's name and its directory path.
 */
package com.bravirel.publish.interfaces;

public interface OnLoadImageListener {
	void onUploadImage(String imageName, String dirPath);
}
