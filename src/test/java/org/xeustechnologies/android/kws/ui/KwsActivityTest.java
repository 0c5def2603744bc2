/*
 * Drives the main screen under Robolectric and checks the server it controls with real HTTP
 * requests to localhost. Robolectric only records the service start or stop that the toggle asks
 * for, so the tests create, start and destroy KwsService themselves from the recorded intent.
 * settings must run before startServer, because it picks the port that get, listing and
 * assertRefused use. The log buffer is cleared before each test and the service is destroyed after
 * it. The DynDnsStandIn process is started once, shared by the whole class and killed at the end.
 */
package org.xeustechnologies.android.kws.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.calnevel.kws.utils.Base64;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xeustechnologies.android.kws.KwsLogFactory;
import org.xeustechnologies.android.kws.KwsService;
import org.xeustechnologies.android.kws.R;

/**
 * The app, from the main screen as a user works it. The system's part, starting and
 * destroying the service that the toggle asks for, is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class KwsActivityTest {
	private static Process standIn;
	/**
	 * A StringBuffer, because the reader thread appends to it while test threads read it.
	 */
	private static final StringBuffer standInOutput = new StringBuffer();

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	private ServiceController<KwsService> service;
	private int port;

	@Before
	public void newProcessLog() {
		new KwsLogFactory().clearBuffer();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	@AfterClass
	public static void stopStandIn() {
		if (standIn != null) {
			standIn.destroy();
		}
	}

	/**
	 * Settings as the settings screen stores them, on a free port.
	 */
	private void settings(Object... keyValues) throws IOException {
		// Binding port 0 lets the system choose a free port. The socket is closed at once so the
		// server can take that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SharedPreferences.Editor e = context.getSharedPreferences("KWS", 0).edit().putString("port", "" + port);
		// Arguments come as key, value pairs. A Boolean is stored as a boolean and anything else
		// as a string, so numeric settings such as "1" are passed as text.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Boolean) {
				e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			} else {
				e.putString((String) keyValues[i], (String) keyValues[i + 1]);
			}
		}
		e.commit();
	}

	/**
	 * Opens the main screen and presses its toggle to start the server.
	 */
	private KwsActivity startServer() {
		KwsActivity activity = Robolectric.buildActivity(KwsActivity.class).setup().get();
		toggle(activity).performClick();
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(KwsService.class.getName(), intent.getComponent().getClassName());
		// The recorded intent starts the service with 1 as its start id. Keeping the controller in
		// the field lets tearDown destroy it.
		service = Robolectric.buildService(KwsService.class, intent).create().startCommand(0, 1);
		return activity;
	}

	private static ToggleButton toggle(KwsActivity activity) {
		return (ToggleButton) activity.findViewById(R.id.ControlServerBtn);
	}

	private static String log(KwsActivity activity) {
		// Idling the main looper first delivers log lines posted to it into the text box.
		shadowOf(Looper.getMainLooper()).idle();
		return ((EditText) activity.findViewById(R.id.ServerLogTxt)).getText().toString();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Checks at most 200 times, 50 ms apart, which is about ten seconds, then makes one last
		// check that fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The status of a GET on the server, once it answers.
	 */
	private int get(String path, String authorization) throws Exception {
		// The server may not be listening yet, so a refused connection is retried every 50 ms, up
		// to 101 tries, before the ConnectException is thrown. Any HTTP status, 401 included, is
		// returned as it is.
		for (int i = 0;; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			try {
				return conn.getResponseCode();
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	private String listing() throws Exception {
		get("/", null);
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		return new String(conn.getInputStream().readAllBytes());
	}

	@Test
	public void mainScreenShowsSplashAndFollowsARunningServer() throws Exception {
		KwsActivity first = Robolectric.buildActivity(KwsActivity.class).setup().get();
		// The splash toast appears while the log is empty, as it is on this first start.
		TextView splash = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(context.getString(R.string.splash_text), splash.getText().toString());
		assertFalse(toggle(first).isChecked());

		settings();
		startServer();
		get("/", null);
		ShadowToast.reset();
		notifications.cancelAll();
		KwsActivity second = Robolectric.buildActivity(KwsActivity.class).setup().get();
		assertTrue(toggle(second).isChecked());
		assertEquals(1, shadowOf(notifications).size());
		// the log isn't empty any more
		assertNull(ShadowToast.getLatestToast());

		// The screen is built as if on API level 15, and the notification it leaves must still
		// carry the title. The finally restores the level even if setup throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			Robolectric.buildActivity(KwsActivity.class).setup();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		Notification legacy = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("KWS", legacy.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void toggleStartsTheServerOnTheHomeDirectory() throws Exception {
		File home = Environment.getExternalStorageDirectory();
		Files.write(new File(home, "shared.txt").toPath(), "hi".getBytes());
		// Listing and tarball settings are on, so the page must show the file written above and a
		// ?tar link.
		settings("dir_listing", true, "dir_tarball", true);
		KwsActivity activity = startServer();

		String listing = listing();
		assertTrue(listing.contains(">shared.txt<") && listing.contains("?tar"));
		assertTrue(toggle(activity).isChecked());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.server_started), n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(log(activity).contains("Serving " + home.getCanonicalPath() + " at http://"));
		assertTrue(new File(home, "kws/logs/access.log").exists());
	}

	@Test
	public void aNewStartShutsDownTheServerItReplaces() throws Exception {
		settings();
		startServer();
		get("/", null);
		int replaced = port;
		// A second call picks a new free port. A second start command on the same service, with
		// start id 2, must bring up a server there and shut the old one down.
		settings();
		service.startCommand(0, 2);
		get("/", null);
		assertRefused(replaced);
	}

	@Test
	public void aClosedScreenTakesNoMoreLogLinesOrStates() throws Exception {
		ActivityController<KwsActivity> closed = Robolectric.buildActivity(KwsActivity.class).setup();
		// The screen is paused, stopped and destroyed before the server starts, so any log line or
		// toggle state it still took in would show below.
		closed.pause().stop().destroy();
		settings();
		startServer();
		get("/", null);
		assertEquals("", log(closed.get()));
		assertFalse(toggle(closed.get()).isChecked());
	}

	@Test
	public void authenticationSettingRefusesRequestsWithoutCredentials() throws Exception {
		// Authentication type "1" with a user and password. The same pair sent as a Basic header
		// turns the 401 into a 200.
		settings("dir_listing", true, "authenticationType", "1", "auth_username", "joe", "auth_password", "pw");
		startServer();
		assertEquals(401, get("/", null));
		assertEquals(200, get("/", "Basic " + Base64.encode("joe:pw")));
	}

	@Test
	public void toggleStopsTheServer() throws Exception {
		settings();
		KwsActivity activity = startServer();
		get("/", null);

		toggle(activity).performClick();
		// The click only records a stop request, so destroying the service is the test's job. The
		// field is cleared so tearDown doesn't destroy it a second time.
		assertEquals(KwsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		service = null;

		assertFalse(KwsService.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toggle(activity).isChecked());
		assertEquals(0, shadowOf(notifications).size());
		assertRefused(port);
	}

	private static void assertRefused(int port) throws IOException {
		try {
			// openConnection alone doesn't connect; getInputStream does. Only a refused connection
			// counts as success here.
			new URL("http://localhost:" + port + "/").openConnection().getInputStream();
			throw new AssertionError("the server still answers");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void badSettingsLogAnErrorAndStopTheService() throws Exception {
		settings("home", "/no/such/dir");
		KwsActivity activity = startServer();
		// A home path that doesn't exist is logged as an error, and the service stops itself
		// instead of serving.
		assertTrue(log(activity).contains("Error: Path [/no/such/dir] does not exist"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(KwsService.isRunning());

		settings("home", "/sdcard");
		// Holding the newly chosen port open makes the server's bind fail. The home was changed
		// away from the missing path so that the port is what fails.
		try (ServerSocket taken = new ServerSocket(port)) {
			activity = startServer();
			assertTrue(log(activity).contains("Error: Port [" + port + "] is already bound"));
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
		}
	}

	@Test
	public void clearLogsEmptiesTheLog() throws Exception {
		settings();
		KwsActivity activity = startServer();
		get("/", null);
		assertFalse(log(activity).isEmpty());

		// Menu item 0 clears both the text box and the shared log buffer that new KwsLogFactory
		// instances read.
		shadowOf(activity).clickMenuItem(0);
		assertEquals("", log(activity));
		assertEquals("", new KwsLogFactory().getBuffer().toString());
	}

	@Test
	public void aboutStoreLinksSettingsAndQuit() {
		KwsActivity activity = Robolectric.buildActivity(KwsActivity.class).setup().get();
		// Menu items by position: 3 opens the about dialog, 4 and 5 start view intents, 2 opens
		// the settings screen and 6 finishes the activity.
		shadowOf(activity).clickMenuItem(3);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(context.getString(R.string.about), shadowOf(about).getTitle().toString());

		shadowOf(activity).clickMenuItem(4);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.xeustechnologies.android.kwspro", store.getDataString());
		shadowOf(activity).clickMenuItem(5);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details?id="));
		shadowOf(activity).clickMenuItem(2);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(6);
		assertTrue(activity.isFinishing());
	}

	/**
	 * The dynamic DNS stand-in of stubs/, for the providers' names that the hosts file of the
	 * test's argLine points here.
	 */
	private static void startStandIn() throws IOException, InterruptedException {
		if (standIn == null) {
			// Runs DynDnsStandIn with the java source launcher, passing a keystore, its password,
			// the account and the one host that updateDns puts in the settings. Errors are merged
			// into standard output.
			standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/dyndns/DynDnsStandIn.java", "target/dyndns.p12", "changeit", "user", "pass", "me.example")
					.redirectErrorStream(true).start();
			// This thread keeps draining the output so the process never blocks on a full pipe. It
			// saves each line for waitUntil and the address check.
			new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
					for (String line = out.readLine(); line != null; line = out.readLine()) {
						standInOutput.append(line).append('\n');
					}
				} catch (IOException e) {
				}
			}).start();
		}
		waitUntil(() -> standInOutput.toString().contains("ready\n"));
	}

	private KwsActivity updateDns(String password) throws Exception {
		startStandIn();
		settings("dyn_dns_provider", "1", "dyn_dns_username", "user", "dyn_dns_password", password, "dyn_dns_hostname", "me.example");
		KwsActivity activity = startServer();
		get("/", null);
		// A RoboMenu is used to check that item 1 is enabled once the server runs. The click
		// itself then goes through the activity's own menu.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(1).isEnabled());
		shadowOf(activity).clickMenuItem(1);
		return activity;
	}

	@Test
	public void updateDnsSendsTheNewAddressOnce() throws Exception {
		KwsActivity activity = updateDns("pass");
		waitUntil(() -> new KwsLogFactory().getBuffer().toString().contains("Dynamic DNS updated."));
		// The process prints the host and address only on a good update. The address is the
		// loopback one the request came from.
		assertTrue(standInOutput.toString().contains("me.example 127.0.0.1\n"));

		shadowOf(activity).clickMenuItem(1);
		// The second update finds the address unchanged, gets nochg and is logged as up to date.
		waitUntil(() -> new KwsLogFactory().getBuffer().toString().contains("DNS is up-to-date."));
		assertTrue(log(activity).contains("DNS is up-to-date."));
	}

	@Test
	public void updateDnsLogsTheProvidersRefusal() throws Exception {
		// The process keeps its addresses for the whole class, but a refused login stores none, so
		// the order of the two DNS tests doesn't matter.
		updateDns("wrong");
		waitUntil(() -> new KwsLogFactory().getBuffer().toString().contains("Dynamic DNS ERROR: Invalid login credentials."));
	}
}
