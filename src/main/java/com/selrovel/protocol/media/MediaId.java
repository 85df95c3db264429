package com.selrovel.protocol.media;

/**
 * A media id read by MediaIdManager. The server puts the pixel size of an image into its id; it
 * is 0 x 0 for other media.
 */
public class MediaId {

    private final int mWidth;
    private final int mHeight;

    public MediaId(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
