/*
 * Stand-in for androidx.core.graphics.ColorUtils (androidx.core is not available in this build).
 * Only the members the project calls, doing the real colour math: alpha replacement, per-channel
 * ARGB blending and WCAG relative luminance.
 */
package androidx.core.graphics;

public final class ColorUtils {
    private ColorUtils() {}

    /** The colour with its alpha byte replaced; alpha must be 0..255. */
    public static int setAlphaComponent(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /** Linear blend of each ARGB channel: ratio 0 gives color1, 1 gives color2. */
    public static int blendARGB(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        float a = ((color1 >>> 24) & 0xff) * inverse + ((color2 >>> 24) & 0xff) * ratio;
        float r = ((color1 >> 16) & 0xff) * inverse + ((color2 >> 16) & 0xff) * ratio;
        float g = ((color1 >> 8) & 0xff) * inverse + ((color2 >> 8) & 0xff) * ratio;
        float b = (color1 & 0xff) * inverse + (color2 & 0xff) * ratio;
        return ((int) a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    /** Relative luminance (0 black .. 1 white) of the colour's RGB, alpha ignored. */
    public static double calculateLuminance(int color) {
        double r = linear((color >> 16) & 0xff);
        double g = linear((color >> 8) & 0xff);
        double b = linear(color & 0xff);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
