/*
 * Drives MainActivity under Robolectric, with the service bound through Launch.start and
 * TrackerStub answering the app's posts. iMode 0 is the start screen, 1 is tracking after GO and 2
 * is the result after a ride, which the tests reach by tapping the centre, feeding two positions
 * and tapping again. The tests cover the launch prompts, login, a ride saved as GPX and uploaded,
 * an upload queued while the server is down and sent on resume, the menu, the back key and
 * preferences kept across a restart.
 */
package com.fenlerex.bitrack;

import static com.fenlerex.bitrack.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tracker.Launch;
import tracker.TrackerStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static void tapGo(MainActivity main)
	{
		// The tests tap GO at the display's centre, halfway along each side.
		tap(main, main.getWindowManager().getDefaultDisplay().getWidth() / 2, main.getWindowManager().getDefaultDisplay().getHeight() / 2);
	}

	/** GO, two fixes 1.1 km apart, the state line, then the stopping tap. */
	private static void ride(MainActivity main) throws InterruptedException
	{
		tapGo(main);
		assertEquals(1, (int) field(main, "iMode"));
		assertTrue(field(Launch.service.get(), "started"));
		long now = System.currentTimeMillis();
		fix(47.5, 19.0, now);
		fix(47.5099, 19.0, now + 200000);
		// About 1100 m shows as 01 Km 10x m, so the prefix allows a few metres either way.
		assertTrue(waitFor(() -> ((String) field(main, "distance")).startsWith("01 Km 10")));
		tapGo(main);
	}

	@Test
	public void launchBindsTheServiceAndAsksForGpsAndLogin() throws Exception
	{
		// With GPS off the launch must open the location settings.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<MainActivity> screen = Launch.start(MainActivity.class);
		MainActivity main = screen.get();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(BiTrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// showGPS clears by itself on the main looper within the wait.
		assertTrue(waitFor(() -> !(boolean) field(main, "showGPS")));
		screen.destroy();
		Timer blink = field(main, "blinkTimer");
		// A cancelled Timer throws IllegalStateException on schedule, so this proves destroy
		// cancelled the blink timer.
		assertThrows(IllegalStateException.class, () -> blink.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void loginTakesTheUidOfAKnownAccountOnly() throws Exception
	{
		ActivityController<MainActivity> screen = Launch.start(MainActivity.class);
		MainActivity main = screen.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A one-letter password leaves the dialog open.
		send(dialog, EMAIL, "t");
		assertTrue(dialog.isShowing());
		// A wrong password is refused by the server: the no_user toast shows and sID stays 0.
		send(dialog, EMAIL, "rossz");
		assertTrue(toasted(R.string.no_user));
		assertEquals("0", field(main, "sID"));

		// GO without a login stays on the start screen and opens the dialog again.
		tapGo(main);
		assertEquals(0, (int) field(main, "iMode"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		send(dialog, EMAIL, PASS);
		assertTrue(toasted(R.string.login_success));
		screen.pause();
		assertEquals("7", prefs().getString("id", ""));
	}

	@Test
	public void aRideIsTrackedSavedAndUploaded() throws Exception
	{
		logIn();
		MainActivity main = Launch.start(MainActivity.class).get();
		// a stop before the first state line goes back to the start screen and stops the service;
		// not tapGo, whose idle between the taps would let a clock tick's state line in
		float x = field(main, "bcx"), y = field(main, "bcy");
		// Two down-up pairs with no idle between them reach the screen as GO then stop before any
		// state line arrives.
		main.onDown(x, y);
		main.onUp(x, y);
		main.onDown(x, y);
		main.onUp(x, y);
		idle();
		assertEquals(0, (int) field(main, "iMode"));
		assertFalse(field(Launch.service.get(), "started"));

		ride(main);
		// Stopping the ride uploads it and moves to the result screen, mode 2.
		assertTrue(toasted(R.string.upload_success));
		assertEquals(2, (int) field(main, "iMode"));
		assertTrue(((String) field(main, "distance")).startsWith("01 Km 10"));
		Map<String, String> trip = TrackerStub.trips.get(TrackerStub.trips.size() - 1);
		// The server keeps the posted form, so km, start and end can be matched to the screen's
		// own values.
		assertEquals("1.1", trip.get("km"));
		assertEquals(field(main, "startTime"), trip.get("start"));
		assertEquals(field(main, "endTime"), trip.get("end"));
		File[] gpx = new File(Environment.getExternalStorageDirectory(), "BiTrack").listFiles();
		assertEquals(1, gpx.length);
		// Two track points, as two positions were fed.
		assertEquals(3, Files.readString(gpx[0].toPath()).split("<trkpt").length);

		RectF back = field(main, "rec");
		// rec is the back control on the result screen.
		tap(main, back.centerX(), back.centerY());
		assertEquals(0, (int) field(main, "iMode"));

		// logging in again doesn't upload the trip once more
		int trips = TrackerStub.trips.size();
		shadowOf(main).clickMenuItem(R.id.action_user);
		tapGo(main);
		send(ShadowAlertDialog.getLatestAlertDialog(), EMAIL, PASS);
		// workInBackground clears once the login request has finished.
		assertTrue(waitFor(() -> !(boolean) field(main, "workInBackground")));
		assertEquals("7", field(main, "sID"));
		assertEquals(trips, TrackerStub.trips.size());
	}

	@Test
	public void aFailedUploadIsQueuedAndSentOnResume() throws Exception
	{
		logIn();
		ActivityController<MainActivity> screen = Launch.start(MainActivity.class);
		// Stopping the server makes the ride's upload fail; it is restarted in finally so later
		// tests find it up.
		TrackerStub.stop();
		try
		{
			ride(screen.get());
			assertTrue(waitFor(() -> !(boolean) field(screen.get(), "workInBackground")));
		}
		finally
		{
			TrackerStub.start();
		}
		screen.pause();
		String queued = prefs().getString("last", "");
		// The queued trip is a tab-separated line starting with id, e-mail and start time.
		assertTrue(queued, queued.startsWith("7\t" + EMAIL + "\t" + field(screen.get(), "startTime") + "\t"));

		int trips = TrackerStub.trips.size();
		screen.resume();
		// Resuming resends the queued trip, which then reaches the server once.
		assertTrue(waitFor(() -> TrackerStub.trips.size() == trips + 1));
		assertEquals("1.1", TrackerStub.trips.get(trips).get("km"));
		assertTrue(waitFor(() -> "".equals(field(screen.get(), "sLastResult"))));
		screen.pause();
		// Once sent, the queue is written back as an empty string at pause.
		assertEquals("", prefs().getString("last", null));
	}

	@Test
	public void offlineLaunchSaysSo() throws Exception
	{
		offline();
		Launch.start(MainActivity.class);
		assertTrue(toasted(R.string.nonet));
	}

	@Test
	public void menuLogsOutOrExits() throws Exception
	{
		logIn();
		ActivityController<MainActivity> screen = Launch.start(MainActivity.class);
		tapGo(screen.get());
		shadowOf(screen.get()).clickMenuItem(R.id.action_user);
		idle();
		assertFalse(field(Launch.service.get(), "started"));
		assertEquals(0, (int) field(screen.get(), "iMode"));
		screen.pause();
		// Logging out resets the id to 0 and empties user and password.
		assertEquals("0", prefs().getString("id", ""));
		assertEquals("", prefs().getString("user", null) + prefs().getString("pass", null));

		shadowOf(screen.get()).clickMenuItem(R.id.action_exit);
		idle();
		assertTrue(shadowOf(Launch.service.get()).isStoppedBySelf());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void backClosesOrAsksWhileTracking() throws Exception
	{
		MainActivity main = Launch.start(MainActivity.class).get();
		// Back on the start screen exits and stops the service.
		main.onBackPressed();
		idle();
		assertTrue(shadowOf(Launch.service.get()).isStoppedBySelf());
		assertTrue(main.isFinishing());

		logIn();
		main = Launch.start(MainActivity.class).get();
		tapGo(main);
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_warn), shadowOf(ask).getMessage().toString());
		// Declining the warning closes the screen but leaves the service tracking.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertFalse(shadowOf(Launch.service.get()).isStoppedBySelf());
		assertTrue(field(Launch.service.get(), "started"));

		main = Launch.start(MainActivity.class).get();
		tapGo(main);
		main.onBackPressed();
		// Confirming it closes the screen and stops the service too.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(Launch.service.get()).isStoppedBySelf());
	}

	@Test
	public void preferencesSurviveARestart() throws Exception
	{
		logIn();
		ActivityController<MainActivity> screen = Launch.start(MainActivity.class);
		// A saved account means no login dialog at launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		screen.pause().stop().destroy();
		Launch.start(MainActivity.class).pause();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The account saved before the first launch is still there after a second screen pauses.
		assertEquals(EMAIL + PASS + "7", prefs().getString("user", "") + prefs().getString("pass", "") + prefs().getString("id", ""));
	}
}
