/*
 * Drives the Gallery213294 screens as a user would: launcher list, thumbnail grid, then the paged
 * viewer started from a tapped thumbnail. Image decoding goes through AsyncTask, so each test
 * holds that work on a paused executor and releases it with finishImageLoads before reading
 * bitmaps. Menu and long-press actions are checked by their results: caption visibility on every
 * created page, a share chooser carrying a content URI whose bytes equal the asset, and a
 * wallpaper set together with a saved copy in the public pictures folder. LegacyMediaStore stands
 * in for the media store so the save can register its file by path.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * AsyncTask work queues here and runs only when runAll is called, so a test decides when image
	 * loads finish.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void runImageLoadsOnATestExecutor() {
		// Runs before every test, so loads started while the activities are created already go to
		// the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void gridFromTheLauncherShowsAThumbnailPerPhoto() {
		RecyclerView recycler = (RecyclerView) openGrid().findViewById(R.id.recycler);
		// Thumbnails are decoded in the background; without this the image views hold no bitmap
		// yet.
		finishImageLoads();

		// The expected count is the resource array listing the grid's photos, one child view per
		// entry.
		String[] thumbnails = recycler.getResources().getStringArray(R.array.Gallery213294_photo_index_files);
		assertEquals(thumbnails.length, recycler.getChildCount());
		Set<Integer> colours = new HashSet<>();
		for (int i = 0; i < thumbnails.length; i++) {
			ImageView thumbnail = (ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail);
			Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
			assertEquals(96, shown.getWidth());
			colours.add(shown.getPixel(0, 0));
		}
		// Distinct top-left colours show that each cell holds its own photo, not one bitmap
		// repeated.
		assertEquals(thumbnails.length, colours.size());
	}

	@Test
	public void tappingTheSecondThumbnailOpensTheViewerOnTheSecondPhoto() {
		// Captions are turned on here because the title and caption views are checked below.
		Gallery213294_Content viewer = openSecondPhoto(true);
		finishImageLoads();

		// Position 1 is the second photo, the one tapped in the grid.
		assertEquals(1, ((PhotoViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		View page = page(viewer, 1);
		assertEquals("Green", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
		assertEquals("A plain green photo.", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.photo_captions).getVisibility());
		Bitmap photo = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap();
		assertEquals(480, photo.getWidth());
		// A green pixel ties the decoded bitmap to the photo titled Green, not just to any photo.
		assertTrue(isGreen(photo.getPixel(0, 0)));
	}

	@Test
	public void swipingMovesToTheNextPhoto() {
		Gallery213294_Content viewer = openSecondPhoto(false);
		PhotoViewPager pager = (PhotoViewPager) viewer.findViewById(R.id.pager);

		// The drag starts at 90% of the width and moves left in ten steps of 8%, 50 ms apart,
		// ending 80% of the width to the left at 600 ms, enough for the pager to treat it as a
		// page change.
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * 0.9f;
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int step = 1; step <= 10; step++) {
			float x = from - step * pager.getWidth() * 0.08f;
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
		// The pager settles with an animation on the main looper; two seconds of idle lets it
		// reach the new page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// From position 1 a leftward swipe must land on position 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Blue", ((TextView) page(viewer, 2).findViewById(R.id.photo_title)).getText().toString());
	}

	@Test
	public void captionsToggleFromTheMenu() {
		Gallery213294_Content viewer = openSecondPhoto(true);

		// True means the toolbar handled the item; the first tap turns captions off.
		assertTrue(menuAction(viewer, R.id.captions));
		assertEquals(View.GONE, page(viewer, 1).findViewById(R.id.photo_captions).getVisibility());
		// The neighbouring page is checked too, so the setting must reach every page already
		// created, not only the one in view.
		assertEquals(View.GONE, page(viewer, 0).findViewById(R.id.photo_captions).getVisibility());

		// A second tap turns captions back on, checked on the page on the other side.
		menuAction(viewer, R.id.captions);
		assertEquals(View.VISIBLE, page(viewer, 1).findViewById(R.id.photo_captions).getVisibility());
		assertEquals(View.VISIBLE, page(viewer, 2).findViewById(R.id.photo_captions).getVisibility());
	}

	@Test
	public void shareFromTheMenuOrALongPressHandsAContentUriOfThePhotoToAChooser() throws IOException {
		Gallery213294_Content viewer = openSecondPhoto(false);
		// The menu share is read right away, because getNextStartedActivity takes the intent out
		// of the recorded queue.
		menuAction(viewer, R.id.share);
		Intent fromMenu = shadowOf(viewer).getNextStartedActivity();

		// A long press on the photo offers setting it as the wallpaper, and the same share.
		assertTrue(page(viewer, 1).findViewById(R.id.photo).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entry 0 sets the wallpaper and entry 1 shares; the click below picks the share.
		assertEquals(2, entries.getAdapter().getCount());
		assertEquals(viewer.getString(R.string.photo_context_menu_wallpaper), entries.getAdapter().getItem(0).toString());
		assertEquals(viewer.getString(R.string.photo_context_menu_share), entries.getAdapter().getItem(1).toString());
		shadowOf(entries).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();

		// Both routes must produce the same kind of chooser wrapping an ACTION_SEND.
		for (Intent chooser : new Intent[] { fromMenu, shadowOf(viewer).getNextStartedActivity() }) {
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("content://plato.quotes.dubapps.provider", shared.getScheme() + "://" + shared.getAuthority());
			// The second photo is photo_1.jpg, since asset numbering starts at 0; the shared URI
			// must stream its exact bytes.
			assertArrayEquals(read(viewer.getAssets().open("Gallery213294/gallery_0/photo_1.jpg")),
					read(viewer.getContentResolver().openInputStream(shared)));
		}
	}

	@Test
	public void setAsWallpaperSetsThePhoto() throws IOException {
		Gallery213294_Content viewer = openSecondPhoto(false);
		// With the storage permission granted the save goes ahead without a prompt.
		shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// no app on this device takes a photo through the "set as" chooser
		shadowOf(viewer.getApplication()).checkActivities(true);
		// Replaces Robolectric's media store for this test so the path-based insert made during
		// the save succeeds.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);

		menuAction(viewer, R.id.set_as_wallpaper);

		// The system wallpaper bitmap must be the green second photo at full width.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
		assertEquals(480, wallpaper.getWidth());
		assertTrue(isGreen(wallpaper.getPixel(0, 0)));
		// The file saved to the pictures folder must be a byte-for-byte copy of the asset.
		assertArrayEquals(read(viewer.getAssets().open("Gallery213294/gallery_0/photo_1.jpg")),
				read(new FileInputStream(savedCopy())));
	}

	@Test
	public void withStoragePermissionRefusedThePromptShowsInsteadOfASave() {
		Gallery213294_Content viewer = openSecondPhoto(false);
		// The permission is not granted and a rationale is due, so the action must show the prompt
		// before saving anything.
		shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

		menuAction(viewer, R.id.set_as_wallpaper);

		// The prompt is the support AlertDialog, unlike the framework dialog the long press shows.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(viewer.getString(R.string.file_save_permission_request),
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Nothing may be written or set as wallpaper while the prompt is up.
		assertFalse(savedCopy().exists());
		assertNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		// Accepting the prompt is what sends the permission request, checked by the request code
		// the activity uses.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
	}

	/**
	 * The media store as a device keeps it for an app that targets SDK 28: the app may register a
	 * file by its path. Robolectric's own media store refuses a _data value, as it does for apps
	 * that target SDK 29 and up.
	 */
	public static final class LegacyMediaStore extends ContentProvider {

		/**
		 * A row's id is its position in this list plus one, so ids start at 1 and match what
		 * insert returns.
		 */
		private final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
			// Only the first selection argument is used, as the path looked up; the selection text
			// itself is ignored. A path inserted twice is found at its first position.
			if (paths.contains(selectionArgs[0])) {
				rows.addRow(new Object[] { paths.indexOf(selectionArgs[0]) + 1 });
			}
			return rows;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert appends, duplicates included; the first insert returns the given URI
			// with id 1.
			paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
			return ContentUris.withAppendedId(uri, paths.size());
		}

		@Override
		public String getType(Uri uri) {
			// Type lookups, deletes and updates are not needed by the save, so they answer null or
			// zero rows changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Reaches the grid through the launcher list: the entry position is found by class name,
	 * clicked, and the intent it recorded builds the grid activity.
	 */
	private static Gallery213294 openGrid() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list);
		int entry = Arrays.asList(main.getParentClassNamesArray()).indexOf(Gallery213294.class.getName());
		list.performItemClick(null, entry, entry);
		Gallery213294 grid = Robolectric.buildActivity(Gallery213294.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Runs the layout and work posted during setup so the grid's children exist before a test
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return grid;
	}

	/**
	 * Opens the viewer from the grid. This gallery ships with captions off (captionsAvailable);
	 * withCaptions turns them on, as a gallery built with captions has them.
	 */
	private static Gallery213294_Content openSecondPhoto(boolean withCaptions) {
		Gallery213294 grid = openGrid();
		((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(1).performClick();
		ActivityController<Gallery213294_Content> controller = Robolectric.buildActivity(Gallery213294_Content.class,
				shadowOf(grid).getNextStartedActivity());
		try {
			// The field is set on the created instance before setup, so onCreate already sees the
			// chosen caption setting.
			Field captions = Gallery213294_Content.class.getDeclaredField("captionsAvailable");
			captions.setAccessible(true);
			captions.setBoolean(controller.get(), withCaptions);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Gallery213294_Content viewer = controller.setup().get();
		// Lets the pager create its pages before the caller looks them up.
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	private void finishImageLoads() {
		// Background loads run first; their results are delivered on the main looper, so it is
		// idled afterwards to put the bitmaps in the views.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View page(Gallery213294_Content viewer, int position) {
		// Reads the view of the fragment the viewer's pager adapter keeps for that position, so
		// only pages the pager has created can be read.
		return viewer.pagerAdapter.fragmentRefs.get(position).get().getView();
	}

	private static boolean menuAction(Gallery213294_Content viewer, int itemId) {
		// Returns whether the toolbar menu handled the item, as a user's tap would.
		return ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
	}

	private static File savedCopy() {
		// The place the wallpaper save is expected to write its copy, under the public pictures
		// folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Plato Quotes/wallpaper.jpg");
	}

	private static boolean isGreen(int pixel) {
		// Loose thresholds so small colour shifts from JPEG decoding still count as green.
		return Color.green(pixel) > 100 && Color.red(pixel) < 80 && Color.blue(pixel) < 80;
	}

	/**
	 * Reads the stream to its end into memory and closes it, so callers can hand in a freshly
	 * opened stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
