/*
 * Adapts a native byte source to InputStream by refilling an 8 KB direct ByteBuffer through a
 * native call whenever it runs dry, then serving read() one byte at a time from that buffer.
 */
package com.dallemex.mylio.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NativeInputStream extends InputStream
{
    private static final int kBufferCapacity = 8 * 1024;

    private final long mHandle;
    private final ByteBuffer mByteBuffer;



    public NativeInputStream( long nativeHandle )
    {
        mHandle = nativeHandle;
        // The flip on the new buffer sets its limit to 0, so the first read() triggers a fill.
        mByteBuffer = ByteBuffer.allocateDirect( kBufferCapacity );
        ( (Buffer) mByteBuffer ).flip();
    }



    @Override
    public int read() throws IOException
    {
        if( !mByteBuffer.hasRemaining() )
        {
            ( (Buffer) mByteBuffer ).clear();
            // Native code fills the buffer from position 0; setting the position to the count and
            // flipping exposes only those bytes. For example, a count of 300 leaves 300 remaining,
            // and a count of 0 makes read() return -1.
            int bytesRead = readBytes( mHandle, mByteBuffer );

            ( (Buffer) mByteBuffer ).position( bytesRead );
            ( (Buffer) mByteBuffer ).flip();
        }

        // The mask maps bytes to 0..255, so a 0xFF byte returns 255 rather than the end marker -1.
        return ( mByteBuffer.hasRemaining() ? 0xff & mByteBuffer.get() : -1 );
    }



    @Override
    public int available() throws IOException
    {
        return mByteBuffer.remaining() + availableBytes( mHandle );
    }



    private native int readBytes( long handle, ByteBuffer buffer );

    private native int availableBytes( long handle );
}
