/*
 * Checks the decoders that the native core drives: still images and their EXIF tags, PDF pages
 * through a shadowed PdfRenderer, and video through MediaDecoder. Files are written into the cache
 * folder, and for video the Robolectric media shadows are told beforehand what tracks and duration
 * each source has. Decoders opened from a stream receive a raw file descriptor number taken by
 * reflection from an open FileInputStream. Video callbacks to the core are read back from the
 * trace through CoreTrace, and the main looper is run wherever the decoder completes work
 * asynchronously.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;

import androidx.exifinterface.media.ExifInterface;

import com.dallemex.mylio.decoder.ImageDecoder;
import com.dallemex.mylio.decoder.MediaDecoder;
import com.dallemex.mylio.exif.ExifData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestPdfRenderer.class, TestPdfRenderer.Page.class})
public class ImagingTest {
    // Every file in these tests is written here, so tests that reuse a name, such as fake.jpg and
    // fake.pdf, overwrite it.
    private final File mDir = Host.app().getCacheDir();

    private static File jpeg(File file, int width, int height) throws Exception {
        // The image is one solid colour at JPEG quality 90, so only its size and tags matter to
        // the checks.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The file descriptor that the core would hand over as a stream handle. */
    private static long handle(FileInputStream in) throws Exception {
        // FileDescriptor keeps its number in a private int field, read here and widened to the
        // long the decoders take.
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(in.getFD());
    }

    @Test
    public void theCoreDecodesImagesAndReadsTheirExif() throws Exception {
        File photo = jpeg(new File(mDir, "photo.jpg"), 80, 60);
        ExifInterface tags = new ExifInterface(photo.getPath());
        tags.setAttribute(ExifInterface.TAG_MAKE, "Pentax");
        tags.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        tags.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:20:30");
        tags.setLatLong(48.8584, 2.2945);
        tags.setAltitude(-12.5);
        // The tags are written into the JPEG itself, so ExifData reads them back from the file.
        tags.saveAttributes();

        assertEquals(80, ImageDecoder.decodeFile(photo.getPath()).getWidth());
        ExifData exif = ExifData.decodeFile(photo.getPath());
        assertEquals("Pentax", exif.getTagString(ExifData.TAG_MAKE));
        assertEquals(6, exif.getTagInt(ExifData.TAG_ORIENTATION, 0));
        assertTrue(exif.hasGpsLatitude() && exif.hasGpsLongitude() && exif.hasGpsAltitude());
        // GPS values are stored as rationals, so a small tolerance is used when comparing them.
        assertEquals(48.8584, exif.getGpsLatitude(), 1e-4);
        assertEquals(2.2945, exif.getGpsLongitude(), 1e-4);
        assertEquals(-12.5, exif.getGpsAltitude(), 1e-6);
        assertTrue(exif.hasDateTimeOriginal());
        // The original time is expected in milliseconds, read from the tag as UTC with no zone
        // offset applied.
        assertEquals(1714558830000L, exif.getDateTimeOriginal());

        try (FileInputStream in = new FileInputStream(photo)) {
            // Stream decoding reads from the handle's current position, so each call gets a
            // freshly opened stream.
            assertEquals(60, ImageDecoder.decodeStream(handle(in)).getHeight());
        }
        try (FileInputStream in = new FileInputStream(photo)) {
            assertEquals("Pentax", ExifData.decodeStream(handle(in)).getTagString(ExifData.TAG_MAKE));
        }

        ExifData untagged = ExifData.decodeFile(jpeg(new File(mDir, "plain.jpg"), 8, 8).getPath());
        assertFalse(untagged.hasGpsLatitude() || untagged.hasGpsAltitude() || untagged.hasDateTimeOriginal());
        // When no latitude tag exists, the getter returns -1.0, and the has methods are the way to
        // tell a missing value.
        assertEquals(-1.0, untagged.getGpsLatitude(), 0);

        File notAnImage = new File(mDir, "fake.jpg");
        Host.write(notAnImage, "not a jpeg");
        // A file that does not decode gives null, and a missing file gives null EXIF, rather than
        // an exception.
        assertNull(ImageDecoder.decodeFile(notAnImage.getPath()));
        assertNull(ExifData.decodeFile(new File(mDir, "missing.jpg").getPath()));
    }

    @Test
    public void theCoreReadsPdfDocuments() {
        MyloLib core = Host.app().getMylioLib();
        File pdf = new File(mDir, "pages.pdf");
        // A minimal two-page document is written: the first page is 200 by 100 and the second 300
        // by 400.
        Host.write(pdf, "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
                + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n");
        PdfDocument document = core.loadPdfDocument(pdf.getPath());
        assertTrue(document.isValid());
        assertEquals(2, document.getPageCount());
        assertEquals(300, document.getPageSize(2).width); // pages count from 1
        assertEquals(400, document.getPageSize(2).height);
        Bitmap page = document.decodePage(1);
        assertEquals(200, page.getWidth());
        // The decoded page's background is expected to be white.
        assertEquals(Color.WHITE, page.getPixel(10, 10));
        document.close();

        File fake = new File(mDir, "fake.pdf");
        Host.write(fake, "not a pdf");
        PdfDocument invalid = core.loadPdfDocument(fake.getPath());
        // A file that fails to open is neither valid nor password protected, and every query on it
        // returns a sentinel value.
        assertFalse(invalid.isValid() || invalid.isPasswordProtected());
        // The page count is -1 rather than zero for a document that did not open.
        assertEquals(-1, invalid.getPageCount());
        assertNull(invalid.decodePage(1));
        assertNull(invalid.getPageSize(1));

        File locked = new File(mDir, "locked.pdf");
        Host.write(locked, "%PDF-1.4\ntrailer<</Root 1 0 R/Encrypt 5 0 R>>\n%%EOF\n");
        // An /Encrypt entry in the trailer is enough for the document to be reported as password
        // protected.
        assertTrue(core.loadPdfDocument(locked.getPath()).isPasswordProtected());
    }

    private static MediaFormat video() {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // The duration is in microseconds, so 5,000,000 is the 5000 ms that getDuration reports.
        video.setInteger("rotation-degrees", 90);
        video.setLong("durationUs", 5_000_000L);
        return video;
    }

    private static void describe(DataSource source, MediaFormat... tracks) {
        for (MediaFormat track : tracks) {
            ShadowMediaExtractor.addTrack(source, track, new byte[0]);
        }
        // The extractor shadow is given the track list and the player shadow a 5000 ms duration
        // for the same source.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void theCoreDecodesVideoFramesAndHearsOfTheEnd() throws Exception {
        File movie = new File(mDir, "clip.mp4");
        Host.write(movie, "mp4");
        // The audio track comes first, so the decoder has to search the tracks for the video one.
        describe(DataSource.toDataSource(movie.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), video());
        MediaDecoder decoder = MediaDecoder.initializeWithFile(movie.getPath());
        assertEquals(640, decoder.getVideoWidth());
        assertEquals(360, decoder.getVideoHeight());
        assertEquals(90, decoder.getVideoClockwiseRotation());
        assertEquals(5000, decoder.getDuration());

        decoder.prepareSurface(7);
        Field textureField = MediaDecoder.class.getDeclaredField("mSurfaceTexture");
        textureField.setAccessible(true);
        // The texture is private, and is read here so frames can be posted to it the way native
        // code would.
        SurfaceTexture texture = (SurfaceTexture) textureField.get(decoder);
        // What Android's native side does when a frame reaches the texture
        Method frame = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        frame.setAccessible(true);
        // prepare blocks until a frame arrives, so it runs on its own thread while the main looper
        // idles and frames keep being posted on each pass.
        FutureTask<Boolean> prepared = new FutureTask<>(() -> decoder.prepare(42));
        new Thread(prepared, "core").start();
        Host.idleUntil(() -> {
            try {
                frame.invoke(null, new WeakReference<>(texture));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return prepared.isDone();
        });
        assertTrue(prepared.get());
        // The number given to prepare comes back with each callback to the core, here on the first
        // frame.
        CoreTrace.await("onFrameAvailable 42");

        decoder.play();
        assertTrue(decoder.isPlaying());
        decoder.pause();
        assertFalse(decoder.isPlaying());
        // Seeking past the end stops at the 5000 ms duration, and seeking below zero stops at 0.
        decoder.seekTo(12000);
        ShadowLooper.idleMainLooper(); // a seek completes asynchronously
        assertEquals(5000, decoder.getCurrentPosition());
        decoder.seekTo(-500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, decoder.getCurrentPosition());
        decoder.mute();
        assertTrue(decoder.isMuted());
        decoder.unmute();
        assertFalse(decoder.isMuted());

        decoder.seekTo(4900);
        decoder.play();
        // Starting 100 ms before the end, a 200 ms run passes the end, which is reported to the
        // core as playback complete.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        CoreTrace.await("onPlaybackComplete 42");
        decoder.release();

        try (FileInputStream in = new FileInputStream(movie)) {
            // A decoder opened from a handle is looked up under the data source named
            // MediaDataSource, so the tracks are registered under that key.
            describe(DataSource.toDataSource("MediaDataSource"), video());
            assertEquals(360, MediaDecoder.initializeWithStream(handle(in)).getVideoHeight());
        }
    }

    @Test
    public void aFileWithoutVideoIsRefused() {
        File song = new File(mDir, "song.m4a");
        Host.write(song, "m4a");
        describe(DataSource.toDataSource(song.getPath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        // A source with only audio tracks is refused with a RuntimeException whose message is
        // checked exactly.
        assertEquals("No video track found",
                assertThrows(RuntimeException.class, () -> MediaDecoder.initializeWithFile(song.getPath())).getMessage());
    }
}
