/*
 * Checks, under Robolectric with a plain Application, the helper classes beneath the app's
 * features. These are unzipping a template archive, AES encryption of a mail with a key and IV
 * taken from an MD5 hex string, per-user storage folders and their file names, date and HTML
 * helpers, and a signed form post to a local HTTP server that echoes the decoded body. setUp gives
 * the utilities the application context, and each test then builds its own inputs.
 */
package com.weldario.mark.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.weldario.mark.common.file.FileAccessor;
import com.weldario.mark.common.file.ZipFileProcess;
import com.weldario.mark.common.net.OkHttpUtils;
import com.weldario.mark.common.security.NoPaddingAES;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The common layer's rules that the notes, sync and download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonLayerTest {

	@Before
	public void setUp() {
		// The utilities get the application context before any device id, file path or preference
		// is used, and each test gets it fresh.
		CommUtils.initUitls(RuntimeEnvironment.getApplication());
	}

	@Test
	public void unzipsATemplateIntoItsFolderAndRefusesAMissingZip() throws Exception {
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tpl.zip");
		// Builds an archive with one folder entry and two files under it; try-with-resources
		// closes the stream, which finishes the zip before it is read.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("tpl/"));
			out.putNextEntry(new ZipEntry("tpl/index.html"));
			out.write("<p>hi</p>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("tpl/info.json"));
			out.write("{\"protocol_name\":\"tpl\"}".getBytes(StandardCharsets.UTF_8));
		}
		File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "template");
		// Entries keep their folder prefix, so the page lands at template/tpl/index.html.
		assertTrue(ZipFileProcess.unZip(zip, dest.getPath()));
		assertEquals("<p>hi</p>", FileUtils.getFileContent(new File(dest, "tpl/index.html").getPath()));
		assertTrue(new File(dest, "tpl/info.json").isFile());
		// A zip that does not exist yields false rather than an exception.
		assertFalse(ZipFileProcess.unZip(new File(dest, "none.zip"), dest.getPath()));
	}

	@Test
	public void secMailRoundTripsWithTheKeyAndIvThatMailManagerPasses() throws Exception {
		String seckey = CommUtils.md5("user-secret");
		// An MD5 hex digest has 32 characters, so the key is 32 bytes and the IV is the first 16
		// of them.
		byte[] key = seckey.getBytes();
		byte[] iv = seckey.substring(0, 16).getBytes();
		String mail = "Subject: 日记\r\n\r\nbody of any length\n";
		String sec = new String(NoPaddingAES.encrypt(mail.getBytes(), key, iv));
		assertFalse(sec.contains("body"));
		// The round trip must give back the exact mail text.
		assertEquals(mail, new String(NoPaddingAES.desEncrypt(sec.getBytes(), key, iv)));
	}

	@Test
	public void eachUserHasItsOwnFolderPerCategory() {
		FileAccessor device = FileAccessor.getInstance(CommUtils.getDeviceId());
		FileAccessor account = FileAccessor.getInstance("12345");
		// The device id must not change between calls, since it selects the folder of the device's
		// own data.
		assertEquals(CommUtils.getDeviceId(), CommUtils.getDeviceId());
		assertNotEquals(device.categoryNotePath, account.categoryNotePath);
		assertNotEquals(account.categoryNotePath, account.categoryNoteBookPath);
		assertTrue(account.categoryNotePath.isDirectory());
		// The id's leading category picks the folder: 1001 maps into the note folder and 1010 into
		// the notebook folder, with .eml appended to the id.
		assertEquals(new File(account.categoryNotePath, "1001_1500000000000.eml").getPath(),
				account.convertFilePath("1001_1500000000000"));
		assertEquals(new File(account.categoryNoteBookPath, "1010_1.eml").getPath(),
				account.convertFilePath("1010_1"));
	}

	@Test
	public void dateAndHtmlHelpersOfTheNoteLists() {
		long time = CommUtils.stringToTime("2017-03-05 08:30", "yyyy-MM-dd HH:mm");
		assertEquals("2017年3月5日", CommUtils.paserTimeToYMD(time, "yyyy年M月d日"));
		assertEquals("2017.3.5", CommUtils.paserTimeToYMD(time, "yyyy.M.d"));
		// 5 March 2017 was a Sunday.
		assertEquals("星期日", CommUtils.getWeekOfDate(time));
		// An unparsable string gives 0 instead of throwing.
		assertEquals(0, CommUtils.stringToTime("not a date", "yyyy-MM-dd"));
		String html = "<p>a</p><img src=\"file:///sd/a.jpg\"><img src='/sd/voice.png' audiosrc='/sd/r.wav'>"
				+ "<img src=\"http://x.example/b.jpg\"><img src=\"/sd/a.jpg\">";
		assertEquals(Arrays.asList("/sd/a.jpg"), CommUtils.getPicSrc(html));
		assertEquals(Arrays.asList("/sd/r.wav"), CommUtils.getAudioSrc(html));
		assertEquals("it\\'s 50\\u0025\\n", CommUtils.formatHtml("it's 50%\n"));
	}

	@Test
	public void postsASignedFormToAServerAndReadsItsAnswer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/index.php", exchange -> {
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// The handler answers with the URL-decoded form body, so the test can see every field
			// that was posted.
			byte[] answer = URLDecoder.decode(body, "UTF-8").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("method", "checkversion");
			form.put("name", "日记");
			// Adds the sign field to the same map, so the posted form and the expected sign come
			// from one place.
			NetworkUtils.generateSignatureNew(form);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
			String answer = OkHttpUtils.getInstance()._postAsString(url, form);
			assertTrue(answer, answer.contains("method=checkversion"));
			assertTrue(answer, answer.contains("name=日记"));
			assertTrue(answer, answer.contains("sign=" + form.get("sign")));
		} finally {
			// Stopped with no delay, even when an assertion has failed.
			server.stop(0);
		}
	}
}
