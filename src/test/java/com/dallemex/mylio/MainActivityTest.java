/*
 * Drives MainActivity under Robolectric and checks what reaches the native core by waiting on
 * CoreTrace for the exact text of each traced call. One test starts from the launcher intent and
 * walks create, configuration change and pause. Another feeds the two shortcut actions, first as
 * the start intent and then as a new intent. The last sends touch, mouse and key events and then
 * presses back.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheLauncherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the activity through to resumed and visible, so the view tree and the
        // dynamic shortcuts exist from here on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MYGLSurfaceView);
        // The GL surface must be the bottom child, with the overlay above it at index 1, compared
        // by identity with the activity's field.
        assertEquals(activity.mOverlayView, content.getChildAt(1));
        Set<String> ids = new HashSet<>();
        for (ShortcutInfo s : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) ids.add(s.getId());
        // The ids are gathered into a set, so the order of the shortcuts does not matter, but
        // there must be exactly these two.
        assertEquals(Set.of("open_calendar", "support_options"), ids);
        // A trace line begins with the calling thread's name, so this checks that foreground entry
        // runs on the GL thread.
        assertTrue(CoreTrace.await("onEnterForeground").startsWith("GLThread"));
        controller.configurationChange(new android.content.res.Configuration(
                activity.getResources().getConfiguration()));
        CoreTrace.await("orientationDidChange");
        controller.pause();
        CoreTrace.await("onEnterBackground");
    }

    @Test
    public void theShortcutsStartTheCoreInTheirMode() {
        Intent calendar = new Intent("com.dallemex.mylio.action.open_calendar")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity main = Host.start(calendar);
        CoreTrace.await("startInCalendarMode");
        // The second mode arrives on the running activity, not through a fresh start.
        main.onNewIntent(new Intent("com.dallemex.mylio.action.support_options"));
        CoreTrace.await("startInSupportOptionMode");
    }

    /**
     * Builds a one-pointer mouse event at 30,40; buttonState holds the pressed buttons and scroll
     * sets the vertical scroll axis.
     */
    private static MotionEvent mouse(int action, int buttonState, float scroll) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 30;
        coords[0].y = 40;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        return MotionEvent.obtain(0, 0, action, 1, properties, coords, 0, buttonState, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
    }

    @Test
    public void touchMouseAndKeysReachTheCoreAndBackFallsThrough() {
        MainActivity main = Host.launch();
        View gl = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 15, 25, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 15, 25, 0));
        assertTrue(CoreTrace.await("touchBegin 1 10,20").startsWith("GLThread"));
        CoreTrace.await("touchMove 1 15,25");
        CoreTrace.await("touchEnd 1 15,25");

        gl.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_SECONDARY, 0));
        gl.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_RELEASE, 0, 0));
        gl.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 0, -1));
        CoreTrace.await("onMouseRightClickDown 30 40");
        CoreTrace.await("onMouseRightClickUp 30 40");
        // A scroll value of -1 is expected to arrive as -200 at the same position.
        CoreTrace.await("onMouseWheelVertical 30 40 -200");

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // One key press gives three calls in order: key down with meta state 0, the character 97
        // for a, and key up.
        CoreTrace.await("onKeyDown " + KeyEvent.KEYCODE_A + " 0");
        CoreTrace.await("onChar 97");
        CoreTrace.await("onKeyUp " + KeyEvent.KEYCODE_A + " 0");

        // The core's stand-in declines the back press, so the activity does what back does.
        main.onBackPressed();
        CoreTrace.await("nativeBackButtonPressed");
        // The activity finishes after back, and idling waits until it does.
        Host.idleUntil(main::isFinishing);
    }
}
