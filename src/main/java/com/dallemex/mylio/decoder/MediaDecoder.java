/*
 * Plays a video with MediaPlayer into a SurfaceTexture built on a caller-given texture id, and
 * reports each new frame and the end of playback to native code through a stored handle. A factory
 * method first reads the video track's format with a short-lived MediaExtractor, so width, height,
 * rotation and duration are known before the player is prepared. The expected order is a factory
 * method, then prepareSurface, then prepare; after that play, pause, seekTo and loadLatestFrame
 * drive playback, and release frees the surface and the player. Once the player reports an error,
 * a flag makes every later prepare call return false.
 */
package com.dallemex.mylio.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaDecoder implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, SurfaceTexture.OnFrameAvailableListener
{
    private static final String TAG = "MediaDecoder";

    private static final int kInvalidSize = -1;
    private static final int kNoRotation = 0;
    /**
     * Used as the missing-value marker both for the microsecond duration read from the format and
     * for the millisecond value derived from it.
     */
    private static final long kInvalidDuration = -1L;
    /**
     * Upper bound on how long prepare waits for the first decoded frame.
     */
    private static final long kMaxTimeoutInSeconds = 5;


    /**
     * Set only by prepare and passed back to native code in every callback; it stays 0 until
     * prepare stores it.
     */
    private long mNativeHandle;


    /**
     * The format is read before the player is created, so a file with no video track throws a
     * RuntimeException from findVideoTrack and no MediaPlayer is built.
     */
    public static MediaDecoder initializeWithFile( String path ) throws IOException
    {
        MediaFormat videoFormat = getVideoFormat( path );

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource( path );

        return new MediaDecoder( mediaPlayer, videoFormat );
    }



    /**
     * The same NativeMediaStream feeds both the extractor and the player; its reads are positioned
     * through readAt, so neither reader depends on where the other stopped.
     */
    public static MediaDecoder initializeWithStream( long nativeStreamHandle ) throws IOException
    {
        NativeMediaStream mediaStream = new NativeMediaStream( nativeStreamHandle );

        MediaFormat videoFormat = getVideoFormat( mediaStream );

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource( mediaStream );

        return new MediaDecoder( mediaPlayer, videoFormat );
    }



    /**
     * The extractor is released in the finally block even when findVideoTrack throws; only the
     * returned MediaFormat outlives it.
     */
    private static MediaFormat getVideoFormat( String path ) throws IOException
    {
        MediaExtractor setupExtractor = new MediaExtractor();

        try
        {
            setupExtractor.setDataSource( path );

            int videoTrackIndex = findVideoTrack( setupExtractor );
            return setupExtractor.getTrackFormat( videoTrackIndex );
        }
        finally
        {
            setupExtractor.release();
        }
    }



    private static MediaFormat getVideoFormat( MediaDataSource dataSource ) throws IOException
    {
        MediaExtractor setupExtractor = new MediaExtractor();

        try
        {
            setupExtractor.setDataSource( dataSource );

            int videoTrackIndex = findVideoTrack( setupExtractor );
            return setupExtractor.getTrackFormat( videoTrackIndex );
        }
        finally
        {
            setupExtractor.release();
        }
    }



    /**
     * Returns the first track whose MIME type starts with "video/": for tracks audio/mp4a-latm and
     * video/avc the result is 1. The RuntimeException is unchecked, so callers that handle only
     * IOException do not catch it.
     */
    private static int findVideoTrack( final MediaExtractor mediaExtractor )
    {
        for( int trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++ )
        {
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat( trackIndex );
            String mediaFormatMime = mediaFormat.getString( MediaFormat.KEY_MIME );
            if( mediaFormatMime != null && mediaFormatMime.startsWith( "video/" ) )
            {
                return trackIndex;
            }
        }

        throw new RuntimeException( "No video track found" );
    }



    /**
     * The containsKey check is needed because MediaFormat.getInteger does not fall back to a
     * default for an absent key.
     */
    private static int getMediaFormatIntValueOrDefault( MediaFormat mediaFormat, String keyName, int defaultValue )
    {
        if( mediaFormat.containsKey( keyName ) )
        {
            return mediaFormat.getInteger( keyName );
        }

        return defaultValue;
    }



    private static long getMediaFormatLongValueOrDefault( MediaFormat mediaFormat, String keyName, long defaultValue )
    {
        if( mediaFormat.containsKey( keyName ) )
        {
            return mediaFormat.getLong( keyName );
        }

        return defaultValue;
    }


    private final MediaPlayer mMediaPlayer;
    private final MediaFormat mVideoFormat;

    private boolean mIsMuted;
    /**
     * Both stay null until prepareSurface and become null again after releaseSurface; prepare and
     * loadLatestFrame dereference mSurfaceTexture.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private final int mVideoClockwiseRotation;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final long mVideoDurationMilliseconds;

    /**
     * These flags are written by the player's error callback and by prepare, and read through
     * isPrepared and prepare.
     */
    private AtomicBoolean mIsPrepared;
    private AtomicBoolean mHasErrorOccurred;



    /**
     * The listeners are registered before any other call, so errors and completion are reported
     * from the start. Duration example: 12,345,678 µs becomes 12,345 ms, while the -1 marker is
     * kept as it is instead of being divided.
     */
    private MediaDecoder( MediaPlayer mediaPlayer, MediaFormat videoFormat )
    {
        mMediaPlayer = mediaPlayer;
        mVideoFormat = videoFormat;

        mIsPrepared = new AtomicBoolean( false );
        mHasErrorOccurred = new AtomicBoolean( false );
        mMediaPlayer.setOnErrorListener( this );
        mMediaPlayer.setOnCompletionListener( this );

        mVideoClockwiseRotation = getMediaFormatIntValueOrDefault( mVideoFormat, MediaFormat.KEY_ROTATION, kNoRotation );
        mVideoWidth = getMediaFormatIntValueOrDefault( mVideoFormat, MediaFormat.KEY_WIDTH, kInvalidSize );
        mVideoHeight = getMediaFormatIntValueOrDefault( mVideoFormat, MediaFormat.KEY_HEIGHT, kInvalidSize );
        long videoDurationMicroseconds = getMediaFormatLongValueOrDefault( mVideoFormat, MediaFormat.KEY_DURATION, kInvalidDuration );
        mVideoDurationMilliseconds = ( videoDurationMicroseconds != kInvalidDuration ? ( videoDurationMicroseconds / 1000 ) : kInvalidDuration );

        mIsMuted = false;
    }



    /**
     * The surface is detached and released before the player itself is released.
     */
    public void release()
    {
        releaseSurface();
        mMediaPlayer.release();
    }



    /**
     * surfaceId is the OpenGL texture name the SurfaceTexture streams into. This must run before
     * prepare, which dereferences mSurfaceTexture.
     */
    public void prepareSurface( int surfaceId )
    {
        mSurfaceTexture = new SurfaceTexture( surfaceId );
        mSurfaceTexture.setOnFrameAvailableListener( this );

        mSurface = new Surface( mSurfaceTexture );
        mMediaPlayer.setSurface( mSurface );
    }



    public void releaseSurface()
    {
        // The player is detached first, so it never holds a Surface that has already been
        // released.
        mMediaPlayer.setSurface( null );

        // The null checks let this run more than once, or before prepareSurface has run.
        if( mSurface != null )
        {
            mSurface.release();
            mSurface = null;
        }

        if( mSurfaceTexture != null )
        {
            mSurfaceTexture.release();
            mSurfaceTexture = null;

        }
    }



    public int getVideoWidth()
    {
        return mVideoWidth;
    }



    public int getVideoHeight()
    {
        return mVideoHeight;
    }



    public int getVideoClockwiseRotation()
    {
        return mVideoClockwiseRotation;
    }



    public String getVideoFormatInfo()
    {
        return mVideoFormat.toString();
    }



    public boolean isPrepared()
    {
        return mIsPrepared.get();
    }



    /**
     * Returns false at once after any player error, and returns true without storing a new handle
     * if the player is already prepared. Otherwise it prepares synchronously, seeks to 0 so a
     * first frame is decoded, and waits up to kMaxTimeoutInSeconds for that frame before native
     * code is told about it.
     */
    public boolean prepare( long nativeHandle )
    {
        if( mHasErrorOccurred.get() )
        {
            return false;
        }

        if( !mIsPrepared.get() )
        {
            mNativeHandle = nativeHandle;

            try
            {
                // wait for the first frame before handing frames to the native side
                final CountDownLatch initialFrameLatch = new CountDownLatch( 1 );
                // While this temporary listener is installed, frames only count down the latch and
                // do not reach native code; the first frame is delivered once, explicitly, after
                // the wait.
                mSurfaceTexture.setOnFrameAvailableListener( new SurfaceTexture.OnFrameAvailableListener()
                {
                    @Override
                    public void onFrameAvailable( SurfaceTexture surfaceTexture )
                    {
                        initialFrameLatch.countDown();
                    }
                } );

                mMediaPlayer.prepare();
                mIsPrepared.set( true );
                // seekTo reads the player's duration, which is available only after prepare has
                // succeeded.
                this.seekTo( 0 );

                try
                {
                    // await returns false when the timeout elapses before the first frame arrives.
                    if( initialFrameLatch.await( kMaxTimeoutInSeconds, TimeUnit.SECONDS ) )
                    {
                        onFrameAvailable( mNativeHandle );
                        mSurfaceTexture.setOnFrameAvailableListener( this );
                    }
                    else
                    {
                        // On timeout no listener is left, so later frames are not forwarded to
                        // native code; prepare still returns true because mIsPrepared is already
                        // set.
                        mSurfaceTexture.setOnFrameAvailableListener( null );
                    }
                }
                catch( InterruptedException ignored )
                {
                    // After an interrupt the latch listener stays installed, and prepare returns
                    // true.
                    Log.e( TAG, "preparing incomplete: interrupt exception occurred loading initial frame." );
                }

            }
            catch( IOException ex )
            {
                // mIsPrepared is still false here, so prepare returns false and a later call tries
                // again.
                Log.e( TAG, String.format( "Unable to prepare media player: %s", ex.toString() ) );
            }


        }

        return mIsPrepared.get();
    }



    public void play()
    {
        mMediaPlayer.start();
    }



    public void pause()
    {
        mMediaPlayer.pause();
    }



    public void stop()
    {
        mMediaPlayer.stop();
    }



    public boolean isPlaying()
    {
        return mMediaPlayer.isPlaying();
    }



    /**
     * Clamps the target into [0, duration] in milliseconds: with a duration of 10,000, a position
     * of 12,000 seeks to 10,000 and -500 seeks to 0. When the player reports a duration of -1, no
     * seek happens.
     */
    public void seekTo( int position )
    {
        int duration = mMediaPlayer.getDuration();
        if( duration != -1 )
        {
            int seekTo = position;
            if( position < 0 )
            {
                seekTo = 0;
            }
            else if( duration < position )
            {
                seekTo = duration;
            }

            mMediaPlayer.seekTo( seekTo );
        }

    }



    public int getCurrentPosition()
    {
        return mMediaPlayer.getCurrentPosition();
    }



    /**
     * Comes from the container format read at construction, not from the player, and is -1 when
     * the format has no duration.
     */
    public long getDuration()
    {
        return mVideoDurationMilliseconds;
    }



    public boolean isMuted()
    {
        return mIsMuted;
    }



    /**
     * The flag skips redundant setVolume calls; the volume pair is 0 when muted and 1, full
     * volume, when unmuted.
     */
    public void mute()
    {
        if( !mIsMuted )
        {
            mMediaPlayer.setVolume( 0, 0 );
            mIsMuted = true;
        }
    }



    public void unmute()
    {
        if( mIsMuted )
        {
            mMediaPlayer.setVolume( 1, 1 );
            mIsMuted = false;
        }
    }



    /**
     * updateTexImage latches the newest frame into the texture and must run on the thread whose GL
     * context owns that texture.
     */
    public void loadLatestFrame()
    {
        mSurfaceTexture.updateTexImage();
    }



    /*
     * SurfaceTexture.OnFrameAvailableListener
     */

    @Override
    public void onFrameAvailable( SurfaceTexture surfaceTexture )
    {
        // The SurfaceTexture argument is ignored; native code is identified only by the handle
        // stored in prepare.
        onFrameAvailable( mNativeHandle );
    }



    /*
    * MediaPlayer.OnCompletionListener
    */

    @Override
    public void onCompletion( MediaPlayer mediaPlayer )
    {
        onPlaybackComplete( mNativeHandle );
    }



    /*
    * MediaPlayer.OnErrorListener
    */

    @Override
    public boolean onError( MediaPlayer mediaPlayer, int errorCode, int errorExtra )
    {
        // Returning false makes MediaPlayer also call onCompletion, so native code receives
        // onPlaybackComplete after an error as well.
        Log.e( TAG, String.format( "onError( %s, %s )", errorCode, errorExtra ) );

        mHasErrorOccurred.set( true );
        mIsPrepared.set( false );

        return false;
    }



    private native void onFrameAvailable( long nativeHandle );

    private native void onPlaybackComplete( long nativeHandle );
};
