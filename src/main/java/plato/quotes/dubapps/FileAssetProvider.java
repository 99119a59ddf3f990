/*
 * Exposes the app's bundled assets as content, taking the asset name from the URI path. query
 * describes the asset in a one-row cursor. openAssetFile and openTypedAssetFile hand out
 * descriptors from the AssetManager cached in onCreate, so onCreate must run before them. insert,
 * delete and update change nothing.
 */
package plato.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    // ***** Z_INSTANCE_VARIABLES

    private AssetManager assets;

    // ***** Z_OVERRIDES

    @Override public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    /**
     * Projection, selection and sort order are ignored, and the cursor always holds exactly one
     * row.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) {
        long assetFileLength = 0L;
        String assetFile = uri.getPath().substring(1); // shave off the leading slash
        try {
            if (assetFile != null) {
                // The descriptor is opened only to read its length and is closed at once; a
                // missing or compressed asset throws, leaving the length at 0.
                AssetFileDescriptor fd = assets.openFd(assetFile);
                if (fd != null) {
                    assetFileLength = fd.getLength();
                    fd.close();
                }
            }
        } catch (IOException ignore) { }
        String[] cursorColumns;
        // A length of 0 drops the SIZE column, so the row carries three values instead of four.
        if (assetFileLength == 0L) {
            cursorColumns = new String[]{OpenableColumns.DISPLAY_NAME,MediaStore.MediaColumns.MIME_TYPE,MediaStore.MediaColumns.DATA};
        } else {
            cursorColumns = new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE,MediaStore.MediaColumns.MIME_TYPE,MediaStore.MediaColumns.DATA};
        }
        MatrixCursor cursor = new MatrixCursor(cursorColumns);
        if (assetFileLength == 0L) {
            // Both display name and data get the last path segment, so img/a.jpg is reported as
            // a.jpg.
            cursor.addRow(new Object[]{uri.getLastPathSegment(),"image/jpeg",uri.getLastPathSegment()});
        } else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(),assetFileLength,"image/jpeg",uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) {
        return null;
    }

    @Override public AssetFileDescriptor openAssetFile(Uri uri,String mode) throws FileNotFoundException {
        String assetFile = uri.getPath().substring(1); // shave off the leading slash
        if (assetFile == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
        try {
            // The caller owns and must close the returned descriptor; an IOException is rethrown
            // as FileNotFoundException, the only checked exception this method declares.
            return assets.openFd(assetFile);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    /**
     * Same as openAssetFile; the MIME filter and options are not checked.
     */
    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri,String mimeTypeFilter,Bundle opts) throws FileNotFoundException {
        String assetFile = uri.getPath().substring(1); // shave off the leading slash
        if (assetFile == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
        try {
            return assets.openFd(assetFile);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override public String getType(Uri uri) {
        return "image/jpeg"; // every asset is reported as jpeg
    }

    @Override public Uri insert(Uri uri,ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri,String selection,String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs) {
        return 0;
    }

    // ***** Z_UTILITIES

    private static String buildUnableToOpenMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file,uri);
    }
}
