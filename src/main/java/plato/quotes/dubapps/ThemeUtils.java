/*
 * The helpers chain: resolveAttribute turns a theme attribute into a style id, getThemeColors
 * opens that style's attributes, and getColor reads one value and releases the array.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the theme: the style an attribute names, and the content (text) colour of a style.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style resource the theme attribute refers to; 0 when the theme does not set it. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The style's colours; getColor reads the content colour from them. */
	public static TypedArray getThemeColors(Context context, int styleRes) {
		// The attribute array has one entry, which is why getColor reads index 0.
		return context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
	}

	/** The content colour, -1 when the style has none; the array is recycled. */
	public static int getColor(TypedArray colors) {
		int color = colors.getColor(0, -1);
		// After recycle the array must not be read again, so each getThemeColors result goes to
		// getColor once.
		colors.recycle();
		return color;
	}
}
