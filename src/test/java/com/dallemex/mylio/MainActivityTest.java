package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MYGLSurfaceView);
        assertEquals(activity.mOverlayView, content.getChildAt(1));
        Set<String> ids = new HashSet<>();
        for (ShortcutInfo s : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) ids.add(s.getId());
        assertEquals(Set.of("open_calendar", "support_options"), ids);
        assertTrue(CoreTrace.await("onEnterForeground").startsWith("GLThread"));
    }
}
