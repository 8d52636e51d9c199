/*
 * Drives AirPlayController and AirPlayCommands against an AppleTv on the loopback address that is
 * started once for the class and never advertised. Each test therefore adds and selects a device
 * itself, then checks what the server recorded (URL, position, rate or photo) or what the
 * controller reports back. The server's public fields carry over between tests, so each test sets
 * the values it later reads. The last test adds two servers that require a password.
 */
package com.calbeza.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calbeza.dlnasdk.MediaItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.fourthline.cling.support.model.PositionInfo;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppleTv;

@RunWith(RobolectricTestRunner.class)
public class AirPlayPlaybackTest {

	private static final String VIDEO = "http://media.invalid/harbour.mp4";
	private static AppleTv appleTv;

	@BeforeClass
	public static void startAppleTv() throws Exception {
		// Silent, so there is no JmDNS record and the device list holds only what select adds.
		appleTv = new AppleTv("127.0.0.1", "Den", null, true);
		appleTv.start();
	}

	@After
	public void forgetPassword() {
		// The password is static on AirPlayController, so without this reset one test's value
		// would reach the next.
		AirPlayController.appleTVPassword = null;
	}

	private static void select(String address) throws Exception {
		// The name carries the address, so the three servers' devices differ by name; the port is
		// AppleTv's fixed one.
		AirPlayDevice device = new AirPlayDevice("Den " + address, InetAddress.getByName(address), AppleTv.PORT);
		AirPlayController.addDevice(device, false);
		assertTrue(AirPlayController.setSelectedDevice(device.getId()));
	}

	private static PositionInfo playState() {
		AtomicReference<PositionInfo> delivered = new AtomicReference<>();
		Handler handler = new Handler(Looper.getMainLooper(), message -> {
			// Only messages whose what is 14 are stored; any other message on this handler is
			// ignored.
			if (message.what == 14) {
				delivered.set((PositionInfo) message.obj);
			}
			return true;
		});
		AirPlayController.getPlayState(handler);
		// Idling runs the messages queued on the main looper, so the callback has run before the
		// value is read.
		shadowOf(Looper.getMainLooper()).idle();
		return delivered.get();
	}

	@Test
	public void playsAndReportsThePosition() throws Exception {
		select("127.0.0.1");
		AirPlayController.play(new MediaItem(VIDEO, MediaItem.MediaType.VIDEO));
		assertEquals(VIDEO, appleTv.location);
		appleTv.position = 14.47;
		PositionInfo position = playState();
		// With the server's duration of 120 s and a position of 14.47, the test expects the texts
		// 00:02:00 and 00:00:14, with the fraction dropped.
		assertEquals("00:02:00", position.getTrackDuration());
		assertEquals("00:00:14", position.getRelTime());
	}

	@Test
	public void seeks() throws Exception {
		select("127.0.0.1");
		AirPlayController.seek(30);
		assertEquals(30, appleTv.position, 0);
		assertEquals("00:00:30", playState().getRelTime());
	}

	@Test
	public void pausesAndResumes() throws Exception {
		select("127.0.0.1");
		AirPlayController.pause(true, null);
		assertEquals(0, appleTv.rate, 0);
		assertTrue(AirPlayController.isPaused());
		AirPlayController.pause(false, null);
		assertEquals(1, appleTv.rate, 0);
		assertEquals(AirPlayController.AirPlayState.PLAYING, AirPlayController.getAirPlayState());
	}

	@Test
	public void stops() throws Exception {
		select("127.0.0.1");
		AirPlayController.play(new MediaItem(VIDEO, MediaItem.MediaType.VIDEO));
		AirPlayController.stopPlayback();
		assertNull(appleTv.location);
	}

	@Test
	public void showsARemoteAndALocalPhoto() throws Exception {
		select("127.0.0.1");
		byte[] image = new byte[200000];
		new java.util.Random(7).nextBytes(image);
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/beach.jpg", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		images.start();
		try {
			AirPlayController.play(new MediaItem("http://127.0.0.1:" + images.getAddress().getPort() + "/beach.jpg", MediaItem.MediaType.IMAGE));
			assertArrayEquals(image, appleTv.photo);
		} finally {
			images.stop(0);
		}

		// The temp file's name has a space, which URLEncoder writes as +, so the URL carries an
		// encoded path that must name the file again for the server to receive its bytes.
		File file = File.createTempFile("local photo", ".jpg");
		byte[] local = "a local photo".getBytes("UTF-8");
		Files.write(file.toPath(), local);
		AirDeviceResponse response = AirPlayCommands.playPhotoCommand("http://127.0.0.1:4242/" + URLEncoder.encode(file.getPath(), "UTF-8"), true);
		assertEquals(200, response.getResponseCode());
		assertArrayEquals(local, appleTv.photo);
		file.delete();
	}

	@Test
	public void readsPlaybackInfo() throws Exception {
		select("127.0.0.1");
		appleTv.position = 42;
		appleTv.rate = 1;
		Map<String, String> info = AirPlayCommands.playbackInfoCommand().getContentParameterMap();
		// The server writes doubles in Java's default text form, so 120 and 42 come back as
		// "120.0" and "42.0".
		assertEquals("120.0", info.get("duration"));
		assertEquals("42.0", info.get("position"));
		assertEquals("1.0", info.get("rate"));

		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// getCurrentStat runs on its own thread and is given 5 s, so a call that blocks fails
			// the test with a TimeoutException instead of hanging it.
			Map<String, String> current = executor.submit(AirPlayCommands::getCurrentStat).get(5, TimeUnit.SECONDS).getContentParameterMap();
			assertEquals("42.0", current.get("position"));
		} finally {
			executor.shutdownNow();
			AirPlayCommands.closeSocket();
		}
	}

	@Test
	public void playWithNoDeviceSelectedReturns() throws Exception {
		// Earlier tests leave a URL in location, so it is cleared here; the test expects a failed
		// selection to leave no device to play on.
		appleTv.location = null;
		assertFalse(AirPlayController.setSelectedDevice("no such device"));
		AirPlayController.play(new MediaItem(VIDEO, MediaItem.MediaType.VIDEO));
		assertNull(appleTv.location);
	}

	/** The right password first, then a wrong one: the retries count across calls. */
	@Test
	public void answersThePasswordChallenge() throws Exception {
		AppleTv study = new AppleTv("127.0.0.2", "Study", "sesame", true);
		AppleTv attic = new AppleTv("127.0.0.3", "Attic", "sesame", true);
		study.start();
		attic.start();
		try {
			AirPlayController.appleTVPassword = "sesame";
			select("127.0.0.2");
			AirPlayController.pause(true, null);
			assertEquals(0, study.rate, 0);
			assertTrue(AirPlayController.isPaused());

			select("127.0.0.3");
			AirPlayController.play(new MediaItem(VIDEO, MediaItem.MediaType.VIDEO));
			assertNull(attic.location);
			AirPlayController.play(new MediaItem(VIDEO, MediaItem.MediaType.VIDEO));
			assertEquals(VIDEO, attic.location);

			AirPlayController.appleTVPassword = "wrong";
			select("127.0.0.2");
			// With the wrong password, neither the resume nor the play is expected to arrive: rate
			// stays 0 from the pause, location stays null and isPaused still says true.
			AirPlayController.pause(false, null);
			AirPlayController.play(new MediaItem(VIDEO, MediaItem.MediaType.VIDEO));
			assertEquals(0, study.rate, 0);
			assertNull(study.location);
			assertTrue(AirPlayController.isPaused());
		} finally {
			study.stop();
			attic.stop();
		}
	}
}
