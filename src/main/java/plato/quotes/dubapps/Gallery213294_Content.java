/*
 * Shows a fixed gallery of photos bundled as assets in a swipeable full-screen pager, with file
 * names, titles and captions read from three parallel string arrays in resources. onCreate
 * connects a PhotoPagerAdapter to the PhotoViewPager, jumps to an optional "index_position" extra,
 * and registers a wallpaper-changed receiver that onDestroy unregisters. One captionState flag is
 * saved and restored with instance state, pushed to pages as they scroll or are selected, and
 * flipped from the options menu. The options and context menus lead to sharing, which copies the
 * asset into app files and exposes it through a provider URI, or to setting a wallpaper. Setting a
 * wallpaper checks storage permission first, then either streams the asset to WallpaperManager or
 * copies it to public Pictures and offers an ACTION_ATTACH_DATA chooser.
 */
package plato.quotes.dubapps;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery213294_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    int selectedIndex = -1;

    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * When true, onCreate honours the index_position extra from the launching intent.
     */
    private boolean restorePosition = true;
    /**
     * Evaluated once per instance. When false, the wallpaper menu and context entries are left
     * out, and setAsWallpaper and setAsImage do nothing.
     */
    private boolean wallpaperEnabled = !IntentHelper.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle. It is also the starting caption
     * state when there is no saved state.
     */
    private boolean captionsAvailable = false;

    /**
     * Static, so it is shared by every instance of the activity and used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper featureChecker = new AndromoActivity.ActivityHelper();

    private Uri copyImageToPictures(int index, boolean isWallpaper) {
        String filePath = getPhotoPath(index);
        Uri targetURI = null;
        File targetFile = null;

        if (filePath != "") {
            Uri assetURI = Uri.parse(filePath);
            if (assetURI != null) {
                String filename = assetURI.getLastPathSegment();
                // The extension keeps its dot, so "rose.png" gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                String newImageName = filename;

                // Wallpaper copies are always based on the name "wallpaper" plus the asset's
                // extension, for example "wallpaper.png". Other copies keep the asset's own file
                // name.
                if (isWallpaper) {
                    if ((filename != null) && (!"".equals(filename))) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        newImageName = "wallpaper";
                    } else {
                        newImageName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if ((filename == null) || ("".equals(filename))) {
                    newImageName = "image";
                    extension = ".jpg";
                }

                // FROYO and later use the platform's public Pictures directory. Older releases
                // build the same path by hand from the external storage root.
                File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Plato Quotes")
                        : new File(Environment.getExternalStorageDirectory() + File.separator
                        + "Pictures" + File.separator
                        + "Plato Quotes");

                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String targetPath = dir.getAbsolutePath();

                if (targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, newImageName, extension);
                }
                if (targetPath != null) {
                    targetURI = Uri.parse(targetPath);
                    if (targetURI != null) {
                        targetFile = new File(targetURI.getPath());
                    }
                }
                if (targetFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package. Otherwise it throws IOException, which lands in the catch
                        // below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(filePath);
                        copyAssetToFile(afd, targetFile);
                        // The scan request lets the media store index the new file, which
                        // findOrInsertMediaUri then looks up.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetURI));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return targetURI;
    }

    /**
     * Turns a file path into a MediaStore content URI. It first queries for an image row whose
     * DATA column equals the absolute path. If none is found and the file exists, it inserts a new
     * row with that path. If the file is also missing, it returns null. The insert branch covers
     * the case where the scan requested in copyImageToPictures has not registered the file yet.
     */
    private static Uri findOrInsertMediaUri(Context c, File f) {
        String filePath = f.getAbsolutePath();

        ContentResolver cr = c.getContentResolver();
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selectionClause = MediaStore.MediaColumns.DATA + "=? ";
        String[] whereClauseArgs = {
                filePath
        };
        Cursor mediaCursor = cr.query(mediaUri, new String[]{MediaStore.MediaColumns._ID}, selectionClause, whereClauseArgs, null);
        if ((mediaCursor != null) && (mediaCursor.moveToFirst())) {
            // already registered
            int mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // For example, _ID 42 gives the images content URI with "/42" appended.
            return Uri.withAppendedPath(mediaUri, String.valueOf(mediaId));
        } else if (f.exists()) {
            // insert new entry
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            return c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    private static String uniqueFileUri(String dir, String fileNameWithoutExtension, String extension) {
        String fileNameWithoutPath = fileNameWithoutExtension + extension;
        File file = new File(dir, fileNameWithoutPath);
        int i = 0;
        while (file.exists()) {
            i++;
            fileNameWithoutPath = fileNameWithoutExtension + i + extension;
            file = new File(dir, fileNameWithoutPath);
        }

        return ("file://" + dir + File.separator + fileNameWithoutPath);
    }

    /**
     * Streams the asset into target in 8 KB chunks and closes both streams in finally. Any
     * IOException is logged and rethrown to the caller.
     */
    private static void copyAssetToFile(final AssetFileDescriptor afd, final File target) throws IOException {
        InputStream is = null; OutputStream os = null;
        try {
            byte[] buff = new byte[8192];
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(target));
            int read = 0;
            while ((read = is.read(buff)) != -1) {
                os.write(buff, 0, read);
            }
        } catch (IOException i) {
            i.printStackTrace();
            throw i;
        } finally {
            try {
                if ( is != null ) is.close();
                if ( os != null ) os.close();
            } catch (IOException i) {
                i.printStackTrace();
                throw i;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared ActivityHelper reports the
        // "material" feature as reachable.
        return featureChecker.isReachable(this, "material");
    }

    /**
     * Set to 2 before a request. onRequestPermissionsResult checks the literal 2, so the two
     * values must stay equal.
     */
    private int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the base activity unchanged.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults, as when the request is interrupted, counts as a denial. On a
        // grant, the page visible now gets the wallpaper, not necessarily the one visible when the
        // request started.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * If storage write permission is already held, the wallpaper is set at once. If the system
     * says a rationale is due, a dialog is shown and its OK button makes the request. Otherwise
     * the request is made directly, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermissionAndSet() {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Both dialog buttons share this listener, so only the positive button
                        // leads to a request. Cancel ends the flow.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery213294_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Set true just before WallpaperManager.setStream and reset on failure. The receiver shows its
     * success toast only while this is true, so wallpaper changes made elsewhere are ignored.
     */
    private boolean wallpaperPending = false;
    /**
     * Takes captionsAvailable's value at construction. onCreate then overwrites it from saved
     * state or the default.
     */
    private boolean captionState = captionsAvailable;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ( wallpaperPending ) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Applies the current caption state, without animation, to the page at position and the page
     * after it. updateFragmentCaptions ignores position + 1 once it passes the last page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // The following page is updated as well, because it becomes partly visible while dragging.
        updateFragmentCaptions(position, this.captionState, false);
        updateFragmentCaptions(position + 1, this.captionState, false);
    }

    @Override
    public final void onPageSelected(int position){
        // Reapplies the shared caption state to the page that just settled.
        viewPager.pageTarget = null;
        updateFragmentCaptions(position, captionState, false);
    }

    /**
     * The range check lets callers pass position + 1 or any other out-of-range index without harm.
     * FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
     * position, or creates one through getItem. The override below records a weak reference to it
     * either way.
     */
    private void updateFragmentCaptions(int index, boolean showCaptions, boolean animate)
    {
        if ((index >= 0) && (index < this.pagerAdapter.getCount()))
        {
            PhotoViewerFragment fr = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, index);
            if (fr != null) {
                fr.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Holds the BitmapCache instance that getItem passes into each page fragment. It must be set
     * before the adapter builds any page.
     */
    private BitmapCache adController = null;

    /**
     * Builds one PhotoViewerFragment per photo. fragmentRefs maps each position to a weak
     * reference to the last fragment instantiated there, so the captions toggle can reach live
     * pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // The map entry stays in place, but after clear() its get() returns null, and the
            // captions loop skips it.
            WeakReference fragmentRef = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // Reads the resource array on every call. The photo count is the length of the
            // file-name array.
            return Gallery213294_Content.this.getResources().getStringArray(R.array.Gallery213294_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index)
        {
            // The three arrays are indexed in parallel. The titles and captions arrays must be at
            // least as long as the files array, or indexing past their end throws.
            Resources resources = Gallery213294_Content.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery213294_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery213294_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery213294_photo_captions);

                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
                {
                    // Asset paths are relative to the assets root. For example, file "a.jpg"
                    // becomes "Gallery213294/gallery_0/a.jpg", the same prefix getPhotoPath uses.
                    return PhotoViewerFragment.newInstance("Gallery213294/gallery_0/" + photoFiles[index], photoTitles[index], photoCaptions[index], captionState, adController);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object item = super.instantiateItem(container, position);
            if (item != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                // Any older reference for this position is cleared before being replaced, so the
                // map holds only the newest fragment per position.
                WeakReference fragmentRef = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                this.fragmentRefs.put(Integer.valueOf(position), new WeakReference(fragment));
            }
            return item;
        }
    }

    /**
     * Returns the asset-relative path for index, or "" when the index is out of range or the entry
     * is blank. Every caller compares the result with "" before using it.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery213294_photo_files);

        if ((index >= 0) && (index < photoFiles.length) && (photoFiles[index] != ""))
            return "Gallery213294/gallery_0/" + photoFiles[index];
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery213294_activity_title);

        // A saved state defaults to showing captions (true) when the key is absent. A fresh start
        // uses captionsAvailable.
        this.captionState = (savedInstanceState != null? savedInstanceState.getBoolean("CaptionState", true) : this.captionsAvailable);

        // Assigned before the adapter exists, because getItem hands this cache to each fragment it
        // creates.
        this.adController = BitmapCache.getInstance(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter);

        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = ((PhotoViewPager)findViewById(R.id.pager));

        // setMargin for PhotoViewPager
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp is converted to pixels for the gap between pages. For example, a density of 2.0
        // gives 32 px.
        this.viewPager.setPageMargin(margin);

        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);

        // jump to the page passed in the Intent, if any
        int index = -1;

        if (this.restorePosition)
        {
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                // -1 marks "no extra", and the jump happens without animation.
                index = extra.getInt("index_position", -1);
            }
            if (index != -1) {
                this.viewPager.setCurrentItem(index, false);
            }
        }

        // onDelayedAdLoad loads the same banner into the same container again.
        AdLoader.loadBanner(Gallery213294_Content.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener okListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves both buttons, so it must check which button was pressed.
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!this.captionsAvailable) {
                // Items are removed after inflation, so the menu resource can always declare them.
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }


        if (shareEnabled) {
            // Share is added in code with the id R.id.share, so onOptionsItemSelected handles it
            // like an inflated item. It always shows as a toolbar action with a share icon.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // Flips the shared state, animates the change on the visible page, then updates
                // every other page that still has a live weak reference, without animation.
                // Cleared references are skipped, and getItem picks up the new state for pages
                // created later.
                this.captionState = (!this.captionState);
                int i = this.viewPager.getCurrentItem();
                updateFragmentCaptions(i, this.captionState, true);
                for (int j = 0; j < this.pagerAdapter.getCount(); j++) {
                    PhotoViewerFragment fragment = null;

                    WeakReference fragmentRef = (WeakReference)this.pagerAdapter.fragmentRefs.get(Integer.valueOf(j));
                    if (fragmentRef != null) {
                        fragment = (PhotoViewerFragment)fragmentRef.get();
                    }
                    if ((j != i) && (fragment != null)) {
                        fragment.setCaptionsVisible(this.captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Routes through the permission check, so the wallpaper is set now or after the
                // permission result.
                checkStoragePermissionAndSet();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                // createShareChooser returns null when sharing is off or copying the asset failed,
                // and nothing is started in that case.
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Uses the same key and default as onCreate.
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key "CaptionState" must match the key read in onCreate and
            // onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery213294_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Use the pinned variant of the unpinned detail themes

        int overrideThemeResourceID = super.getDetailOverridesResId();
        // Only the two unpinned detail themes are swapped for their pinned counterparts. Any other
        // theme id passes through unchanged.
        if (R.style.DetailOverrides_UnpinnedWithBackgroundImage == overrideThemeResourceID) {
            overrideThemeResourceID = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (R.style.DetailOverrides_UnpinnedNoImage == overrideThemeResourceID) {
            overrideThemeResourceID = R.style.DetailOverrides_PinnedNoImage;
        }

        return overrideThemeResourceID;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            // Context items are told apart by group id: 1 for wallpaper and 3 for share, matching
            // onCreateContextMenu. Group 2 is consumed with no action, and unknown groups go to
            // the base class.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermissionAndSet();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent chooser = createShareChooser(currentItem);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Only the group id carries meaning. Every item id is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Copies the asset into the app's private files directory under the current time in
     * milliseconds plus the asset's extension, for example "<millis>.jpg". It then attaches a
     * provider URI for that copy as EXTRA_STREAM. It returns null when sharing is disabled, the
     * path is "", or any exception occurs during the copy or URI lookup.
     */
    private Intent buildShareIntent(int index) {
        Intent share = null;

        if (shareEnabled) {
            share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/*");

            String assetPath = getPhotoPath(index);
            if (assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(Gallery213294_Content.this.getFilesDir(), fileName);

                try {
                    InputStream is = Gallery213294_Content.this.getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    FileOutputStream fos = new FileOutputStream(file);
                    while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                    fos.close();
                    is.close();

                    // The authority is the package name plus ".provider", and it must match the
                    // provider the app declares for these files.
                    Uri fileUri = FileProviderWrapper.getUriForFile(Gallery213294_Content.this.getApplicationContext(), getPackageName() + ".provider", file);
                    // Lets the receiving app read the URI without holding storage permission
                    // itself.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                } catch (Exception e) {
                    share = null;
                }
            } else {
                share = null;
            }
        }

        return share;
    }

    private Intent createShareChooser(int index){
        Intent shareChooser = null;

        if (shareEnabled) {
            Intent share = buildShareIntent(index);
            if (share != null) {
                // The chooser wraps the send intent, so the user picks the target app each time.
                shareChooser = Intent.createChooser(share, getString(R.string.share_using));
            }
        }

        return shareChooser;
    }

    private void setAsWallpaper(int index) {
        if ( wallpaperEnabled ) {
            // The asset is streamed straight to WallpaperManager only before GINGERBREAD, and only
            // when WallpaperSupport does not prefer the attach intent. Every other case goes
            // through setAsImage's "set as" chooser.
            if ((Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && (!WallpaperSupport.prefersAttachIntent())) {
                String filePath = getPhotoPath(index);
                if (filePath != "") {
                    try {
                        // Set before setStream, so the wallpaper-changed broadcast that follows
                        // shows the success toast.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(filePath);
                        WallpaperManager wpm = WallpaperManager.getInstance(Gallery213294_Content.this);
                        wpm.setStream(is);
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
                        Analytics.logLegacyEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery213294_Content.this,
                                R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsImage(index);
            }
        }
    }

    /**
     * Copies the photo into Pictures, resolves it to a MediaStore content URI, and offers an
     * ACTION_ATTACH_DATA chooser so another app can apply it. If no activity can handle the
     * chooser, it shows WallpaperSupport's fallback when available. Otherwise it sets the
     * wallpaper directly from the asset.
     */
    private void setAsImage(int index) {
        if ( wallpaperEnabled ) {
            String filePath = getPhotoPath(index);
            Uri mediaUri = null;
            if (filePath != "") {
                // wallpaperEnabled is true inside this branch, so the copy is always named after
                // "wallpaper".
                Uri imageUri = copyImageToPictures(index, wallpaperEnabled);
                mediaUri = Gallery213294_Content.findOrInsertMediaUri(this, new File(imageUri.getPath()));
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants read and write access to the content URI for whichever app handles
                    // it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set picture as", filePath);
                    Analytics.logLegacyEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperSupport.canShowFallback()) {
                            WallpaperSupport.showFallback(this);
                        } else {
                            // no app handles the chooser, set the wallpaper directly
                            try {
                                try {
                                    // Same pending-flag protocol as setAsWallpaper, so the
                                    // receiver confirms success and an IOException resets the flag
                                    // with a failure toast.
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open(filePath);
                                    WallpaperManager.getInstance(this).setStream(is);
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
                                    Analytics.logLegacyEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException ioe) {
                                    wallpaperPending = false;
                                    Toast.makeText(this,
                                            R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

}
