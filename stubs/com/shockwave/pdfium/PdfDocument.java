/*
 * Stand-in for PdfDocument of com.github.mhiew:pdfium-android (see PdfiumCore): the pages read from
 * the file, and the meta data, bookmarks and links the PDF view asks for (none here).
 */
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    /** Width and height in points of each page. */
    final List<float[]> pageSizes = new ArrayList<>();
    ParcelFileDescriptor parcelFileDescriptor;

    /**
     * Empty here, while pdfium-android's Meta gives the title, author and similar fields, and its
     * Bookmark gives a title, a page index and children.
     */
    public static class Meta {
    }

    public static class Bookmark {
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
