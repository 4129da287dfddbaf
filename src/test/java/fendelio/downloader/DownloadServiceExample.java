/*
 * Drives one real download through DownloadService under Robolectric, taking link, file name and
 * folder from system properties, then prints its stats every 300 ms until the download settles.
 */
package fendelio.downloader;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts DownloadService as Android would, and this does a caller's part.
 * mvn -q test -Dtest=DownloadServiceExample -Dlink=URL -Dname=NAME -Ddir=DIR/ [-Dtree=true]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceExample {

	@Test
	public void run() throws Exception {
		DownloadService created = Robolectric.buildService(DownloadService.class).create().get();
		DownloadService service = ((DownloadService.MsgBinder) created.onBind(new Intent())).getService();
		String link = System.getProperty("link"), name = System.getProperty("name"), dir = System.getProperty("dir");
		// With -Dtree=true the file goes through DocumentTreeProvider's tree URI for dir instead
		// of a plain folder path.
		if (Boolean.getBoolean("tree"))
			service.startDownload1(link, name, DocumentTreeProvider.serve(new File(dir)));
		else
			service.startDownload(link, name, dir);
		do {
			Thread.sleep(300);
			System.out.println(service.getStats());
		} while ("234".indexOf((String) service.getStats().get("state")) < 0);
		System.out.println("final: " + service.getStats() + " getProgress: " + service.getProgress());
	}

}
