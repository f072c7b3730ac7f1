/*
 * Holds the window's colors as ARGB integers, with the second group computed once when the class
 * loads by blending base colors through mix; alpha swaps a color's alpha byte.
 */
package com.eltelio.gearbalancer.client.ui;

/**
 * The palette. One place to change how the window looks.
 *
 * <p>Colors are ARGB integers. The shades below the base palette are derived from the base
 * colors, so they follow any change to them.
 */
public final class Theme {

    private Theme() {}

    // Base palette.
    public static final int window      = 0xFF202124; // window surface
    public static final int desk        = 0xFF141518; // work area
    public static final int panel       = 0xFF191A1D;
    public static final int text        = 0xFFDBDEE1; // primary text
    public static final int muted       = 0xFFB5BAC1; // secondary text
    public static final int accent      = 0xFF6FB7FF; // keyboard focus
    public static final int error       = 0xFFFA777C;
    public static final int warning     = 0xFFFFC23A;
    public static final int good        = 0xFF7BE08A;
    public static final int ink         = 0xFF101010;
    public static final int shadow      = 0xA8000000;

    // Derived neutrals.
    public static final int button      = mix(window, text, .05f);
    public static final int section     = mix(window, text, .03f);
    public static final int hover       = mix(window, text, .10f);
    public static final int selected    = mix(window, accent, .22f);
    public static final int line        = mix(window, text, .16f);
    public static final int strongLine  = mix(window, text, .30f);
    public static final int strong      = mix(text, 0xFFFFFFFF, .60f);
    /**
     * Muted pulled 12% toward the window color, a dimmer secondary ink.
     */
    public static final int soft        = mix(muted, window, .12f);
    public static final int picked      = mix(desk, accent, .12f);
    public static final int stripe      = mix(desk, text, .02f);

    /** Blend {@code over} towards {@code under} by the given fraction (0..1), keeping {@code over}'s alpha. */
    public static int mix(int over, int under, float fraction) {
        // Example: a channel of 0x20 (32) blended 10% toward 0xDB (219) gives 32 * 0.9 + 219 * 0.1
        // = 50.7, rounded to 51.
        int r = Math.round(((over >> 16) & 0xFF) * (1f - fraction) + ((under >> 16) & 0xFF) * fraction);
        int g = Math.round(((over >> 8) & 0xFF) * (1f - fraction) + ((under >> 8) & 0xFF) * fraction);
        int b = Math.round((over & 0xFF) * (1f - fraction) + (under & 0xFF) * fraction);
        // The alpha of under is ignored; the result keeps the alpha of over.
        return (over & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** A color with its alpha channel replaced by {@code alpha} (0..255). */
    public static int alpha(int color, int alpha) {
        // Example: alpha(text, 128) gives 0x80DBDEE1, text at half opacity.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
