package fendelio.downloader;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts DownloadService as Android would, and this does a caller's part.
 * mvn -q test -Dtest=DownloadServiceExample -Dlink=URL -Dname=NAME -Ddir=DIR/
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceExample {

	@Test
	public void run() throws Exception {
		DownloadService created = Robolectric.buildService(DownloadService.class).create().get();
		DownloadService service = ((DownloadService.MsgBinder) created.onBind(new Intent())).getService();
		service.startDownload(System.getProperty("link"), System.getProperty("name"), System.getProperty("dir"));
		do {
			Thread.sleep(300);
			System.out.println(service.getStats());
		} while ("234".indexOf((String) service.getStats().get("state")) < 0);
		System.out.println("final: " + service.getStats() + " getProgress: " + service.getProgress());
	}

}
