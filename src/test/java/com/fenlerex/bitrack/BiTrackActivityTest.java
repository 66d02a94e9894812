/*
 * Drives BiTrackActivity under Robolectric through Launch.start, which binds the service before
 * the screen comes up. The tests check the zeroed display, that the start and stop buttons flip
 * the service's started flag, that a state line sent to the screen's messenger is formatted into
 * its fields, and that the menu logs out or exits. Sending is checked offline, where it resets the
 * display and opens the wireless settings, and online, where it logs in from saved preferences or
 * through the login dialog.
 */
package com.fenlerex.bitrack;

import static com.fenlerex.bitrack.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tracker.Launch;

@RunWith(RobolectricTestRunner.class)
public class BiTrackActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static String shown(BiTrackActivity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean started()
	{
		// Reads the private flag of the service instance built by the latest Launch.start.
		return field(Launch.service.get(), "started");
	}

	private static void click(BiTrackActivity screen, int id)
	{
		screen.findViewById(id).performClick();
		// Runs the main looper so the click's queued work and any messages to or from the service
		// are done before the asserts.
		idle();
	}

	/** A state line as the service sends it. */
	private static void showLine(BiTrackActivity screen) throws Exception
	{
		Bundle state = new Bundle();
		// The test reads the fields as seconds, metres, speed and average speed: 3660 s shows as
		// 01:01:00, 12345.6 m as 12 Km 345 m, and 18.26 rounds to 18.3.
		state.putString("state", "3660;12345.6;25.5;18.26;0;0;26-12-12 10:00:00");
		Message msg = Message.obtain(null, BiTrackService.MSG_SET_STRING_VALUE);
		msg.setData(state);
		((Messenger) field(screen, "mMessenger")).send(msg);
		idle();
		assertEquals("01:01:00", shown(screen, R.id.time_val));
	}

	/** Send, once the screen has found the network. */
	private static void sendOnline(ActivityController<BiTrackActivity> screen) throws Exception
	{
		assertTrue(waitFor(() -> (boolean) field(screen.get(), "bIPOk")));
		click(screen.get(), R.id.button_send);
	}

	@Test
	public void launchBindsTheLayout() throws Exception
	{
		BiTrackActivity screen = Launch.start(BiTrackActivity.class).get();
		assertEquals("00:00:00", shown(screen, R.id.time_val));
		assertEquals("00 Km 0 m", shown(screen, R.id.track_val));
		assertEquals("00.0 Km/h", shown(screen, R.id.speed_val));
		assertEquals("00.0 Km/h", shown(screen, R.id.avgspeed_val));
		assertEquals(app.getString(R.string.send_track), shown(screen, R.id.button_send));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void buttonsDriveTheServiceAndStateLinesShow() throws Exception
	{
		logIn();
		ActivityController<BiTrackActivity> controller = Launch.start(BiTrackActivity.class);
		BiTrackActivity screen = controller.get();
		click(screen, R.id.button_start);
		assertTrue(started());

		showLine(screen);
		assertEquals("12 Km 345 m", shown(screen, R.id.track_val));
		assertEquals("25.5 Km/h", shown(screen, R.id.speed_val));
		assertEquals("18.3 Km/h", shown(screen, R.id.avgspeed_val));

		click(screen, R.id.button_stop);
		assertFalse(started());

		shadowOf(screen).clickMenuItem(R.id.action_user);
		controller.pause();
		// getString defaults to null here, so an empty concatenation proves both keys were kept as
		// empty strings rather than removed, which would give nullnull.
		assertEquals("", prefs().getString("user", null) + prefs().getString("pass", null));
		shadowOf(screen).clickMenuItem(R.id.action_exit);
		idle();
		assertTrue(shadowOf(Launch.service.get()).isStoppedBySelf());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sendOfflineOpensTheWirelessSettings() throws Exception
	{
		offline();
		BiTrackActivity screen = Launch.start(BiTrackActivity.class).get();
		showLine(screen);
		click(screen, R.id.button_send);
		// The display must be zeroed even though a state line was shown before the send.
		assertEquals("00:00:00", shown(screen, R.id.time_val));
		assertEquals("00 Km 0 m", shown(screen, R.id.track_val));
		assertEquals("00.0 Km/h", shown(screen, R.id.speed_val));
		assertEquals("00.0 Km/h", shown(screen, R.id.avgspeed_val));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void sendLogsInWithTheSavedOrTheTypedAccount() throws Exception
	{
		logIn();
		// A blank saved id with a saved account makes the send log in again, so sID can reach 7
		// only from the server's answer.
		prefs().edit().putString("id", "").commit();
		ActivityController<BiTrackActivity> screen = Launch.start(BiTrackActivity.class);
		sendOnline(screen);
		assertTrue(waitFor(() -> "7".equals(field(screen.get(), "sID"))));
		// Pausing is what writes the id to the preferences.
		screen.pause();
		assertEquals("7", prefs().getString("id", ""));

		// With no saved account the send opens the login dialog instead.
		prefs().edit().clear().commit();
		ActivityController<BiTrackActivity> typed = Launch.start(BiTrackActivity.class);
		sendOnline(typed);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		send(dialog, EMAIL, PASS);
		assertTrue(waitFor(() -> "7".equals(field(typed.get(), "sID"))));
	}
}
