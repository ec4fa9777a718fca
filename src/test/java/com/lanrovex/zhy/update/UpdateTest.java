/*
 * Robolectric tests for the update download path: a local HTTP server serves a fixed 200000-byte
 * package, and the tests run UpdateVersionTool.downloadApk and Downloader against it. Each test
 * polls with await, which idles the main looper so results posted to it run. It then checks one of
 * three outcomes: the install intent for the file saved under external storage and named by its
 * MD5, or the failure toast and dialog, or the bytes on disk.
 */
package com.lanrovex.zhy.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanrovex.zhy.DK.R;
import com.lanrovex.zhy.ZuiHYProject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	static final byte[] APK = new byte[200000];
	static final String APK_MD5 = "415d6e662118c229c6ad3f950c24702a";
	static {
		// A varying byte pattern, so a skipped, repeated or misplaced chunk changes the content
		// and its MD5.
		for(int i = 0; i < APK.length; i++) APK[i] = (byte) (i % 251);
	}
	HttpServer server;
	String url;
	ZuiHYProject activity;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/apk", ex -> {	//整个文件，或 Range: bytes=N- 的部分；带查询时不发 Content-Length
			String range = ex.getRequestHeaders().getFirst("Range");
			// For Range: bytes=150000- this gives from = 150000, and the reply is a 206 carrying
			// the last 50000 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			// A length of 0 makes HttpServer use chunked encoding, so adding a query to the URL
			// tests a response with no Content-Length.
			ex.sendResponseHeaders(range == null ? 200 : 206, ex.getRequestURI().getQuery() == null ? APK.length - from : 0);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(APK, from, APK.length - from);
			} catch (Exception e) {}	//客户端只读长度时会提前断开
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk";
		// Runs onCreate, which sets ZuiHYProject.instance for the install step.
		activity = Robolectric.setupActivity(ZuiHYProject.class);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	File saved(String md5)
	{
		return new File(Environment.getExternalStorageDirectory(), md5);
	}

	void await(BooleanSupplier done) throws Exception
	{
		// Polls every 20 ms for up to 10 s and idles the main looper each round, so messages
		// posted by background threads are handled.
		for(long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void assertInstalled(String md5) throws Exception
	{
		// The install intent must point at the file in external storage whose name is the given
		// MD5.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(saved(md5)), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void downloadApkShowsProgressChecksMd5AndInstalls() throws Exception
	{
		assertSame(activity, ZuiHYProject.instance);
		UpdateVersionTool.downloadApk(url, APK_MD5, 2);
		ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("下载新版本...", shadowOf(dialog).getTitle());
		assertInstalled(APK_MD5);
		assertFalse(dialog.isShowing());

		// Deleted so that the second call downloads again instead of reusing the file.
		saved(APK_MD5).delete();
		UpdateVersionTool.downloadApk(url + "?chunked", APK_MD5, 2);
		assertInstalled(APK_MD5);
	}

	@Test
	public void fileAlreadyThereIsInstalledOrDownloadedAgain() throws Exception
	{
		String md5 = "002AD00F56A07407ACAE947C2AD4F500";	//MD5 of apk-446
		Files.write(saved(md5).toPath(), "apk-446".getBytes("US-ASCII"));
		UpdateVersionTool.downloadApk(url, md5, 2);
		// An existing file whose MD5 matches is installed at once, with no progress dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertInstalled(md5);

		Files.write(saved(APK_MD5).toPath(), "apk-446".getBytes("US-ASCII"));
		UpdateVersionTool.downloadApk(url, APK_MD5, 2);
		assertInstalled(APK_MD5);	//校验通过才会安装
	}

	@Test
	public void failedDownloadIsNotInstalledAndShowsDialog() throws Exception
	{
		String wrongMd5 = "00000000000000000000000000000000";
		UpdateVersionTool.downloadApk(url, wrongMd5, 2);
		assertFailed();
		// A download that fails the check must not be left behind under the expected name.
		assertFalse(saved(wrongMd5).exists());

		// With the server down the connection itself fails, which tests the second failure path.
		server.stop(0);
		UpdateVersionTool.downloadApk(url, APK_MD5, 2);
		assertFailed();
	}

	void assertFailed() throws Exception
	{
		// Clears earlier toasts so that the wait below sees the toast from this failure.
		ShadowToast.reset();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载出错，请检查你的网络！", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败，请检查你的网络", shadowOf(dialog).getMessage());
		assertEquals("确定", activity.getString(R.string.Ensure));
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloaderResumesPartialFileAndStops() throws Exception
	{
		File local = new File(activity.getFilesDir(), "part");
		// The first 150000 bytes are already on disk, so the Downloader is expected to fetch only
		// the rest with a Range request.
		Files.write(local.toPath(), Arrays.copyOf(APK, 150000));
		List<Message> msgs = new ArrayList<>();
		// Each message is copied because the looper recycles the original after dispatch; the test
		// reads arg1 as bytes done and arg2 as the total.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> msgs.add(Message.obtain(msg)));
		new Downloader(handler, 7, url, local.getPath()).start();
		await(() -> !msgs.isEmpty() && msgs.get(msgs.size() - 1).arg1 == APK.length);
		assertEquals(APK.length, msgs.get(msgs.size() - 1).arg2);
		assertArrayEquals(APK, Files.readAllBytes(local.toPath()));

		local.delete();
		msgs.clear();
		Downloader downloader = new Downloader(handler, 7, url, local.getPath());
		downloader.start();
		// Stopping right after start must halt the transfer before the file is complete.
		downloader.stop();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(local.length() < APK.length);
		for(Message msg : msgs) assertTrue(msg.arg1 < msg.arg2);	//停止后不会下载完成
	}
}
