/*
 * Lays out text into a multi-page PDF with Android's PdfDocument, using a cursor that moves left
 * to right along a line and top to bottom down a page. write draws a Text chunk at the cursor and
 * advances it by the chunk's width; newLine moves down by the tallest chunk on the line and starts
 * a new page when the next line would not fit. save finishes the current page, writes the document
 * to the stream and closes it. Text carries its own paint, padding and alignment and measures
 * itself just before drawing.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;

public class PdfWriter {

    /**
     * Page margins in points: the cursor starts at (paddingLeft, paddingTop) on each page, and
     * paddingBottom is kept free below the last line.
     */
    int paddingTop = 50;
    int paddingLeft = 20;
    int paddingBottom = 30;

    int currentX;
    int currentY;
    /**
     * Height of the tallest chunk written on the current line; newLine advances by it and then
     * resets it to 0.
     */
    int currentLineHeight;

    Canvas canvas;

    PdfDocument pdfDocument;
    PdfDocument.PageInfo pdfPageInfo;
    PdfDocument.Page pdfPage;

    Context context;

    public PdfWriter(Context context) {
        this.context = context;
        this.pdfDocument = new PdfDocument();
        // 612 by 792 points is an 8.5 by 11 inch page; the same PageInfo, with page number 1, is
        // reused for every page.
        this.pdfPageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1)
                .create();

        this.pdfPage = pdfDocument.startPage(pdfPageInfo);
        canvas = pdfPage.getCanvas();
        currentY = paddingTop;
        currentX = paddingLeft;
    }

    public static PdfWriter create(Context context) {
        return new PdfWriter(context);
    }

    public static Text text(String s) {
        return new Text(s);
    }

    public PdfWriter newLine() {

        currentY += currentLineHeight;

        // Example: with line height 20 the limit is 792 - 30 - 20 = 742, so a new y of 720 stays
        // on the page while 750 starts a new page at y 50; the finished line's height serves as
        // the estimate for the next one.
        if (currentY > pdfPage.getInfo().getPageHeight() - paddingBottom - currentLineHeight) {
            pdfDocument.finishPage(pdfPage);
            this.pdfPage = pdfDocument.startPage(pdfPageInfo);
            canvas = pdfPage.getCanvas();
            currentY = paddingTop;
        }

        currentLineHeight = 0;
        currentX = paddingLeft;
        return this;
    }

    public void save(OutputStream fos) throws IOException {
        // The last page is still open and must be finished before writeTo; close runs even if
        // writing fails, so the writer cannot be used after save.
        pdfDocument.finishPage(pdfPage);

        try {
            pdfDocument.writeTo(fos);
        } finally {
            pdfDocument.close();
        }

    }

    public PdfWriter write(Text text) {

        // draw measures the chunk first, so the height and width read below belong to this chunk.
        text.draw(canvas, currentX, currentY);

        currentLineHeight = Math.max(currentLineHeight, text.getHeight());

        currentX += text.getWidth();

        return this;
    }

    /**
     * A single-line chunk of text with its own Paint; each setter returns this so calls can be
     * chained, and padding widens the box that measure reports.
     */
    public static class Text extends Drawable {

        public static final int CENTER = 1;
        public static final int LEFT = 2;
        public static final int RIGHT = 3;

        /**
         * Sizes passed to Paint.setTextSize; BODY is the default.
         */
        public static final int BODY = 14;
        public static final int SUBHEADING = 16;
        public static final int TITLE = 20;
        public static final int HEADLINE = 24;

        public static final int DISPLAY1 = 34;
        public static final int DISPLAY2 = 45;
        public static final int DISPLAY3 = 56;
        public static final int DISPLAY4 = 112;

        String text;
        Paint paint;
        int alignment = LEFT;
        int paddingTop;
        int paddingBottom;
        int paddingLeft;
        int paddingRight;

        /**
         * Padded text bounds relative to the baseline origin, refreshed by measure on each draw;
         * getWidth and getHeight return 0 until the first measure.
         */
        Rect viewBounds;

        public Text(String text) {
            this.text = text;
            paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(BODY);

            viewBounds = new Rect();
        }

        public Text bold() {
            paint.setFakeBoldText(true);
            return this;
        }

        public Text centerHorizontally() {
            alignment = CENTER;
            return this;
        }

        @Override
        public void draw(Canvas c, int x, int y) {

            measure();

            // The box top is negative above the baseline, so y minus top puts the padded top edge
            // at y; e.g. top -10 with paddingTop 5 gives -15 and a baseline at y + 15. pX thus
            // holds the vertical position and pY the horizontal one.
            int pX = y - viewBounds.top;
            int pY;

            // CENTER centres the padded width on the canvas and ignores x; every other alignment
            // puts the padded left edge at x.
            if (alignment == CENTER) {
                pY = c.getWidth() / 2 - (viewBounds.width() / 2);
            } else {
                pY = x - viewBounds.left;
            }


            c.drawText(text, pY, pX, paint);
        }

        public int getHeight() {
            return viewBounds.height();
        }

        public int getWidth() {
            return viewBounds.width();
        }

        public void measure() {
            // getTextBounds overwrites the rect on every call, so the padding is added once per
            // measure instead of piling up.
            paint.getTextBounds(text, 0, text.length(), viewBounds);
            viewBounds.top -= paddingTop;
            viewBounds.bottom += paddingBottom;
            viewBounds.left -= paddingLeft;
            viewBounds.right += paddingRight;
        }

        /**
         * Arguments run top, right, bottom, left; the two-argument form sets both sides to 0.
         */
        public Text padding(int top, int right, int bottom, int left) {
            paddingTop(top);
            paddingBottom(bottom);
            paddingLeft(left);
            paddingRight(right);
            return this;
        }

        public Text padding(int top, int bottom) {
            return padding(top, 0, bottom, 0);
        }

        public Text padding(int p) {
            return padding(p, p, p, p);
        }

        public Text paddingBottom(int l) {
            paddingBottom = l;
            return this;
        }

        public Text paddingLeft(int l) {
            paddingLeft = l;
            return this;
        }

        public Text paddingRight(int l) {
            paddingRight = l;
            return this;
        }

        public Text paddingTop(int l) {
            paddingTop = l;
            return this;
        }

        public Text textColor(int color) {
            paint.setColor(color);
            return this;
        }

        public Text textSize(int textSize) {
            paint.setTextSize(textSize);
            return this;
        }
    }

    /**
     * Anything that can draw itself at a cursor position on a page canvas.
     */
    public static abstract class Drawable {
        public abstract void draw(Canvas c, int x, int y);
    }
}
