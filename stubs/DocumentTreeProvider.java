/*
 * Serves a plain folder as a document tree whose document ids are absolute file paths, so
 * DocumentFile calls resolve to real files.
 */
package fendelio.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the system's documents provider, which Robolectric does not have: a plain
 * ContentProvider over a folder, whose document ids are the files' paths. It answers only what
 * DownloadService calls through DocumentFile and the content resolver.
 */
public class DocumentTreeProvider extends ContentProvider {

	static final String AUTHORITY = "fendelio.downloader.tree";

	/**
	 * Registers the provider as a documents provider and returns the document URI of folder's
	 * tree, the path that startDownload1 takes.
	 */
	public static Uri serve(File folder) {
		Robolectric.setupContentProvider(DocumentTreeProvider.class, AUTHORITY);
		ResolveInfo info = new ResolveInfo();
		info.providerInfo = new ProviderInfo();
		info.providerInfo.authority = AUTHORITY;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
		String id = folder.getAbsolutePath();
		return DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, id), id);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** A row with the document id and size, or none when the file does not exist. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = new File(DocumentsContract.getDocumentId(uri));
		// Only the id and size columns are returned, whatever the projection asks, unlike a real
		// documents provider, which fills the requested columns.
		MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, OpenableColumns.SIZE});
		if (file.exists())
			cursor.addRow(new Object[] {file.getPath(), file.length()});
		return cursor;
	}

	/** "android:createDocument", as DocumentsContract.createDocument sends it. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Every method is handled as createDocument and the MIME type is ignored, whereas
		// DocumentsProvider dispatches on the method name.
		Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
		File file = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
		try {
			file.createNewFile();
		} catch (IOException e) {
			return null;
		}
		Bundle out = new Bundle();
		out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.getPath()));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
