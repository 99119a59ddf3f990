/*
 * Loads one asset image for one ImageView. doInBackground opens, decodes and caches it on a worker
 * thread. onPostExecute then sets it on the main thread, and only while the view's tag still
 * equals the asset path.
 */
package plato.quotes.dubapps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from the app's assets off the main thread, puts it in the BitmapCache it is
 * run with, and shows it in its ImageView if the view's tag still names this asset (a recycled
 * view may be waiting for another one by then).
 */
public class BitmapLoadTask extends AsyncTask<BitmapCache, Void, BitmapDrawable> {

	private static final String TAG = "BitmapLoadTask";

	private final ImageView imageView;
	private final String assetPath;
	private final Resources resources;

	public BitmapLoadTask(ImageView imageView, String assetPath) {
		this.imageView = imageView;
		this.assetPath = assetPath;
		// Taken here so that doInBackground reads assets through Resources and never touches the
		// view.
		this.resources = imageView.getResources();
	}

	@Override
	protected BitmapDrawable doInBackground(BitmapCache... caches) {
		InputStream in = null;
		try {
			in = resources.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// Undecodable data gives null: nothing is cached and the view is left as it is.
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
			// caches[0] is the BitmapCache passed to execute.
			caches[0].put(assetPath, drawable);
			return drawable;
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + assetPath, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		if (drawable != null && assetPath.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
			// Clearing the tag marks the view as served, so another result for the same path will
			// not be set on it again.
			imageView.setTag(null);
		}
	}
}
