/*
 * Adds the same pixel offset on all four sides of every item; the constructor converts dp to
 * pixels once, using the screen density.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space, in dp, between the items of a RecyclerView: half of it on each side of
 * every item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int halfSpacing;

	public SpacingItemDecoration(Context context, float spacingDp) {
		// With 8 dp at density 1.5: 8 × 1.5 / 2 = 6 px per side, so neighbours sit 12 px apart
		// while the outer edges get only 6.
		halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
