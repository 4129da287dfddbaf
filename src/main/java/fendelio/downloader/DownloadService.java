/*
 * A bound Android service that downloads one HTTP resource on a background thread, either to a
 * plain file path (startDownload) or into a Storage Access Framework document tree
 * (startDownload1). A client binds, gets the instance through MsgBinder, starts a download and
 * then polls getStats or getProgress, while pauseIt sets a flag that the worker loop checks
 * between reads. The worker thread and the caller share the fields total, thi, status and result.
 * Resuming works by asking JUtils.isIncomplete how many bytes already exist and sending that count
 * as a Range header.
 */
package fendelio.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadService extends Service {

	/**
	 * total counts bytes on disk, including any resumed prefix; totalSize is that prefix plus the
	 * length the server reported.
	 */
	long total = 0, totalSize = 0;
	public String mLink;
	public String filename;
	String dPath;
	public int progress;
	/**
	 * Holds total as formatted by JUtils.size, such as "1.50 MB", and getStats reports it as
	 * "progress".
	 */
	public String thi;
	public String saji;
	
	public static final int DOWNLOADING = 1;
	public static final int COMPLETE = 2;
	public static final int PAUSE = 3;
	public static final int ERROR = 4;
	/**
	 * Written by the worker thread and read by getStats on the caller's thread; it holds one of
	 * the four constants above, or 0 before the first start.
	 */
	private volatile int status;
	private HashMap<String, Object> dataMap;
	public String result;
	
	public final static int MAX_PROGRESS = 100;
	int count;
	/**
	 * Each start clears this flag and pauseIt sets it, and the worker reads it once per chunk.
	 */
	volatile boolean doPause;
	Uri mUri;
	DocumentFile mfile, mTree;
	private Context context = this;
	
	void currentProgress(double total) {

		this.thi = JUtils.size(total);

	}

	public DownloadService() {
		this.dataMap = new HashMap <>();
		// startDownload builds the output path as dPath + filename, so a replacement path needs a
		// trailing separator to name the same file that JUtils.isIncomplete measures.
		this.dPath =  FileUtil.getExternalStorageDir().concat("/FendelioDownloader/");
		this.progress = 0;
		this.doPause = false;
	}

	public long getProgress() {
		return this.total;
	}

	/**
	 * Builds a new map on every call. A null result is reported as "Success" even while a download
	 * is running, so callers must read "state" to tell a running download from a finished one.
	 */
	public HashMap<String, Object> getStats() {
		this.dataMap = new HashMap<>();
		try {
			dataMap.put("filename", this.filename);
			dataMap.put("progress", this.thi);
			dataMap.put("path", this.dPath);
			dataMap.put("state", String.valueOf(this.status));
			if(this.result!=null) {
				dataMap.put("result", this.result);
			} else {
				dataMap.put("result", "Success");
			}
			dataMap.put("err", "none");
		} catch (Exception e) {
			dataMap.put("err", "problem adding valuesto dataMap".concat(e.getMessage()));
		}
		return this.dataMap;
	}

	public class MsgBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		return new MsgBinder();
	}
	
	
	/**
	 * Takes effect after the next read: the chunk just read is not written, the status becomes
	 * PAUSE, and the partial file stays, so a later start with the same name resumes from its
	 * length.
	 */
	public void pauseIt(){
		this.doPause = true;
	}

	
	/**
	 * Resets the shared progress fields on the caller's thread, then does all network and file
	 * work on a new thread.
	 */
	public void startDownload(final String link, final String name,
			final String path) {
		this.mLink = link;
		this.filename = name;
		this.dPath = path;
		this.thi = "0";
		this.total = 0;
		this.result = null;
		
		
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					
					doPause = false;
					status = DOWNLOADING;
					InputStream input = null;
					OutputStream output = null;
					HttpURLConnection connection = null;
					try {

						URL url = new URL(mLink);
						connection = (HttpURLConnection) url.openConnection();
						// For example, an existing 1000-byte file gives "Range: bytes=1000-" and a
						// starting total of 1000.
						long canResume = JUtils.isIncomplete(dPath, filename);
						Log.d("status", "ReadTimeOut: ".concat(String.valueOf(connection.getReadTimeout()).concat("ConnectTimeOut: ".concat(String.valueOf(connection.getConnectTimeout())))));
						if(canResume>0){
							connection.setRequestProperty("Range", "bytes=".concat(String.valueOf(canResume)).concat("-"));
							total = canResume;
						}
						


						connection.connect();

						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							result = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
						}
						// A server that ignores Range sends the whole file, which then replaces the part on disk.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							canResume = 0;
							total = 0;
						}

						int fileLength = connection.getContentLength();
						// getContentLength is -1 when the length is unknown. For example, a 206
						// reply of 4000 bytes after a 1000-byte prefix gives 5000.
						totalSize = canResume+fileLength;
						input = connection.getInputStream();
						// Appends when resuming and truncates otherwise.
						output = new FileOutputStream(dPath + filename

						, canResume > 0);

						byte data[] = new byte[4096];

						while ((count = input.read(data)) != -1) {

							if (doPause) {

								status = PAUSE;
								input.close();
								break;
							}
							total += count;
							if (fileLength > 0) {
								currentProgress(total);
							}


							output.write(data, 0, count);
							
						}
					} catch (Exception e) {
						result = e.toString();
					} finally {
						try {
							if (output != null)
								output.close();
							if (input != null)
								input.close();
						} catch (IOException ignored) {
						}

						if (connection != null)
							connection.disconnect();
						
					}
					// Any recorded result means ERROR; otherwise the download counts as COMPLETE
					// unless it was paused.
					if (result != null) {
						status = ERROR;
					}
					else if (status != PAUSE)
						status = COMPLETE;
				}
			});
			t.start();
		} catch (Exception e) {
			
		}

	}
	
	

	
	/**
	 * path is a document-tree URI, and the target document URI is formed by appending an encoded
	 * "/" and the file name to it.
	 */
	public void startDownload1(final String link, final String name,
			final Uri path) {
		this.mLink = link;
		this.filename = name;
		   this.mUri = path;
		Uri fileUri = Uri.parse(this.mUri.toString() + "%2F" + this.filename);
		this.thi = "0";
		this.total = 0;
		this.result = null;
		
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {

					
					doPause = false;
					status = DOWNLOADING;
					InputStream input = null;
					OutputStream output = null;
					HttpURLConnection connection = null;
					try {

						URL url = new URL(mLink);
						connection = (HttpURLConnection) url.openConnection();

						mfile = DocumentFile.fromTreeUri(getApplicationContext(), fileUri);
						if(!mfile.exists()){
							mTree = DocumentFile.fromTreeUri(getApplicationContext(), mUri);
							// Creates the document when it is missing, so the size query below has
							// something to read.
							mfile = mTree.createFile( "*/*", filename );
						}

						long canResume = JUtils.isIncomplete(getApplicationContext(), fileUri);
						Log.d("status", "ReadTimeOut: ".concat(String.valueOf(connection.getReadTimeout()).concat("ConnectTimeOut: ".concat(String.valueOf(connection.getConnectTimeout())))));
						if(canResume>0){
							connection.setRequestProperty("Range", "bytes=".concat(String.valueOf(canResume)).concat("-"));
							total = canResume;
						}
						


						connection.connect();

						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							result = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
						}
						// A server that ignores Range sends the whole file, which then replaces the part on disk.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							canResume = 0;
							total = 0;
						}

						long fileLength = connection.getContentLength();
						totalSize = canResume+fileLength;
						input = connection.getInputStream();
						// The "wa" mode appends and "wt" truncates, matching the resume decision
						// above.
						output = getContentResolver().openOutputStream(fileUri, canResume > 0 ? "wa" : "wt");

						byte data[] = new byte[4096];

						while ((count = input.read(data)) != -1) {

							if (doPause) {

								status = PAUSE;
								input.close();
								break;
							}
							total += count;
							if (fileLength > 0) {
								currentProgress(total);
							}


							output.write(data, 0, count);
							
						}
					} catch (Exception e) {
						result = e.toString();
					} finally {
						try {
							if (output != null)
								output.close();
							if (input != null)
								input.close();
						} catch (IOException ignored) {
						}

						if (connection != null)
							connection.disconnect();
						
					}
					if (result != null) {
						status = ERROR;
					}
					else if (status != PAUSE)
						status = COMPLETE;

				}
			});
			t.start();
		} catch (Exception e) {
			
		}

	}

}
