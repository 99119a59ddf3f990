/*
 * Binds a cursor of feed items to the rows of a RecyclerView. The adapter holds one cursor that
 * both binding and clicks use, and each moves it to a row first. A listener must therefore read
 * the row before anything else moves the cursor.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the items of a feed cursor (title and date, with a share button) and hands the cursor,
 * moved to the tapped item, on to the listeners with the item's position.
 */
public class RssItemAdapter extends RecyclerView.Adapter<RssItemAdapter.ViewHolder> {

	public interface ItemClickListener {
		void openItem(Cursor c, int position);
	}

	public interface ItemShareListener {
		void shareItem(Cursor c, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemShareListener shareListener;
	/**
	 * Null until swapCursor is called; while null the count is 0, so nothing is bound.
	 */
	private Cursor cursor;

	public RssItemAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.shareListener = shareListener;
	}

	/** Shows the new cursor; the old one is not closed, as its loader owns it. */
	public void swapCursor(Cursor newCursor) {
		cursor = newCursor;
		// Redraws every row, since a swapped cursor carries no details of what changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.rss_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		cursor.moveToPosition(position);
		// Reads the columns by their literal names, which match RssContract's TITLE and PUBDATE
		// values.
		holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final TextView date;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
			date = (TextView) itemView.findViewById(R.id.date);
			itemView.setOnClickListener(this);
			// The row and its share button use one listener, and onClick tells them apart by the
			// view.
			itemView.findViewById(R.id.share).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// NO_POSITION comes while the row is being removed or laid out; a position the cursor
			// no longer has is also dropped.
			if (position == RecyclerView.NO_POSITION || !cursor.moveToPosition(position)) {
				return;
			}
			// Any view other than the row itself is the share button.
			if (view == itemView) {
				clickListener.openItem(cursor, position);
			} else {
				shareListener.shareItem(cursor, position);
			}
		}
	}
}
