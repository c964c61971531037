/*
 * Robolectric tests that drive DownloadActivity through Launcher. Before each test, a temporary
 * folder is served holding a version file, a 30000-byte random map file and a zip of the sound
 * names. Each test then presses dialog buttons by label and checks the download screen's result
 * code, the obb folder's contents, and whether the game went on or shut down.
 */
package com.evvorix.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	@Rule public TemporaryFolder served = new TemporaryFolder();
	/**
	 * Filled from Random(1), so every run serves the same bytes.
	 */
	private final byte[] map = new byte[30000];
	/**
	 * Read by reflection from a fresh DownloadActivity, so the zip's entries follow whatever that
	 * field lists.
	 */
	private final String[] sounds = ReflectionHelpers.getField(new DownloadActivity(), "lstSoundDownloadName");
	private Launcher launcher;
	private File obb;

	@Before
	public void serve() throws IOException {
		new Random(1).nextBytes(map);
		Files.write(served.newFile("resource_first.ver").toPath(), "map\n3\nsound\n1\n".getBytes());
		Files.write(served.newFile("ma_003.dp").toPath(), map);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : sounds) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		Files.write(served.newFile("sound.dp").toPath(), zip.toByteArray());
		// Output goes to a null stream. The constructor also starts the local server and sets the
		// proxy properties, which end() in stop() clears again.
		launcher = new Launcher(served.getRoot(), new PrintStream(OutputStream.nullOutputStream()));
		// Created up front so tests can plant files in the folder before start().
		obb = new File(Environment.getExternalStorageDirectory(), "android/obb/com.evvorix.game");
		obb.mkdirs();
	}

	@After
	public void stop() {
		launcher.end();
	}

	private Activity download() {
		// Index 1 is the second activity started, the one the launch activity opened.
		return launcher.started().get(1);
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadsOverWifiAndReturnsToTheGame() throws IOException {
		// A file that is not served is planted first; the finished download must delete it.
		Files.write(new File(obb, "old_001.dp").toPath(), map);
		launcher.start();
		assertTrue(message().startsWith("게임을 진행하기 위해선 파일을 다운로드"));
		launcher.command("네");
		launcher.command("Wifi");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Wifi 모드로"));
		launcher.command("네");
		assertEquals(Activity.RESULT_OK, shadowOf(download()).getResultCode());
		assertArrayEquals(map, Files.readAllBytes(new File(obb, "ma_003.dp").toPath()));
		for (String sound : sounds)
			assertTrue(sound, new File(obb, sound).isFile());
		assertFalse(new File(obb, "old_001.dp").exists());
		// No .tmp partial file may remain once every download has completed.
		assertFalse(Arrays.toString(obb.list()), Arrays.toString(obb.list()).contains(".tmp"));
		assertTrue(launcher.top() instanceof LodActivity);
		assertFalse(launcher.shutDown());
		// A render line in the engine log shows the game went on to draw after the download.
		assertTrue(LodActivityTest.engine().contains("render(0, 1280, 768, false)"));
	}

	@Test
	public void resumesAPartialFileOverTheMobileNetwork() throws IOException {
		// A 12345-byte prefix of the map is left as the partial file; the final file must equal
		// the whole map and the .tmp must be gone.
		Files.write(new File(obb, "ma_003.dp.tmp").toPath(), Arrays.copyOf(map, 12345));
		launcher.start();
		launcher.command("네");
		launcher.command("통신사 네트워크");
		launcher.command("네");
		assertArrayEquals(map, Files.readAllBytes(new File(obb, "ma_003.dp").toPath()));
		assertFalse(new File(obb, "ma_003.dp.tmp").exists());
	}

	@Test
	public void aServerThatIgnoresTheRangeSendsTheFileAnew() throws IOException {
		// This server always answers 200 with the whole file and ignores Range. The resumed
		// download must therefore drop its 12345-byte prefix instead of appending the full body
		// after it.
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		whole.createContext("/dgbox/", exchange -> {
			// substring(7) strips the leading /dgbox/ from the path.
			byte[] body = Files.readAllBytes(new File(served.getRoot(), exchange.getRequestURI().getPath().substring(7)).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		whole.start();
		// Only the port changes: http.proxyHost from Launcher's setup still names the loopback
		// address, so requests now reach this server.
		System.setProperty("http.proxyPort", Integer.toString(whole.getAddress().getPort()));
		try {
			// Reuses the resume test's body so the same partial file meets a server without range
			// support.
			resumesAPartialFileOverTheMobileNetwork();
		} finally {
			whole.stop(0);
		}
	}

	@Test
	public void aBrokenSoundArchiveFailsAndIsFetchedAgain() throws IOException {
		// Random bytes in place of the zip make the sound archive unreadable.
		Files.write(new File(served.getRoot(), "sound.dp").toPath(), map);
		launcher.start();
		launcher.command("네");
		launcher.command("Wifi");
		launcher.command("네");
		assertEquals("서버 접속 또는 다운로드에 실패 하였습니다.\n종료 후 다시 시도해 주십시오", message());
		launcher.command("네");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(download()).getResultCode());
		// The broken archive must not be left in the obb folder after the failure.
		assertFalse(new File(obb, "sound.dp").exists());
	}

	@Test
	public void allFilesPresentNeedNoDialog() throws IOException {
		Files.write(new File(obb, "ma_003.dp").toPath(), map);
		Files.copy(new File(served.getRoot(), "sound.dp").toPath(), new File(obb, "sound.dp").toPath());
		for (String sound : sounds)
			Files.write(new File(obb, sound).toPath(), sound.getBytes());
		launcher.start();
		// With every file already in place, no dialog may appear and the game starts at once.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(download()).getResultCode());
		assertTrue(launcher.top() instanceof LodActivity);
	}

	@Test
	public void refusingEndsTheGame() {
		launcher.start();
		launcher.command("아니오");
		launcher.command("네");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(download()).getResultCode());
		assertTrue(launcher.shutDown());
		assertTrue(LodActivityTest.engine().contains("CleanNative()"));
	}

	/**
	 * Shared by the failure tests: it starts the game, presses 네 on the first dialog and returns
	 * the message shown next. The download screen must still be on top, since that screen reports
	 * the failure.
	 */
	private String failureAfterYes() {
		launcher.start();
		launcher.command("네");
		assertTrue(launcher.top() instanceof DownloadActivity);
		return message();
	}

	@Test
	public void noNetworkFails() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are set disconnected, replacing Launcher's connected defaults.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("네트워크에 접속 할 수 없습니다.\nWifi 환경을 확인해 주십시오", failureAfterYes());
	}

	@Test
	public void tooLittleStorageFails() {
		// registerStats(path, 100, 1, 1) means 100 blocks in total, 1 free and 1 available, far
		// below what the served files need.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		assertTrue(failureAfterYes().startsWith("내부 메모리의 용량이 부족합니다."));
	}
}
