/*
 * A Robolectric shadow of PdfRenderer whose constructor reads the whole descriptor once, rejects
 * it by header or encryption marker, and records one width and height pair per page object it
 * finds. getPageCount reports the size of that list. openPage builds a real PdfRenderer.Page by
 * reflection, and Robolectric then runs the nested shadow's __constructor__, which pulls the size
 * for that index out of the renderer's shadow. Rendering and closing do nothing, so pages stay
 * blank.
 */
package com.dallemex.mylio;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android's PDF renderer runs on pdfium, which Robolectric does not have. This one reads the page
 * boxes of a plain PDF and renders blank pages; like Android's, it throws IOException for a file
 * that is not a PDF and SecurityException for an encrypted one.
 */
@Implements(PdfRenderer.class)
public class TestPdfRenderer {
    /**
     * Matches a page dictionary with its own MediaBox, e.g. "/Type /Page /MediaBox [0 0 612 792]"
     * gives groups 0, 0, 612, 792; the \b stops "/Pages" matching, and [^>]*? keeps the search
     * from crossing a '>', so a MediaBox set before /Type or inherited from a parent is not seen.
     */
    private static final Pattern kPage =
            Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]");

    /**
     * Robolectric injects the PdfRenderer this shadow belongs to, which openPage hands to each
     * Page.
     */
    @RealObject
    private PdfRenderer mRenderer;
    /**
     * One {width, height} array per matched page, in file order, filled only by the constructor.
     */
    private final List<int[]> mPageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            // ISO-8859-1 maps every byte to exactly one char, so binary stream data decodes
            // without loss or replacement characters.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // Any occurrence of the marker counts, even inside stream content.
        if (pdf.contains("/Encrypt")) {
            throw new SecurityException("password required or incorrect password");
        }
        Matcher page = kPage.matcher(pdf);
        while (page.find()) {
            // Size is upper-right minus lower-right corner, rounded: [10.5 0 622.5 792] gives 612
            // x 792.
            mPageSizes.add(new int[]{
                    Math.round(Float.parseFloat(page.group(3)) - Float.parseFloat(page.group(1))),
                    Math.round(Float.parseFloat(page.group(4)) - Float.parseFloat(page.group(2)))});
        }
    }

    @Implementation
    protected int getPageCount() {
        // Zero when no page dictionary matched, even for a file that passed the header check.
        return mPageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // An index outside 0..count-1 makes the list lookup in the page shadow's constructor throw
        // IndexOutOfBoundsException.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        /**
         * The array is shared with the renderer's list, not copied.
         */
        private int[] mSize;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            mSize = ((TestPdfRenderer) Shadow.extract(renderer)).mPageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return mSize[0];
        }

        @Implementation
        protected int getHeight() {
            return mSize[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
