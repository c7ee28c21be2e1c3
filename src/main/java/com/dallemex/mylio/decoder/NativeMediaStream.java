/*
 * Exposes a native random-access source as a MediaDataSource, forwarding each positioned read and
 * each size query to native code with the stored handle.
 */
package com.dallemex.mylio.decoder;

import android.media.MediaDataSource;

public class NativeMediaStream extends MediaDataSource
{
    private final long mHandle;



    public NativeMediaStream( long nativeHandle )
    {
        mHandle = nativeHandle;
    }



    @Override
    public int readAt( long position, byte[] buffer, int offset, int size )
    {
        return this.readAt( mHandle, position, buffer, offset, size );
    }



    /**
     * The native handle is not freed by this class.
     */
    @Override
    public void close()
    {
    }



    @Override
    public long getSize()
    {
        return this.getSize( mHandle );

    }



    private native int readAt( long handle, long position, byte[] buffer, int offset, int size );

    private native long getSize( long handle );
}
