/*
 * Exercises DownloadService end to end against a local HttpServer that serves a fixed random body,
 * running most cases once into a plain folder and once through DocumentTreeProvider's tree URI.
 * Each test binds a fresh service, starts a download, polls getStats until the expected state,
 * then compares the saved bytes with BODY. The server records the last Range header, so resume
 * tests can check that the service asked only for the bytes after what the file already held.
 */
package fendelio.downloader;

import static fendelio.downloader.DownloadService.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * Shared by the server and the assertions; it is refilled from the same seed before each test,
	 * so its contents never change between runs.
	 */
	static final byte[] BODY = new byte[300000];
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String base, dir;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile; holds the latest
	 * request's Range header, or null.
	 */
	volatile String range;

	/** Serves BODY from the Range header's offset; "/slow" in 4096-byte steps, "/missing" as 404, "/whole" whole. */
	void answer(HttpExchange x) throws IOException {
		range = x.getRequestHeaders().getFirst("Range");
		String path = x.getRequestURI().getPath();
		if (path.equals("/missing")) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		// For "bytes=100000-", stripping non-digits leaves 100000; "/whole" ignores the header, so
		// the client gets a 200 with the whole body even though it asked for a range.
		int from = range == null || path.equals("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		x.sendResponseHeaders(from == 0 ? 200 : 206, BODY.length - from);
		OutputStream out = x.getResponseBody();
		for (int i = from; i < BODY.length; i += 4096) {
			out.write(BODY, i, Math.min(4096, BODY.length - i));
			// About 74 chunks of 4096 bytes at 10 ms each keep a /slow download running for
			// roughly three quarters of a second, long enough to pause it midway.
			if (path.equals("/slow")) {
				out.flush();
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
		}
		x.close();
	}

	@Before
	public void serve() throws IOException {
		new Random(1).nextBytes(BODY);
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = tmp.getRoot() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static DownloadService bind() {
		DownloadService created = Robolectric.buildService(DownloadService.class).create().get();
		return ((DownloadService.MsgBinder) created.onBind(new Intent())).getService();
	}

	static HashMap<String, Object> await(DownloadService s, int state) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, and the assertion below fails if the
		// state never arrives.
		for (int i = 0; i < 200 && !String.valueOf(state).equals(s.getStats().get("state")); i++)
			Thread.sleep(50);
		assertEquals(String.valueOf(state), s.getStats().get("state"));
		return s.getStats();
	}

	byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	void keep(String name, int n) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(BODY, 0, n);
		}
	}

	@Test
	public void reportsIdleStateAndDefaultFolder() {
		HashMap<String, Object> stats = bind().getStats();
		assertEquals("0", stats.get("state"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FendelioDownloader/", stats.get("path"));
	}

	/** Starts base + path into the folder, or with tree through the stand-in's document tree. */
	void start(DownloadService s, boolean tree, String path, String name) {
		if (tree)
			s.startDownload1(base + path, name, DocumentTreeProvider.serve(tmp.getRoot()));
		else
			s.startDownload(base + path, name, dir);
	}

	void downloads(boolean tree) throws Exception {
		DownloadService s = bind();
		start(s, tree, "/file", "a.bin");
		HashMap<String, Object> stats = await(s, COMPLETE);
		assertEquals("Success", stats.get("result"));
		// 300000 / 1024 = 292.96875, shown to two decimal places.
		assertEquals("292.97 KB", stats.get("progress"));
		assertEquals(BODY.length, s.getProgress());
		assertArrayEquals(BODY, read("a.bin"));
	}

	void resumes(boolean tree) throws Exception {
		keep("b.bin", 100000);
		DownloadService s = bind();
		start(s, tree, "/file", "b.bin");
		await(s, COMPLETE);
		// The service asks only for the bytes after the 100000 already on disk.
		assertEquals("bytes=100000-", range);
		assertArrayEquals(BODY, read("b.bin"));
		keep("c.bin", 100000);
		s = bind();
		// Here the server answers the range with a 200 and the full body, and the file must still
		// end up exactly BODY rather than the kept prefix followed by the body.
		start(s, tree, "/whole", "c.bin");
		await(s, COMPLETE);
		assertEquals(BODY.length, s.getProgress());
		assertArrayEquals(BODY, read("c.bin"));
	}

	@Test
	public void downloadsIntoFolder() throws Exception {
		downloads(false);
	}

	@Test
	public void downloadsIntoDocumentTree() throws Exception {
		downloads(true);
	}

	@Test
	public void resumesIntoFolder() throws Exception {
		resumes(false);
	}

	@Test
	public void resumesIntoDocumentTree() throws Exception {
		resumes(true);
	}

	@Test
	public void pausesAndResumes() throws Exception {
		for (boolean tree : new boolean[] {false, true}) {
			DownloadService s = bind();
			start(s, tree, "/slow", tree + ".bin");
			await(s, DOWNLOADING);
			// Lets some chunks land, so the pause falls partway through the file.
			Thread.sleep(200);
			s.pauseIt();
			assertEquals("Success", await(s, PAUSE).get("result"));
			int kept = read(tree + ".bin").length;
			assertTrue(kept > 0 && kept < BODY.length);
			start(s, tree, "/slow", tree + ".bin");
			await(s, COMPLETE);
			// The resumed request starts at the size of the paused file.
			assertEquals("bytes=" + kept + "-", range);
			assertArrayEquals(BODY, read(tree + ".bin"));
		}
	}

	@Test
	public void reportsErrorThenSuccess() throws Exception {
		for (boolean tree : new boolean[] {false, true}) {
			DownloadService s = bind();
			start(s, tree, "/missing", tree + ".bin");
			assertTrue(((String) await(s, ERROR).get("result")).contains("/missing"));
			start(s, tree, "/file", tree + ".bin");
			assertEquals("Success", await(s, COMPLETE).get("result"));
		}
	}

	@Test
	public void sizesInLargestUnitAboveOne() {
		// 1048576 is exactly 1 MB, which is not above one, so it stays in KB; 1572864 / 1048576 =
		// 1.5 gives MB.
		assertEquals("0.50 KB", JUtils.size(512));
		assertEquals("1024.00 KB", JUtils.size(1048576));
		assertEquals("1.50 MB", JUtils.size(1572864));
		assertEquals("2.00 GB", JUtils.size(2147483648d));
	}

}
