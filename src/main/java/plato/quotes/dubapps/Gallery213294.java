/*
 * Shows photos bundled in the app's assets as a grid of square thumbnails, with file names read
 * from string-array resources, and lets the user open, share or set each one as wallpaper. A tap
 * goes from the view holder back to this activity, which starts a detail activity with the tapped
 * position. A long press builds a context menu whose group id picks the action and whose item id
 * carries the position. For wallpaper, the storage permission is checked first, then
 * setAsWallpaper either hands the photo to an "attach data" chooser via a copy in the public
 * Pictures folder, or writes the asset straight to WallpaperManager. The selectedItemId field
 * carries the position across the asynchronous permission request, and wallpaperChangeRequested
 * lets the receiver registered in onCreate show a toast only for changes started here.
 */
package plato.quotes.dubapps;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements PhotoClickListener so that view holders created by the adapter can report taps to
 * onPhotoSelected on this activity.
 */
public class Gallery213294 extends AndromoActivity implements PhotoClickListener
{
	/**
	 * Maps each position to a thumbnail asset under the gallery folder, using the index array for
	 * names and the shared BitmapCache to obtain drawables.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		/**
		 * Holds one thumbnail view and forwards taps and long presses; it reads the outer class's
		 * private static flags, which a static nested class may do.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;

			private PhotoClickListener mItemClickListener;

			public PhotoViewHolder(View itemView, int imageSize, PhotoClickListener itemClickListener)
			{
				super(itemView);

				this.mItemClickListener = itemClickListener;

				itemView.setOnClickListener(this);

				// The context menu is attached only when at least one of its two actions exists,
				// so a long press never opens a menu with just a header.
				if (wallpaperEnabled || shareEnabled)
				{
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null)
				{
					// Forces a square of imageSize on each side; the activity passes the computed
					// column width, so each thumbnail fills one grid column.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
				}
			}

			@Override
			public void onClick(View view)
			{
				if (mItemClickListener != null)
				{
					// getAdapterPosition returns -1 when the holder is no longer bound to a
					// position, and that value is passed on unchanged.
					int pos = getAdapterPosition();
					mItemClickListener.onPhotoSelected(pos);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// The position becomes the menu item id, so onContextItemSelected can recover
				// which photo was pressed without keeping other state.
				int position = getAdapterPosition();

				contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
				{
					// The group id, not the item id, selects the action later; MENU_WALLPAPER and
					// MENU_SHARE are the only groups added here.
					contextMenu.add(MENU_WALLPAPER, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled)
				{
					contextMenu.add(MENU_SHARE, position, 0, R.string.photo_context_menu_share);
				}
			}
		}

		private final LayoutInflater inflater;
		private BitmapCache bitmapCache = null;

		private int thumbnailSize;
		String[] photoFiles;
		/**
		 * Thumbnail names come from this index array, while the full photos used for sharing and
		 * wallpaper come from the separate photo_files array read in getPhotoPath; both resolve
		 * under the same asset folder and are indexed by the same position.
		 */
		int arrayResId = R.array.Gallery213294_photo_index_files;
		private PhotoClickListener clickListener;
		Resources resources;

		public PhotoAdapter(Context context, int size, PhotoClickListener clickListener)
		{
			inflater = LayoutInflater.from(context);
			bitmapCache = BitmapCache.getInstance(context);

			resources = context.getResources();
			photoFiles = resources.getStringArray(arrayResId);
			thumbnailSize = size;

			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount()
		{
			// The count is the index array's length, so the photo_files array must hold at least
			// as many entries for getPhotoPath to accept every position.
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

			if (viewHolder != null)
			{
				if (viewHolder.thumbnail != null)
				{
					String thumbnailFile = "Gallery213294/gallery_0"
						+ "/" + photoFiles[position];

					// The tag records which file the view is waiting for; when getBitmap returns a
					// drawable it is shown at once and the tag cleared, otherwise the thumbnail is
					// left to the task handed to the cache.
					BitmapLoadTask task = new BitmapLoadTask(viewHolder.thumbnail, thumbnailFile);
					viewHolder.thumbnail.setTag(thumbnailFile);
					BitmapDrawable drawable = bitmapCache.getBitmap(thumbnailFile, task);
					if (drawable != null)
					{
						viewHolder.thumbnail.setImageDrawable(drawable);
						viewHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// attachToRoot is false because RecyclerView attaches the returned view itself; the
			// parent is still needed to resolve layout params.
			View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
		}
	}

	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Holds the request code later passed to requestPermissions from the rationale dialog; it is
	 * always set to REQUEST_WRITE_STORAGE before that dialog can appear.
	 */
	int pendingMenuAction;

	/**
	 * Menu group ids; REQUEST_WRITE_STORAGE shares the value 2 with an empty case in the group
	 * switch, but permission codes and group ids are separate namespaces.
	 */
	private static final int MENU_WALLPAPER = 1;
	private static final int MENU_SHARE = 3;

	private static final int REQUEST_WRITE_STORAGE = 2;

	int themeResource = -1;
	/**
	 * Evaluated once when the class loads, so wallpaper support is fixed for the life of the
	 * process.
	 */
	private static boolean wallpaperEnabled = !IntentHelper.isWallpaperUnsupported();
	private static boolean shareEnabled = true;

	private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();

	private int selectedIndex = -1;
	/**
	 * Keeps the chosen photo position while the permission dialog is shown, since
	 * onRequestPermissionsResult receives no position.
	 */
	private int selectedItemId;
	/**
	 * Set true just before a direct wallpaper write and reset by the receiver, so the success
	 * toast appears once per change this activity asked for.
	 */
	private boolean wallpaperChangeRequested = false;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the adapter position stored in onCreateContextMenu; -1 means no position
		// and falls through to the superclass.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case MENU_WALLPAPER:
				if (wallpaperEnabled)
				{
					pendingMenuAction = REQUEST_WRITE_STORAGE;
					selectedItemId = position;

					// check permission to determine write access to external storage
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
					{
						// explain to the user why permission is needed before making the request
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							String msg = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The same listener serves both buttons, so only the positive
									// button triggers the request; cancelling leaves the wallpaper
									// unchanged.
									if (which == DialogInterface.BUTTON_POSITIVE)
									{
										ActivityCompat.requestPermissions(Gallery213294.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingMenuAction);
									}
								}
							};
							new AlertDialog.Builder(Gallery213294.this)
								.setMessage(msg).setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.create().show();
						}
						else
						{
							ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_WRITE_STORAGE);
						}
					}
					else
					{
						setAsWallpaper(selectedItemId);
					}
				}
				break;
			case 2:
				break;
			case MENU_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (shareEnabled)
					{
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						// The share stream is a content URI built from the app's file provider
						// authority plus the asset path, so the provider must serve assets by that
						// path; the type is declared image/jpeg whatever the file's extension.
						String photoFile = getPhotoPath(position);
						if (photoFile != "")
						{
							shareIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("content://plato.quotes.dubapps.provider.FileAssetProvider/"
									.concat(String.valueOf(photoFile))));
							// Wrapping in a chooser makes the system show an app picker each time
							// instead of using a remembered default.
							shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						}
						else
						{
							shareIntent = null;
						}
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// All three handled groups return true, consuming the menu event even when the action
			// did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Listens for the system wallpaper-changed broadcast; the matching unregister happens in
		// onDestroy with the same receiver instance.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		registerReceiver(wallpaperReceiver, intentFilter);

		// themeResource starts at -1, so the theme is resolved only on the first creation of this
		// instance.
		if (themeResource == -1)
		{
			themeResource = ThemeResolver.resolveThemeId(this);
		}

		setToolbarTitle(R.string.Gallery213294_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			// Get the device's width and height
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// Determine the minimum of one third the device's width and height
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			// Determine how many columns
			columnCount = display.getWidth() / columnWidth;
			// If we don't use up 100% of the width, squeeze in one more column
			if (columnCount < ((double) display.getWidth()) / (double) columnWidth)
			{
				columnCount++;
			}
			// Determine the column width by dividing up the total width
			columnWidth = display.getWidth() / columnCount;

			// Use this setting to improve performance if you know that changes
			// in content do not change the layout size of the RecyclerView
			recyclerView.setHasFixedSize(true);

			// Set the appropriate layout manager
			switch (layoutType)
			{
			case LAYOUT_TYPE_LIST:
				layoutManager = new LinearLayoutManager(this);
				break;
			case LAYOUT_TYPE_GRID:
				layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}
			recyclerView.setLayoutManager(layoutManager);

			// The column width becomes the square thumbnail size, and this activity receives the
			// holders' tap callbacks.
			adapter = new PhotoAdapter(this, columnWidth, this);
			if (layoutType == LAYOUT_TYPE_GRID)
			{
				// Spacing is added only for the grid, since the list layout has no columns to
				// separate.
				recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
			}
			recyclerView.setAdapter(adapter);
		}
		// The banner goes into the contentAdLayout container; onDelayedAdLoad repeats the same
		// call later.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Must mirror the registerReceiver in onCreate; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsWallpaper(selectedItemId);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPhotoSelected(int position)
	{
		try
		{
			Class<?> galleryClass;
			// The detail activity is found by name at run time; if the class is absent the tap
			// silently does nothing.
			galleryClass = Class.forName("plato.quotes.dubapps.Gallery213294_Content");

			Intent intent = new Intent(Gallery213294.this, galleryClass);
			// CLEAR_TOP closes activities above an existing instance of the detail screen instead
			// of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The detail activity reads the tapped index from the "index_position" extra.
			intent.putExtra("index_position", position);
			ActivityNavigator.startActivity(Gallery213294.this, intent);
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery213294_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" argument is passed through to the shared checker, which decides whether
		// up-navigation to a parent is offered.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * An inner class so it can read and reset the activity's wallpaperChangeRequested flag;
	 * broadcasts from changes made elsewhere are ignored while the flag is false.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (wallpaperChangeRequested)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangeRequested = false;
			}
		}
	}

	private Uri saveToPictures(int position, boolean isWallpaper)
	{
		Uri dstUri = null;
		String photoFile = getPhotoPath(position);
		if (photoFile != "")
		{
			Uri photoUri = Uri.parse(photoFile);
			if (photoUri != null)
			{
				File dstFile = null;

				String originalFileName = photoUri.getLastPathSegment();
				// lastIndexOf finds the final dot, so the extension keeps the dot, e.g. ".jpg"
				// from "photo.jpg".
				String extension = originalFileName.substring(originalFileName.lastIndexOf("."));
				String dstFilename = "image";
				// For wallpaper the copy is always named "wallpaper" plus the extension, so
				// repeated uses produce wallpaper.jpg, wallpaper1.jpg and so on via
				// buildUniqueFileUri.
				if (isWallpaper)
				{
					if (originalFileName != null && !"".equals(originalFileName))
					{
						extension = originalFileName.substring(originalFileName.lastIndexOf("."));
						dstFilename = "wallpaper";
					}
					else
					{
						dstFilename = "wallpaper";
						extension = ".jpg";
					}
				}
				else
				{
					if (originalFileName != null && !"".equals(originalFileName))
					{
						dstFilename = originalFileName;
					}
					else
					{
						dstFilename = "image";
						extension = ".jpg";
					}
				}

				File picturesDir;
				// From Froyo on the platform supplies the public Pictures directory; before that
				// the path is built by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					picturesDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Plato Quotes");
				}
				else
				{
					picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator
						+ "Pictures" + File.separator + "Plato Quotes");
				}
				if (picturesDir.exists() == false)
				{
					picturesDir.mkdirs();
				}

				String dstFolder = picturesDir.getAbsolutePath();
				if (dstFolder != null)
				{
					dstFolder = buildUniqueFileUri(dstFolder, dstFilename, extension);
				}

				if (dstFolder != null)
				{
					dstUri = Uri.parse(dstFolder);
					if (dstUri != null)
					{
						// The URI's path part is the plain filesystem path the File needs.
						dstFile = new File(dstUri.getPath());
					}
				}

				if (dstFile != null)
				{
					try
					{
						// openFd only works for assets stored uncompressed in the package;
						// otherwise it throws and the copy is skipped.
						AssetFileDescriptor descriptor = getResources().getAssets().openFd(photoFile);
						copyAssetToFile(descriptor, dstFile);
						// Asking the media scanner to index the new file makes it visible to
						// gallery apps and to the MediaStore query in findOrInsertMediaUri.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		// dstUri is assigned before the copy, so it is returned even when the copy threw.
		return dstUri;
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns
	 * its content URI; if none exists and the file is present, a new row is inserted, otherwise
	 * null is returned.
	 */
	private static Uri findOrInsertMediaUri(Context context, File imageFile)
	{
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
			MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		else
		{
			// not yet in the media store: insert the existing file
			if (imageFile.exists())
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		return null;
	}

	/**
	 * Builds the asset path of the full-size photo at a position, returning the empty string when
	 * that array entry is empty.
	 */
	private String getPhotoPath(int position)
	{
		String[] photoFiles = getResources().getStringArray(R.array.Gallery213294_photo_files);
		if (photoFiles[position] != "")
		{
			return "Gallery213294" + "/gallery_0" + "/" + photoFiles[position];
		}
		else
		{
			return "";
		}
	}

	private static String buildUniqueFileUri(String folder, String filename, String extension)
	{
		String fileUri = "";
		String dstFile = filename + extension;
		int duplicates = 0;
		File file = new File(folder, dstFile);
		while (file.exists())
		{
			dstFile = filename + (++duplicates) + extension;
			file = new File(folder, dstFile);
		}
		fileUri = "file://" + folder + File.separator + dstFile;
		return fileUri;
	}

	/**
	 * Streams the asset into the destination in 8 KB chunks until read returns -1, then closes
	 * both streams in the finally block; IO errors are printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File dstFile) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try
		{
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(descriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(dstFile));
			int readCount;
			while ((readCount = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, readCount);
			}
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			throw ioex;
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	private void setAsWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			// From Gingerbread on, or when the helper prefers it, the photo is offered through the
			// attach-data chooser; the direct WallpaperManager write below is used otherwise.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.prefersAttachIntent())
			{
				setPhotoAs(position);
				return;
			}

			String photoPath = getPhotoPath(position);
			if (photoPath != "")
			{
				try
				{
					// The flag is raised before setStream so the broadcast sent by the change
					// finds it set; the catch resets it when the write fails.
					wallpaperChangeRequested = true;

					InputStream inputStream = getResources().getAssets().open(photoPath);
					WallpaperManager.getInstance(this).setStream(inputStream);

					// Report that the user chose to set the photo as wallpaper
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
					Analytics.logLegacyEvent("Photo", "Set as wallpaper", null);
				}
				catch (IOException e)
				{
					wallpaperChangeRequested = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Copies the photo into Pictures, resolves its MediaStore content URI and opens an
	 * ACTION_ATTACH_DATA chooser so the user picks which app uses the image.
	 */
	private void setPhotoAs(int position)
	{
		if (wallpaperEnabled)
		{
			String photoPath = getPhotoPath(position);
			if (photoPath != "")
			{
				// wallpaperEnabled is true inside this branch, so the copy is saved under the
				// "wallpaper" name.
				Uri uri = saveToPictures(position, wallpaperEnabled);
				// Other apps receive the MediaStore content URI rather than a file path.
				uri = findOrInsertMediaUri(this, new File(uri.getPath()));
				if (uri != null)
				{
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The grant flags let the chosen app read and write the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					// NEW_TASK is added to the chooser intent so the chosen app starts in its own
					// task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Report that the user chose to set the photo as something
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Photo", "Set picture as", photoPath);
					Analytics.logLegacyEvent("Photo", "Set picture as", null);

					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						// When nothing can handle the chooser, either the helper's fallback screen
						// is shown or the asset is written straight to WallpaperManager as in
						// setAsWallpaper.
						if (WallpaperSupport.canShowFallback())
						{
							WallpaperSupport.showFallback(this);
						}
						else
						{
							// no chooser available: set the wallpaper directly
							try
							{
								if (photoPath != "")
								{
									try
									{
										wallpaperChangeRequested = true;

										InputStream inputStream = getResources().getAssets().open(photoPath);
										WallpaperManager.getInstance(this).setStream(inputStream);

										// Report that the user chose to set the photo as wallpaper
										getActivityTitleForAnalytics();
										Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
										Analytics.logLegacyEvent("Photo", "Set as wallpaper", null);
									}
									catch (IOException eo)
									{
										wallpaperChangeRequested = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException ep)
							{
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Filled in by onCreate before the adapter is built; the adapter uses columnWidth as the
	 * thumbnail size.
	 */
	private int columnWidth = 0;
	private int columnCount = 0;
	private static final int LAYOUT_TYPE_LIST = 0;
	private static final int LAYOUT_TYPE_GRID = 1;
	private int layoutType = LAYOUT_TYPE_GRID;

	/**
	 * One receiver instance is kept so that onDestroy unregisters exactly the object onCreate
	 * registered.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
}
