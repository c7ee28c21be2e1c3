package com.dallemex.mylio;

import java.io.File;

/**
 * Where a screenshot of the GL surface is to be written, and the size of that surface in pixels.
 */
public class Screenshot {
    private final File mFile;
    private final int mWidth;
    private final int mHeight;

    public Screenshot(File file, int width, int height) {
        mFile = file;
        mWidth = width;
        mHeight = height;
    }

    public File getFile() {
        return mFile;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
