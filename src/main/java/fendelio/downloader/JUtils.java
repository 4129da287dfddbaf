/*
 * Static helpers that report how many bytes of a download already exist, read either from a file
 * on disk or from a content provider's size column, and that format byte counts for display.
 */
package fendelio.downloader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.text.DecimalFormat;

public class JUtils {
	

	static Context context;
	/**
	 * Reads OpenableColumns.SIZE from the first row of the provider's result for the URI.
	 */
	public static long isIncomplete(Context context1, Uri uri) {
		context = context1;
	    long size = 0;
	    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
	    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
	    cursor.moveToFirst();
	    size = cursor.getLong(sizeIndex);
	    cursor.close();
		return size;
	}
	 
	public static long isIncomplete(String dpath, String filename) {
		
		// Stays 0 when the file is missing, so the caller starts a fresh download.
		long length = 0;
		File f = new File(dpath, filename);
		if(f.exists())
		length = f.length();
		
		return length;
	}
	
	/**
	 * Picks the largest unit that exceeds 1. For example, 1572864 bytes gives 1.5 MB, shown as
	 * "1.50 MB", while 512 bytes is shown as "0.50 KB".
	 */
	public static String size(double size) {
		double kb = size / 1024;
		double mb = kb / 1024;
		double gb = mb / 1024;
		DecimalFormat decimalFormat = new DecimalFormat("0.00");

		if (gb > 1) {
			return decimalFormat.format(gb).concat(" GB");
		} else if (mb > 1) {
			return decimalFormat.format(mb).concat(" MB");
		} else if (kb > 1) {
			return decimalFormat.format(kb).concat(" KB");
		} else {
			return decimalFormat.format(kb).concat(" KB");
		}
	}

}
