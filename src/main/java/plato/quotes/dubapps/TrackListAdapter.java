/*
 * Binds each row of a RecyclerView to one AudioItem of the current Playlist, adding cache state
 * text when an AdapterSource is set. Rows are inflated from the layout id given to the
 * constructor, and each RowHolder reports taps and context-menu creation through the two listener
 * interfaces with the row's adapter position. setPlaylist and setCacheSource replace state and
 * rebind every row.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's track list: each shows the track's title, its description and its
 * state in the audio cache (with the stored position), and marks the selected track. A tap opens
 * the episode; a long press opens the track's context menu, which the screen fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

	public interface EpisodeClickListener {
		void openEpisode(int position);
	}

	public interface ContextMenuListener {
		void buildTrackMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; the adapter then has zero rows and getItem returns null.
	 */
	private Playlist playlist;
	private AdapterSource cacheSource;

	public TrackListAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, AdapterSource cacheSource, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** Null means no cache: the rows show no cache state. */
	public void setCacheSource(AdapterSource cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With a count of 0 when there is no playlist, onBindViewHolder is not asked for rows then
		// and reads playlist without a check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.titleText.setText(item.title);
		holder.descriptionText.setText(item.description);
		// Without a cache source the status is set to empty, so a recycled row keeps no old text.
		String status = "";
		if (cacheSource != null) {
			status = cacheSource.getItemStatus(item.uri).getLabel(context);
			int progress = cacheSource.getProgress(item.uri);
			// The stored position, in ms, is appended only when positive: a label "L" and 75000
			// give "L 1:15", an empty label gives just "1:15".
			if (progress > 0) {
				status += (status.length() > 0 ? " " : "") + TimeFormatter.formatTime(progress);
			}
		}
		holder.statusText.setText(status);
		// Set on every bind, so a recycled row loses the mark when it no longer shows the current
		// track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	/**
	 * An inner, non-static class, so it can reach the adapter's listeners.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView titleText;
		final TextView descriptionText;
		final TextView statusText;

		RowHolder(View row) {
			super(row);
			titleText = (TextView) row.findViewById(R.id.title_text);
			descriptionText = (TextView) row.findViewById(R.id.description_text);
			statusText = (TextView) row.findViewById(R.id.status_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed; the value is passed on as is.
			clickListener.openEpisode(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.buildTrackMenu(menu, getAdapterPosition());
		}
	}
}
