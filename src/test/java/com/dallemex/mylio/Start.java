package com.dallemex.mylio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): starts the app under Robolectric as Android would, App from the
 * manifest, then the activity that the intent resolves to, brought to resumed, and writes a PNG of
 * its window to target/. With no arguments the intent is the launcher's; -Dstart names another
 * activity, or an intent action, which -Ddata and -Dtype complete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class Start {
    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String start = System.getProperty("start", "");
        Intent intent;
        if (start.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else if (start.contains("Activity")) {
            String name = start.contains(".") ? start : context.getPackageName() + "." + start;
            intent = new Intent().setClassName(context, name);
        } else {
            intent = new Intent(start);
            String data = System.getProperty("data");
            String type = System.getProperty("type");
            if (data != null) {
                intent.setDataAndType(Uri.parse(data), type);
            } else if (type != null) {
                intent.setType(type);
            }
        }
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new IllegalArgumentException("No activity for " + intent);
        }
        intent.setClassName(context, resolved.activityInfo.name);
        Activity activity = Host.start(intent);
        // One that finished at once hands over to the activity it started, as on a device.
        while (activity.isFinishing()) {
            activity = Host.next(activity);
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + intent + "\nResumed " + activity.getLocalClassName()
                + "\nWrote " + png + "\nCalls to the core:\n" + String.join("\n", CoreTrace.lines()));
    }
}
