/*
 * A one-shot future for a Screenshot: the first put stores the value and releases the latch. get
 * blocks until that happens; the timed form throws TimeoutException if it does not happen in time.
 * Cancellation is not supported, so cancel and isCancelled always return false.
 */
package com.dallemex.mylio;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScreenshotFuture implements Future<Screenshot> {

    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return (0 == mLatch.getCount());
    }

    @Override
    public Screenshot get() throws InterruptedException {
        mLatch.await();
        return mScreenshot;
    }

    @Override
    public Screenshot get(long timeout, @NonNull TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        if (!mLatch.await(timeout, timeUnit)) {
            throw new TimeoutException();
        }

        return mScreenshot;
    }

    void put(@NonNull Screenshot screenshot) {
        if (null == mScreenshot) {
            // The value is set before countDown, and the latch makes it visible to threads
            // returning from await. Later puts are ignored.
            mScreenshot = screenshot;
            mLatch.countDown();
        }
    }

    private final CountDownLatch mLatch = new CountDownLatch(1);
    private Screenshot mScreenshot = null;
}
