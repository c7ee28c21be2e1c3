package com.dallemex.mylio;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what reached the native core stand-in, which appends each call to the file named by the
 * mylio.core.trace property as "thread TAB call". Each test's application calls initPlatform
 * first, so a test's calls are those from the last initPlatform on.
 */
final class CoreTrace {
    private CoreTrace() {
    }

    static List<String> lines() {
        Path file = Paths.get(System.getProperty("mylio.core.trace"));
        List<String> lines;
        try {
            lines = Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        int start = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains("\tinitPlatform ")) {
                start = i;
            }
        }
        return new ArrayList<>(lines.subList(start, lines.size()));
    }

    /**
     * The first line whose call starts with the given text, waiting for it up to five seconds. Call
     * it on the main thread.
     */
    static String await(String call) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            for (String line : lines()) {
                if (line.substring(line.indexOf('\t') + 1).startsWith(call)) {
                    return line;
                }
            }
            // Calls made from the main looper's queue get their turn.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
        fail("The core was not called: " + call + "\n" + String.join("\n", lines()));
        return null;
    }
}
