/*
 * Registers FileAssetProvider under its authority and drives it only through a ContentResolver, as
 * another app would. A content URI whose path is an asset path must answer a query with the file's
 * name and size, report an image type, and open a descriptor of the asset's length. A path with no
 * asset behind it must fail to open with FileNotFoundException.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

	private static final String AUTHORITY = "plato.quotes.dubapps.provider.FileAssetProvider";

	@Test
	public void answersAQueryAndOpensAnAsset() throws Exception {
		// Without this registration the resolver has no provider for the authority and every call
		// below would find nothing.
		Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String asset = "Gallery213294/gallery_0/photo_1.jpg";
		// The expected length comes straight from the AssetManager, so the provider's figures are
		// checked against the real file.
		long length = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getLength();
		// The URI path after the authority is the asset path itself, folders included.
		Uri uri = Uri.parse("content://" + AUTHORITY + "/" + asset);

		// A null projection must still yield DISPLAY_NAME (the last path segment only) and SIZE.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		assertEquals("image/jpeg", resolver.getType(uri));

		AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
		assertEquals(length, fd.getLength());
		fd.close();

		try {
			resolver.openAssetFileDescriptor(Uri.parse("content://" + AUTHORITY + "/missing.jpg"), "r");
			// AssertionError is not a FileNotFoundException, so the catch below cannot swallow it
			// and the test fails if the open succeeds.
			throw new AssertionError("a missing asset opened");
		} catch (FileNotFoundException expected) {
			// The message must name the missing file, not just report a failure.
			assertTrue(expected.getMessage().contains("missing.jpg"));
		}
	}
}
