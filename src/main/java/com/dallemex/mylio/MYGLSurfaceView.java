/*
 * Hosts a rendering surface for the native MyloLib renderer and feeds it pointer input. The
 * constructor asks for an OpenGL ES 2 context with 8-bit RGBA, a 16-bit depth buffer and no
 * stencil, kept across pause. It also installs a context factory that shuts the native library
 * down before the context is destroyed. Mouse and touch events arrive on the UI thread and are
 * reduced to plain coordinates and values. They are then handed to MyloLib through queueEvent, so
 * each native call runs on the GL thread. Mouse buttons are tracked as two bitmasks so presses and
 * releases are seen as edges.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class MYGLSurfaceView extends GLSurfaceView {
    private static final String kTag = "MylioGLSurface";

    private static final int kEGLContextClientVersion = 2;

    private final MyloLib _myloLib;
    /**
     * Button mask from the previous press or release event; compared with the current mask, it
     * turns button states into press and release edges.
     */
    private int _prevMouseButtonStates = 0;
    private int _currMouseButtonStates = 0;

    public MYGLSurfaceView(Context context, final MyloLib myloLib) {
        super(context);
        _myloLib = myloLib;
        // Keeps the EGL context across onPause where the device allows it, so native GL objects
        // need not be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(kEGLContextClientVersion);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        setEGLContextFactory(new EGLContextFactory()
        {
            // EGL attribute key for the client API version; the list below pairs it with
            // kEGLContextClientVersion and ends it with EGL_NONE.
            private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
            {
                Log.d(kTag, "GL context create");

                return egl.eglCreateContext(
                        display, eglConfig, EGL10.EGL_NO_CONTEXT,
                        new int[] { EGL_CONTEXT_CLIENT_VERSION, kEGLContextClientVersion, EGL10.EGL_NONE });
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
            {
                Log.d(kTag, "GL context destroy");

                // Release native resources before the context goes away
                myloLib.uninit();
                egl.eglDestroyContext(display, context);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(kTag, "GL rendering thread paused");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(kTag, "GL rendering thread resumed");
    }

    private boolean mouseButtonWasPressed(int whichButton) {
        // True only when the button was up in the previous mask and down in the current one; e.g.
        // previous 0 and current BUTTON_SECONDARY is a press.
        return 0 == (_prevMouseButtonStates & whichButton) && (0 != (whichButton & _currMouseButtonStates));
    }

    private boolean mouseButtonWasReleased(int whichButton) {
        return (0 != (_prevMouseButtonStates & whichButton)) && 0 == (whichButton & _currMouseButtonStates);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean rc = true;

        // Only events from a mouse are handled here; anything else, and any mouse event not
        // consumed below, falls through to the superclass.
        if (0 != (event.getSource() & InputDevice.SOURCE_MOUSE))
        {
            final float x = event.getX();
            final float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_BUTTON_PRESS: // 11
                    _prevMouseButtonStates = _currMouseButtonStates;
                    _currMouseButtonStates = event.getButtonState();
                    // Only the secondary button is forwarded; a primary-button press returns
                    // false, so the default handling still sees it.
                    if (mouseButtonWasPressed(MotionEvent.BUTTON_SECONDARY))
                    {
                        queueEvent(() -> _myloLib.onMouseRightClickDown(x, y));
                    }
                    else
                    {
                        rc = false;
                    }
                    break;

                case MotionEvent.ACTION_BUTTON_RELEASE: // 12
                    _prevMouseButtonStates = _currMouseButtonStates;
                    _currMouseButtonStates = event.getButtonState();
                    if (mouseButtonWasReleased(MotionEvent.BUTTON_SECONDARY))
                    {
                        queueEvent(() -> _myloLib.onMouseRightClickUp(x, y));
                    }
                    else
                    {
                        rc = false;
                    }
                    break;

                case MotionEvent.ACTION_SCROLL: // 8
                    float dx = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    float dy = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    // Horizontal scroll wins when both axes move. Deltas are scaled by 200, so a
                    // vertical value of -1.0 reaches MyloLib as -200.0.
                    if (0.0f < Math.abs(dx)) {
                        queueEvent(() -> _myloLib.onMouseWheelHorizontal(x, y, dx * 200.0f));
                    } else {
                        queueEvent(() -> _myloLib.onMouseWheelVertical(x, y, dy * 200.0f));
                    }
                    break;

                default:
                    rc = false;
                    break;
            }
        }
        else
        {
            rc = false;
        }
        if (!rc) {
            rc = super.onGenericMotionEvent(event);
        }
        return rc;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Copy the pointer coordinates, since the event is handled later on the GL thread
        final int pointerCount = event.getPointerCount();
        float xs[] = new float[pointerCount];
        float ys[] = new float[pointerCount];
        // Arrays are filled in pointer-index order, one entry per pointer currently down.
        for (int i=0; i < pointerCount; i++) {
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }

        // Secondary pointer down and up actions fall to default and are not forwarded; the changed
        // pointer count shows up in the next move event.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                queueEvent(() -> _myloLib.touchBegin(pointerCount, xs, ys));
                break;

            case MotionEvent.ACTION_MOVE:
                queueEvent(() -> _myloLib.touchMove(pointerCount, xs, ys));
                break;

            case MotionEvent.ACTION_UP:
                queueEvent(() -> _myloLib.touchEnd(pointerCount, xs, ys));
                break;

            case MotionEvent.ACTION_CANCEL:
                queueEvent(() -> _myloLib.touchCancel());
                break;

            default:
                break;
        }

        return true; // Consume event
    }
}
