/*
 * Builds each page from its arguments (path, title, caption) and keeps the caption visibility in a
 * field that outlives recreation through the saved state. The image comes from the shared
 * BitmapCache: it is shown at once on a hit, or later by a BitmapLoadTask on a miss.
 */
package plato.quotes.dubapps;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo from the app's assets, with its title and caption over
 * it. The captions can be shown or hidden, with a fade or at once.
 */
public class PhotoViewerFragment extends Fragment {

	private static final String ARG_PATH = "path";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

	/**
	 * Set by newInstance and not stored in the arguments, so onCreate fetches the singleton again
	 * after recreation.
	 */
	private BitmapCache cache;
	private boolean captionsVisible;
	private View captions;

	public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsVisible, BitmapCache cache) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		fragment.setArguments(args);
		fragment.cache = cache;
		fragment.captionsVisible = captionsVisible;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// recreated from the pager's saved state, without newInstance
			captionsVisible = savedInstanceState.getBoolean(ARG_CAPTIONS_VISIBLE);
			cache = BitmapCache.getInstance(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
		Bundle args = getArguments();
		String path = args.getString(ARG_PATH);

		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
		captions = view.findViewById(R.id.photo_captions);
		captions.setVisibility(captionsVisible ? View.VISIBLE : View.GONE);

		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		// The tag must be set before getBitmap: on a miss, the task shows its result only while
		// the tag still equals this path.
		photo.setTag(path);
		getActivity().registerForContextMenu(photo);
		BitmapDrawable drawable = cache.getBitmap(path, new BitmapLoadTask(photo, path));
		if (drawable != null) {
			photo.setImageDrawable(drawable);
			photo.setTag(null);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved because captionsVisible is a field, not an argument.
		outState.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaves setCaptionsVisible with no view to touch while the fragment has none; it still
		// records the wanted state for the next onCreateView.
		captions = null;
	}

	public void setCaptionsVisible(boolean visible, boolean animate) {
		captionsVisible = visible;
		// Nothing to do when the captions already show the wanted state, which also keeps a fade
		// from replaying.
		if (captions == null || (captions.getVisibility() == View.VISIBLE) == visible) {
			return;
		}
		if (animate) {
			// The fade plays over the visibility change below, which takes effect at once.
			captions.startAnimation(AnimationUtils.loadAnimation(getActivity(),
					visible ? android.R.anim.fade_in : android.R.anim.fade_out));
		}
		captions.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
