/*
 * Decodes images into Bitmaps, from a file path or from bytes pulled through a native stream
 * handle, and leaves all decoding to BitmapFactory; it keeps no state.
 */
package com.dallemex.mylio.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageDecoder
{
    private ImageDecoder() throws InstantiationException
    {
        throw new InstantiationException(
                "ImageDecoder is a utility class not intended for instantiation." );
    }



    public static Bitmap decodeFile( String path )
    {
        return BitmapFactory.decodeFile( path );
    }



    /**
     * The handle is wrapped in a NativeInputStream, so BitmapFactory pulls bytes through native
     * reads until that stream reports end.
     */
    public static Bitmap decodeStream( long nativeStreamHandle )
    {
        NativeInputStream stream = new NativeInputStream( nativeStreamHandle );
        return BitmapFactory.decodeStream( stream );
    }
}
