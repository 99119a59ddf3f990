/*
 * A RecyclerView that lets go of its adapter on window detach; the constructors only forward to
 * RecyclerView.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	// ***** Z_CONSTRUCTORS

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ***** Z_OVERRIDES

	// drop the adapter once this view leaves the window
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the views currently shown.
		swapAdapter(null, true);
	}
}
