package com.dallemex.mylio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.microsoft.device.display.DisplayMask;

final class DualScreenHelper
{
    /**
     * Get bounding rect for hinge/spanning region view element in another view.
     *
     * @param activity  activity that's under dual screen surface
     * @param childView the child view that needs to be judged
     * @return null for not in spanning mode, return rect for spanning, return null for error
     */
    static Rect getHingeRectInView(final Activity activity, final View childView)
    {
        Rect dualScreenHingeRect = null;
        // The Errors cover devices without the DisplayMask classes or methods. A RuntimeException
        // also covers an empty rect list at get(0). Every one of these yields null.
        try
        {
            final DisplayMask displayMask = DisplayMask.fromResourcesRectApproximation(activity);
            final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            // Only the first bounding rect is used.
            dualScreenHingeRect = displayMask.getBoundingRectsForRotation(display.getRotation()).get(0);

            // Both rects are in screen coordinates. The result is later shifted into view
            // coordinates. For example, a view at x=100 and a hinge at x 1350..1384 give
            // 1250..1284.
            final int[] windowPos = new int[2];
            childView.getLocationOnScreen(windowPos);
            final int windowWidth = childView.getWidth();
            final int windowHeight = childView.getHeight();
            final Rect windowRect =
                    new Rect(windowPos[0], windowPos[1], windowPos[0] + windowWidth, windowPos[1] + windowHeight);

            // When there is no overlap, setIntersect returns false and leaves the rect unchanged.
            // Null then means this view does not span the hinge.
            if (!dualScreenHingeRect.setIntersect(dualScreenHingeRect, windowRect))
            {
                // null for not in spanning mode
                dualScreenHingeRect = null;
            }
            else
            {
                // Make it to relative position of the view
                dualScreenHingeRect.offset(-windowPos[0], -windowPos[1]);
            }
        }
        catch (NoSuchMethodError | NoClassDefFoundError | RuntimeException e)
        {
            // Not support dual screen device
            dualScreenHingeRect = null;
        }

        return dualScreenHingeRect;
    }

    /**
     * Is DUO device
     *
     * @param context c
     * @return true for support dual screen posture and false for not.
     */
    static boolean isDuo(final Context context)
    {
        // Reports device support only, not whether the app is currently spanned.
        return context.getPackageManager().hasSystemFeature("com.microsoft.device.display.displaymask");
    }
}
