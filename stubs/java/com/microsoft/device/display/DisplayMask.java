// Stand-in for the dual-screen device API (com.microsoft.device.display), which only that device
// ships and no registry serves. It stands for a device with no hinge: the mask has no bounding
// rects. Only the members the app calls.
package com.microsoft.device.display;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class DisplayMask {
    private final List<Rect> mBoundingRects;

    private DisplayMask(List<Rect> boundingRects) {
        mBoundingRects = boundingRects;
    }

    public static DisplayMask fromResourcesRectApproximation(Context context) {
        return new DisplayMask(new ArrayList<>());
    }

    public List<Rect> getBoundingRectsForRotation(int rotation) {
        return new ArrayList<>(mBoundingRects);
    }
}
