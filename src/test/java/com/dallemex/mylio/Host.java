package com.dallemex.mylio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app and Robolectric leaves to the test: starting the activities and
 * services that the app asks for, handing results back, and running the main looper.
 */
final class Host {
    private Host() {
    }

    /**
     * Mounts primary external storage at the root that holds the app's external files folder, as
     * on a device. Call it before the application exists (LazyApplication).
     */
    static File mountPrimaryStorage() {
        Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files");
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return root.toFile();
    }

    /**
     * The app's singletons outlive each test's application in the sandbox: a test that reads the
     * database, the calendar, the file provider or local broadcasts starts them afresh. Call it before the
     * application exists.
     */
    static void resetSingletons() {
        try {
            for (Class<?> singleton : new Class<?>[]{AppDatabase.class, AppRepository.class,
                    com.dallemex.mylio.connectors.ConnectorHelper.class}) {
                java.lang.reflect.Field instance = singleton.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // FileProvider keeps the roots of the first application that used it.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // LocalBroadcastManager keeps the receivers of earlier tests' screens.
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
                    .getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static MainActivity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the activity that the intent names and brings it to resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
            // Android goes no further with an activity that finished in onCreate.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail(from.getLocalClassName() + " started no activity");
        }
        return start(intent);
    }

    /** Hands the result that callee finished with back to the caller that started it. */
    static void returnResult(Activity caller, Activity callee) {
        ShadowActivity finished = shadowOf(callee);
        shadowOf(caller).receiveResult(callee.getIntent(), finished.getResultCode(),
                finished.getResultIntent());
    }

    /** Creates the service that the app started last and hands it that command. */
    static <T extends Service> ServiceController<T> startService(Class<T> service) {
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Hands every command that the app sent since to a running service. */
    static void deliverCommands(ServiceController<?> controller) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Makes a call from a thread of the core's, running the main looper until it returns. */
    static <T> T onCoreThread(java.util.concurrent.Callable<T> call) {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task, "core").start();
        idleUntil(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void write(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
