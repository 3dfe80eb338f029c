/*
 * Turns a list of media3 cues into positioned PNG images for a consumer. renderCues sizes each cue
 * against an area, which is the set bounds or the whole display when they are empty. drawTextCue
 * or drawBitmapCue draws the cue, and place computes its rectangle. The encoded images and their
 * rectangles go out together in one packet. The last consumer and whether the last packet held
 * images are kept, so clear() and release() can blank the screen once without a new cue list.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.media3.common.text.Cue;

import captions.CaptionStyle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Draws text and bitmap cues into PNG images placed inside the subtitle bounds and hands them on
 * as one SubtitlePacket per cue list; an empty list, or clear(), hands on an empty packet.
 */
class SubtitleRenderer {

    private final Context context;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private CaptionStyle style = CaptionStyle.DEFAULT;
    /**
     * Ratio applied to the style's font size; 1 keeps the style size unchanged.
     */
    private float textSize = 1;
    private float letterSpacing = CaptionStyle.DEFAULT.letterSpacing;
    private Consumer<SubtitlePacket> output;
    /**
     * True while the last packet sent held at least one image; clear() uses it to send at most one
     * empty packet.
     */
    private boolean showing;

    SubtitleRenderer(Context context) {
        this.context = context;
    }

    void renderCues(List<Cue> cues, Consumer<SubtitlePacket> consumer) {
        // Kept so that clear() can later blank what this consumer shows.
        this.output = consumer;
        final Rect area = getArea();
        final List<byte[]> images = new ArrayList<>();
        final List<Rect> rects = new ArrayList<>();
        for (Cue cue : cues) {
            final Rect rect = new Rect();
            // A cue with a bitmap is drawn as a bitmap even if it also has text; a text cue with
            // empty text yields null and is left out, so images and rects stay index-aligned.
            final Bitmap bitmap = cue.bitmap != null ?
                drawBitmapCue(cue, area, rect) : drawTextCue(cue, area, rect);
            if (bitmap != null) {
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                images.add(png.toByteArray());
                rects.add(rect);
            }
        }
        this.showing = !images.isEmpty();
        // When no cue produced an image, an empty packet is sent instead, which also takes down
        // earlier subtitles.
        consumer.accept(this.showing ?
            SubtitlePacket.create(images.toArray(new byte[0][]), rects.toArray(new Rect[0])) :
            SubtitlePacket.empty());
    }

    void clear() {
        // Sends only when something is showing, so repeated clears do not send one empty packet
        // after another.
        if (this.showing && this.output != null) {
            this.output.accept(SubtitlePacket.empty());
        }
        this.showing = false;
    }

    void setTextSize(float ratio) {
        this.textSize = ratio;
    }

    void setLetterSpacing(float spacing) {
        this.letterSpacing = spacing;
    }

    void setStyle(CaptionStyle style) {
        this.style = style;
    }

    void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    void release() {
        // Clears while output is still set, so the last consumer receives the empty packet before
        // it is dropped.
        this.clear();
        this.output = null;
    }

    private Rect getArea() {
        // An empty bounds rect, never set or set to empty, falls back to the full display size in
        // pixels.
        if (!this.bounds.isEmpty()) {
            return this.bounds;
        }
        final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    private Bitmap drawTextCue(Cue cue, Rect area, Rect out) {
        // Null or empty text draws nothing, and the caller then skips the cue.
        if (TextUtils.isEmpty(cue.text)) {
            return null;
        }
        this.paint.setTypeface(this.style.typeface);
        // Style size scaled by the ratio, e.g. 40 x 1.5 = 60 px.
        this.paint.setTextSize(this.style.fontSize * this.textSize);
        this.paint.setLetterSpacing(this.letterSpacing);
        // Padding on every side is a quarter of the text size, e.g. 15 px for 60 px text.
        final int pad = (int) (this.paint.getTextSize() / 4);
        final float size = cue.size != Cue.DIMEN_UNSET ? cue.size : 1;
        // Cue size is a fraction of the area width and defaults to all of it; e.g. a 1920 px area,
        // unset size and 15 px pad leave 1920 - 30 = 1890 px for wrapping. The floor of 1 keeps
        // the layout width positive.
        final int maxWidth = Math.max(1, (int) (area.width() * size) - 2 * pad);
        final StaticLayout layout = StaticLayout.Builder
            .obtain(cue.text, 0, cue.text.length(), this.paint, maxWidth)
            .setAlignment(cue.textAlignment != null ?
                cue.textAlignment : Layout.Alignment.ALIGN_CENTER)
            .build();
        // Starting left at maxWidth and right at 0 lets the loop find the union of all lines'
        // extents, so the image is trimmed to the text rather than to the full wrap width.
        float left = maxWidth;
        float right = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            left = Math.min(left, layout.getLineLeft(i));
            right = Math.max(right, layout.getLineRight(i));
        }
        final int width = Math.max(1, (int) Math.ceil(right - left)) + 2 * pad;
        final int height = layout.getHeight() + 2 * pad;
        // The average line height is passed on for line-number positioning.
        place(cue, area, width, height, layout.getHeight() / layout.getLineCount(), out);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(this.style.backgroundColor);
        // Shifts the layout so its leftmost line starts at the padding instead of at its own
        // offset within maxWidth.
        canvas.translate(pad - left, pad);
        // The outline is stroked first and the fill drawn over it, so the edge color shows only
        // around the glyphs; the stroke is an eighth of the text size.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.paint.getTextSize() / 8);
        this.paint.setColor(this.style.edgeColor);
        layout.draw(canvas);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.style.fontColor);
        layout.draw(canvas);
        return bitmap;
    }

    private Bitmap drawBitmapCue(Cue cue, Rect area, Rect out) {
        // A set size is a fraction of the area width; otherwise the bitmap's own width is used,
        // capped at the area width.
        final int width = Math.max(1, cue.size != Cue.DIMEN_UNSET ?
            (int) (cue.size * area.width()) : Math.min(cue.bitmap.getWidth(), area.width()));
        // Without a set height the aspect ratio is kept, e.g. width 960 for a 1280x720 bitmap
        // gives 960 * 720 / 1280 = 540; the inner max avoids division by zero.
        final int height = Math.max(1, cue.bitmapHeight != Cue.DIMEN_UNSET ?
            (int) (cue.bitmapHeight * area.height()) :
            width * cue.bitmap.getHeight() / Math.max(1, cue.bitmap.getWidth()));
        // A bitmap counts as a single line, so line numbers step by its whole height.
        place(cue, area, width, height, height, out);
        return Bitmap.createScaledBitmap(cue.bitmap, width, height, true);
    }

    /**
     * Places a width x height image by the cue's position and line (fractions of the area, or a
     * line number), defaulting to centred at the bottom, and keeps it inside the area.
     */
    private static void place(Cue cue, Rect area, int width, int height, int lineHeight, Rect out) {
        // Position defaults to the horizontal middle, anchored at the image's middle; e.g. area
        // 0..1920 and width 400 give x = 960 - 200 = 760.
        final float position = cue.position != Cue.DIMEN_UNSET ? cue.position : 0.5f;
        final int positionAnchor = cue.positionAnchor != Cue.TYPE_UNSET ?
            cue.positionAnchor : Cue.ANCHOR_TYPE_MIDDLE;
        int x = area.left + (int) (position * area.width()) - anchorOffset(positionAnchor, width);
        int y;
        if (cue.line == Cue.DIMEN_UNSET) {
            // Without a line the image sits a twentieth of the area height above the bottom, e.g.
            // 1080 - 100 - 54 = 926 for a 100 px image.
            y = area.bottom - height - area.height() / 20;
        } else if (cue.lineType == Cue.LINE_TYPE_NUMBER) {
            // Line numbers count lineHeight steps from the top when non-negative and from the
            // bottom when negative: -1 puts the image's bottom on the area's bottom, -2 one line
            // higher.
            y = cue.line >= 0 ? area.top + (int) (cue.line * lineHeight) :
                area.bottom + (int) ((cue.line + 1) * lineHeight) - height;
        } else {
            // A fractional line is a share of the area height, shifted by the line anchor; an
            // unset anchor adds no shift, the same as start.
            y = area.top + (int) (cue.line * area.height()) - anchorOffset(cue.lineAnchor, height);
        }
        // Clamping keeps the rectangle inside the area; since max is applied last, an image larger
        // than the area is pinned to the left or top edge.
        x = Math.max(area.left, Math.min(x, area.right - width));
        y = Math.max(area.top, Math.min(y, area.bottom - height));
        out.set(x, y, x + width, y + height);
    }

    private static int anchorOffset(int anchor, int size) {
        // End anchors shift by the full size, middle by half rounded down, and any other value by
        // nothing.
        return anchor == Cue.ANCHOR_TYPE_END ? size : anchor == Cue.ANCHOR_TYPE_MIDDLE ? size / 2 : 0;
    }
}
