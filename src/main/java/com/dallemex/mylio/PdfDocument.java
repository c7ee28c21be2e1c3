/*
 * Wraps an Android PdfRenderer opened read-only on a file path, and renders or measures its pages
 * by 1-based number. The constructor does not throw for a bad file: loadPdf returns a null
 * renderer instead. It also returns a flag that is set when the renderer rejected the file with a
 * SecurityException. Callers read the outcome through isValid() and isPasswordProtected(). Page
 * methods open one page, use it and close it before returning. close() releases the renderer when
 * the document is done.
 */
package com.dallemex.mylio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRenderer.Page;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public class PdfDocument {
    public static class PageSize {
        public final int width;
        public final int height;

        public PageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public PdfDocument(@NonNull String pdf_file_path) {
        final Pair<PdfRenderer, Boolean> pdf_renderer_info = loadPdf(pdf_file_path);
        mPdfRenderer = pdf_renderer_info.first;
        mIsPasswordProtected = pdf_renderer_info.second;
    }

    @NonNull
    private static Pair<PdfRenderer, Boolean> loadPdf(@NonNull String pdf_file_path) {
        boolean is_password_protected = false;
        try {
            final ParcelFileDescriptor parcel_file_descriptor = ParcelFileDescriptor.open(
                    new File(pdf_file_path), ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                // On success the renderer keeps the descriptor open
                final PdfRenderer pdf_renderer = new PdfRenderer(parcel_file_descriptor);
                // Returning here skips the close below, since the renderer now owns the
                // descriptor.
                return Pair.create(pdf_renderer, false);
            } catch (SecurityException security_exception) {
                // Thrown for password-protected documents
                is_password_protected = true;
                Log.e(kTag, String.format(
                        "Error creating PDF renderer for %s, %s",
                        pdf_file_path, security_exception.toString()));
            } catch (Exception exception) {
                Log.e(kTag, String.format(
                        "Error creating PDF renderer for %s, %s",
                        pdf_file_path, exception.toString()));
            }
            // Reached only when no renderer was made, so the descriptor is closed here. An
            // IOException from this close is caught by the outer handler and logged.
            parcel_file_descriptor.close();
        } catch (IOException ioe) {
            Log.e(kTag, String.format(
                    "Error opening ParcelFileDescriptor for %s, %s",
                    pdf_file_path, ioe.toString()));
        }

        return Pair.create(null, is_password_protected);
    }


    @Nullable
    public Bitmap decodePage(int page_number) {
        // The PdfRenderer instance might be null if the document was not valid.
        // Page numbers passed in are 1-based, while PdfRenderer is 0-based.
        if (null != mPdfRenderer) {
            // Page 1 opens index 0, so the last valid number is getPageCount().
            final Page page = mPdfRenderer.openPage(page_number - 1);

            final Bitmap bitmap =
                    Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // The new bitmap starts transparent, so it is filled with white before the page is
            // rendered over it. Areas where the page draws nothing then show white.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            page.render(bitmap, null, null, Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows only one open page at a time, so the page is closed before
            // returning. Without this, the next openPage call would fail.
            page.close();

            return bitmap;
        }

        // There was a problem displaying this PDF document
        return null;
    }

    public boolean isValid() {
        return (null != mPdfRenderer);
    }

    public boolean isPasswordProtected() {
        return mIsPasswordProtected;
    }

    public int getPageCount() {
        // -1 marks a document that failed to load, distinct from any real page count.
        return (null != mPdfRenderer) ? mPdfRenderer.getPageCount() : -1;
    }

    public PageSize getPageSize(int page_number) {
        // The PdfRenderer instance might be null if the document was not valid.
        // Page numbers passed in are 1-based, while PdfRenderer is 0-based.
        if (null != mPdfRenderer) {
            final Page page = mPdfRenderer.openPage(page_number - 1);
            final PageSize page_size = new PageSize(page.getWidth(), page.getHeight());
            page.close();
            return page_size;
        }

        return null;
    }

    public void close() {
        if (null != mPdfRenderer) {
            mPdfRenderer.close();
        }
    }

    private final PdfRenderer mPdfRenderer;
    private final boolean mIsPasswordProtected;

    private static final String kTag = "PdfDocument";
}
