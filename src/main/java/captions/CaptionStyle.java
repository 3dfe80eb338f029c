package captions;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Colours, size and font of rendered subtitles. Colours are ARGB, fontSize is the text height in
 * pixels at a text size ratio of 1, letterSpacing is in ems.
 */
public final class CaptionStyle {

    /**
     * White text on black at alpha 0x99 (153 of 255, about 60% opaque), with black edges, 40 px
     * text and no extra letter spacing.
     */
    public static final CaptionStyle DEFAULT =
        new CaptionStyle(Color.WHITE, 0x99000000, Color.BLACK, 40, 0, Typeface.DEFAULT);

    public final int fontColor;
    public final int backgroundColor;
    public final int edgeColor;
    public final int fontSize;
    /**
     * Whole ems only, as the field is an int.
     */
    public final int letterSpacing;
    public final Typeface typeface;

    public CaptionStyle(int fontColor, int backgroundColor, int edgeColor, int fontSize,
                        int letterSpacing, Typeface typeface) {
        this.fontColor = fontColor;
        this.backgroundColor = backgroundColor;
        this.edgeColor = edgeColor;
        this.fontSize = fontSize;
        this.letterSpacing = letterSpacing;
        this.typeface = typeface;
    }
}
