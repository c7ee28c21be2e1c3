/*
 * Drives MainActivity under Robolectric through calls on the core and checks what appears on
 * screen: a text edit in the overlay, the input types of numeric fields, a message box that blocks
 * the calling thread, and a screenshot of the GL surface. messageBox starts showMessageBox on its
 * own thread and idles the main looper until the dialog is up and that thread waits; answer idles
 * until the result is in. onGlThread runs a call through the GL view's event queue and waits for
 * it. CoreTrace gives the lines the core logged, which the tests count or wait for.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class CoreControlsTest {
    private MyloLib core;

    @Before
    public void setUp() {
        core = Host.app().getMylioLib();
    }

    @Test
    public void theCoreDrivesATextEditOverTheGlView() {
        MainActivity main = Host.launch();
        Host.onCoreThread(() -> {
            // The edit is addressed as control 1 and becomes the overlay's first child, which the
            // assertions below read.
            core.createEdit(14f, 0xff112233, 0, 0, false, 0, true, true, false, false, false, true, false, false);
            core.moveControl(1, 10, 20, 300, 40);
            core.setText(1, "hello world");
            core.setPlaceHolderText(1, "Name");
            core.setSelection(1, 0, 5);
            return null;
        });
        EditText edit = (EditText) main.mOverlayView.getChildAt(0);
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) edit.getLayoutParams();
        // moveControl's x and y become the left and top margins, and its width and height the
        // layout size.
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(300, place.width);
        assertEquals(40, place.height);
        assertEquals(0xff112233, edit.getCurrentTextColor());
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0);
        assertEquals("hello world", Host.onCoreThread(() -> core.getText(1)));
        assertEquals("Name", Host.onCoreThread(() -> core.getPlaceHolderText(1)));
        assertEquals(0, (int) Host.onCoreThread(() -> core.getSelectionStart(1)));
        assertEquals(5, (int) Host.onCoreThread(() -> core.getSelectionEnd(1)));

        // These calls run straight on the test thread, not through Host.onCoreThread.
        core.clearEditText(1);
        core.setEditTextLimit(1, 6);
        core.setText(1, "Lisbon 2019");
        // With a limit of 6, "Lisbon 2019" is cut to its first six characters and the cursor ends
        // at position 6.
        assertEquals("Lisbon", core.getText(1));
        assertEquals(6, edit.getSelectionStart());
        edit.getText().append("abcdefgh");
        // Typing past the limit leaves the text unchanged.
        assertEquals("Lisbon", core.getText(1));

        // Done, then one press of Enter and one of Escape: one Enter each for the core.
        GLSurfaceView gl = (GLSurfaceView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ESCAPE}) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        onGlThread(gl, () -> null); // the GL thread has passed on what came before
        // Done, Enter and Escape each give the core one character 13 and one key-down 66, which is
        // KEYCODE_ENTER, with no modifiers: three of each.
        assertEquals(3, CoreTrace.lines().stream().filter(l -> l.endsWith("\tonChar 13")).count());
        assertEquals(3, CoreTrace.lines().stream().filter(l -> l.endsWith("\tonKeyDown 66 0")).count());

        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focusing the control also brings up the soft keyboard, and dismissKeyboard takes it down
        // again.
        core.setFocus(1);
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        core.dismissKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        core.showControl(1, false);
        assertEquals(View.INVISIBLE, edit.getVisibility());
        core.showControl(1, true);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertFalse(core.isControlDirty(1));
        core.destroyControl(1);
        // Destroying the control removes its view from the overlay.
        assertEquals(0, main.mOverlayView.getChildCount());
    }

    @Test
    public void numericAndDecimalFieldsAreOfTheNumberClass() {
        MainActivity main = Host.launch();
        // The two edits differ only in their last two flags: the first gives the number class and
        // the second adds the decimal flag.
        core.createEdit(14f, 0, 0, 0, false, 0, true, false, false, false, false, false, true, false);
        core.createEdit(14f, 0, 0, 0, false, 0, true, false, false, false, false, false, false, true);
        int numeric = ((EditText) main.mOverlayView.getChildAt(0)).getInputType();
        int decimal = ((EditText) main.mOverlayView.getChildAt(1)).getInputType();
        assertEquals(InputType.TYPE_CLASS_NUMBER, numeric & InputType.TYPE_MASK_CLASS);
        assertEquals(0, numeric & InputType.TYPE_NUMBER_FLAG_DECIMAL);
        assertEquals(InputType.TYPE_CLASS_NUMBER, decimal & InputType.TYPE_MASK_CLASS);
        assertTrue((decimal & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
    }

    /** The core's thread asks, and waits until the dialog is up and the thread waits on it. */
    private static FutureTask<Integer> messageBox(MyloLib core, int type) {
        FutureTask<Integer> answer = new FutureTask<>(() -> core.showMessageBox("Photos", "Delete 3 photos?", type, ""));
        Thread thread = new Thread(answer, "core");
        thread.start();
        // Waiting for the WAITING state as well as the dialog means a click cannot come before the
        // core thread has begun to wait.
        Host.idleUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && "Photos".equals(shadowOf(latest).getTitle())
                    && thread.getState() == Thread.State.WAITING;
        });
        return answer;
    }

    private static int answer(FutureTask<Integer> answer) throws Exception {
        // The button's handling runs on the main looper, so the looper is idled until the future
        // completes.
        Host.idleUntil(answer::isDone);
        return answer.get();
    }

    @Test
    public void aMessageBoxBlocksTheCoreUntilAButtonIsPressed() throws Exception {
        // An ActivityController is kept so that the test can destroy the activity later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        FutureTask<Integer> answer = messageBox(core, 3); // yes, no, cancel
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // The orientation is locked while the dialog is up and released once it is answered.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.get().getRequestedOrientation());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // In type 3, No answers 3.
        assertEquals(3, answer(answer)); // no
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.get().getRequestedOrientation());

        answer = messageBox(core, 4); // skip, yes, no
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Don't ask again", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // In type 4, the neutral "Don't ask again" button answers 5.
        assertEquals(5, answer(answer)); // skip

        // The caller is released when the activity goes away, with the type's default.
        answer = messageBox(core, 1); // ok, cancel
        // onDestroy signals the condition the core thread waits on, so the call returns 1 without
        // any button being pressed.
        main.pause().stop().destroy();
        assertEquals(1, answer(answer)); // cancel
    }

    /**
     * Queues the call on the GL thread and idles until it is done; any failure comes back as an
     * AssertionError that carries the cause.
     */
    private static <T> T onGlThread(GLSurfaceView gl, Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        gl.queueEvent(task);
        Host.idleUntil(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theCoreTakesAScreenshotOfTheGlSurface() throws Exception {
        MainActivity main = Host.launch();
        GLSurfaceView gl = (GLSurfaceView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("", onGlThread(gl, core::takeScreenshot)); // no surface yet

        // Android would give the GL thread its surface; Robolectric has none to give.
        java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(gl);
        // The callbacks run on the GL thread in the order Android would use: context created,
        // surface set to 64x48, then one frame.
        onGlThread(gl, () -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 64, 48);
            renderer.onDrawFrame(null);
            return null;
        });
        // The core's init line carries the surface size, 64 and 48, from onSurfaceChanged.
        assertTrue(CoreTrace.await("init ").contains(" 64 48 "));
        CoreTrace.await("tick");
        CoreTrace.await("render");

        // Once the surface is known, the screenshot is written at the surface's size, 64x48.
        String path = onGlThread(gl, core::takeScreenshot);
        Bitmap screenshot = BitmapFactory.decodeFile(path);
        assertEquals(64, screenshot.getWidth());
        assertEquals(48, screenshot.getHeight());
    }
}
