package plato.quotes.dubapps;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

	// ***** Z_CONSTRUCTORS

	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	// ***** Z_METHODS

	// whether the content can still scroll horizontally in the given direction (negative = left)
	public final boolean hasHorizontalScrollRoom(int direction) {
		int offset = computeHorizontalScrollOffset();
		// Range is the scrollable distance: content width minus visible width, e.g. 1200 - 400 =
		// 800.
		int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		// Zero range means the content fits the view, so neither direction can scroll.
		if (range == 0) {
			return false;
		}
		if (direction < 0) {
			return offset > 0;
		} else {
			// The minus one leaves a one-pixel margin, so an offset of 799 with range 800 counts
			// as the end.
			return offset < range - 1;
		}
	}
}
