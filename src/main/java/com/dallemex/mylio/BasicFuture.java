package com.dallemex.mylio;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Basic synchronization for use where only synchronization on a single invocation is required. Multiple invocations
 * result in undefined behavior
 *
 * @param <T> The type of object to synchronize on.
 */
public class BasicFuture<T> implements Future<T> {

    /**
     * A count of one means the first put releases every waiter, and later puts never block.
     */
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private T mValue;

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        // This future cannot be cancelled. cancel and isCancelled always return false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return mLatch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException {
        // Wait for a value to be set.
        mLatch.await();

        // countDown in put happens-before a successful await, so mValue is visible here without
        // volatile.
        return mValue;
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        // Wait for a value to be set.
        if (!mLatch.await(timeout, unit)) {
            // Raised when no value was put within the timeout.
            throw new TimeoutException("Failed to get future value due to timeout.");
        }

        return mValue;
    }

    /**
     * Set the obtained value
     *
     * @param value the value
     */
    public void put(final T value) {
        mValue = value;

        // Release threads waiting for a value to be set.
        mLatch.countDown();
    }
}
