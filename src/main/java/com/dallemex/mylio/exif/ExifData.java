/*
 * Wraps an androidx ExifInterface read from a file path or from a native byte stream, and answers
 * tag lookups, GPS position, altitude, capture times and the embedded thumbnail. The TAG_
 * constants re-export the library's tag names, so callers can name tags through this class alone.
 * Most get methods pair with a has method: the GPS getters return -1.0 placeholders, and the date
 * getters unbox a Long, so the matching has method should be checked first.
 */
package com.dallemex.mylio.exif;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.dallemex.mylio.decoder.NativeInputStream;

import java.io.IOException;

public class ExifData
{
    public static final String TAG_APERTURE_VALUE = ExifInterface.TAG_APERTURE_VALUE;
    public static final String TAG_BODY_SERIAL_NUMBER = ExifInterface.TAG_BODY_SERIAL_NUMBER;
    public static final String TAG_COPYRIGHT = ExifInterface.TAG_COPYRIGHT;
    public static final String TAG_EXPOSURE_BIAS_VALUE = ExifInterface.TAG_EXPOSURE_BIAS_VALUE;
    public static final String TAG_EXPOSURE_PROGRAM = ExifInterface.TAG_EXPOSURE_PROGRAM;
    public static final String TAG_EXPOSURE_TIME = ExifInterface.TAG_EXPOSURE_TIME;
    public static final String TAG_FLASH = ExifInterface.TAG_FLASH;
    public static final String TAG_F_NUMBER = ExifInterface.TAG_F_NUMBER;
    public static final String TAG_FOCAL_LENGTH = ExifInterface.TAG_FOCAL_LENGTH;
    public static final String TAG_ISO_SPEED = ExifInterface.TAG_ISO_SPEED;
    public static final String TAG_LENS_MAKE = ExifInterface.TAG_LENS_MAKE;
    public static final String TAG_LENS_MODEL = ExifInterface.TAG_LENS_MODEL;
    public static final String TAG_LENS_SERIAL_NUMBER = ExifInterface.TAG_LENS_SERIAL_NUMBER;
    public static final String TAG_LIGHT_SOURCE = ExifInterface.TAG_LIGHT_SOURCE;
    public static final String TAG_MAKE = ExifInterface.TAG_MAKE;
    public static final String TAG_METERING_MODE = ExifInterface.TAG_METERING_MODE;
    public static final String TAG_MODEL = ExifInterface.TAG_MODEL;
    public static final String TAG_ORIENTATION = ExifInterface.TAG_ORIENTATION;
    public static final String TAG_SHUTTER_SPEED_VALUE = ExifInterface.TAG_SHUTTER_SPEED_VALUE;
    public static final String TAG_USER_COMMENT = ExifInterface.TAG_USER_COMMENT;
    public static final String TAG_WHITE_BALANCE = ExifInterface.TAG_WHITE_BALANCE;
    public static final String TAG_IMAGE_WIDTH = ExifInterface.TAG_IMAGE_WIDTH;
    public static final String TAG_IMAGE_LENGTH = ExifInterface.TAG_IMAGE_LENGTH;

    private final ExifInterface mExifInterface;



    /**
     * A read failure yields null instead of an exception, so callers must null-check the result.
     */
    public static ExifData decodeFile( String path )
    {
        try
        {
            ExifInterface exifInterface = new ExifInterface( path );
            return new ExifData( exifInterface );
        }
        catch( IOException ignored )
        {
            return null;
        }
    }



    public static ExifData decodeStream( long nativeStreamHandle )
    {
        try
        {
            // ExifInterface parses the stream while it is constructed, pulling bytes through
            // NativeInputStream; the stream is not closed here.
            ExifInterface exifInterface = new ExifInterface( new NativeInputStream( nativeStreamHandle ) );
            return new ExifData( exifInterface );
        }
        catch( IOException ignored )
        {
            return null;
        }
    }



    private ExifData( ExifInterface exifInterface )
    {
        mExifInterface = exifInterface;
    }



    public boolean hasTag( String tagName )
    {
        return mExifInterface.hasAttribute( tagName );
    }



    /**
     * The default is returned when the tag is absent or cannot be read as an integer.
     */
    public int getTagInt( String tagName, int defaultValue )
    {
        return mExifInterface.getAttributeInt( tagName, defaultValue );
    }



    public double getTagDouble( String tagName, double defaultValue )
    {
        return mExifInterface.getAttributeDouble( tagName, defaultValue );
    }



    public String getTagString( String tagName )
    {
        // Returns null when the tag is absent.
        return mExifInterface.getAttribute( tagName );
    }



    public Bitmap getEmbeddedThumbnail()
    {
        // Returns null when the file has no embedded thumbnail.
        return mExifInterface.getThumbnailBitmap();
    }



    /**
     * Latitude and longitude come as one pair from getLatLong, so this method and hasGpsLongitude
     * always agree; each call re-reads the pair.
     */
    public boolean hasGpsLatitude()
    {
        double[] latlong = mExifInterface.getLatLong();
        return ( latlong != null );
    }



    public double getGpsLatitude()
    {
        double[] latlong = mExifInterface.getLatLong();
        // For a position of 37.5, -122.3 the pair is [37.5, -122.3] and this returns 37.5. The
        // -1.0 placeholder cannot be told apart from a real latitude of -1.0.
        return ( latlong != null ? latlong[0] : -1.0 );
    }



    public boolean hasGpsLongitude()
    {
        double[] latlong = mExifInterface.getLatLong();
        return ( latlong != null );
    }



    public double getGpsLongitude()
    {
        double[] latlong = mExifInterface.getLatLong();
        return ( latlong != null ? latlong[1] : -1.0 );
    }



    public boolean hasGpsAltitude()
    {
        double defaultAltitude = -1.0;
        final double altitude = mExifInterface.getAttributeDouble( ExifInterface.TAG_GPS_ALTITUDE, defaultAltitude );
        // Both the altitude and its reference tag must be present; for example, 120.5 with
        // reference 1 gives true, while 120.5 with no reference gives false.
        if( altitude >= 0.0 )
        {
            int defaultAltitudeRef = -1;
            return mExifInterface.getAttributeInt( ExifInterface.TAG_GPS_ALTITUDE_REF, defaultAltitudeRef ) >= 0;
        }

        return false;
    }



    public double getGpsAltitude()
    {
        double defaultAltitude = -1.0;
        // getAltitude applies the reference tag, so 120.5 with reference 1, meaning below sea
        // level, returns -120.5; a missing value yields the -1.0 default.
        return mExifInterface.getAltitude( defaultAltitude );
    }



    public boolean hasDateTimeOriginal()
    {
        Long dateTimeOriginal = mExifInterface.getDateTimeOriginal();
        // ExifInterface returns null when the tag is absent; -1 is also treated as missing.
        return ( dateTimeOriginal != null && dateTimeOriginal != -1 );
    }



    public long getDateTimeOriginal()
    {
        // Unboxing the Long throws when the tag is absent, so hasDateTimeOriginal must return true
        // first.
        return mExifInterface.getDateTimeOriginal();
    }



    public boolean hasDateTimeDigitized()
    {
        Long dateTimeDigitized = mExifInterface.getDateTimeDigitized();
        return ( dateTimeDigitized != null && dateTimeDigitized != -1 );
    }



    public long getDateTimeDigitized()
    {
        // Same precondition as getDateTimeOriginal: check hasDateTimeDigitized first.
        return mExifInterface.getDateTimeDigitized();
    }



    public boolean hasDateTime()
    {
        Long dateTime = mExifInterface.getDateTime();
        return ( dateTime != null && dateTime != -1 );
    }



    public long getDateTime()
    {
        // Check hasDateTime first, because the Long returned by ExifInterface is unboxed here.
        return mExifInterface.getDateTime();
    }
};
