/*
 * Tests BiTrackService on its own by sending it messages as a registered client and collecting the
 * semicolon-separated state lines it sends back. One test checks that positions count only while
 * tracking is on, that speeds drop to zero without new positions, that state 2 silences the lines
 * and that stopping releases the notification and location updates. The other checks that a save
 * writes the collected positions as GPX only when it can, and that tracking then restarts from
 * zero.
 */
package com.fenlerex.bitrack;

import static com.fenlerex.bitrack.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BiTrackServiceTest
{
	private final List<String[]> lines = new ArrayList<String[]>();
	/**
	 * Replies are handled on the main looper, so lines fill only while a test runs idle or
	 * waitFor.
	 */
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			lines.add(msg.getData().getString("state").split(";"));
		}
	});
	private ServiceController<BiTrackService> service;

	/** What a client sends: 1 registers it, 3 with arg1 sets the tracking state. */
	private void send(int what, int arg1) throws RemoteException
	{
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = client;
		new Messenger(service.get().onBind(null)).send(msg);
		idle();
	}

	private String[] last()
	{
		return lines.get(lines.size() - 1);
	}

	@Before
	public void startAndRegister() throws RemoteException
	{
		service = Robolectric.buildService(BiTrackService.class).create();
		// Registering gives the service this client's messenger for its state lines.
		send(BiTrackService.MSG_REGISTER_CLIENT, 0);
	}

	@Test
	public void tracksOnlyWhileStartedAndZeroesStaleSpeeds() throws Exception
	{
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notes).size());
		long now = System.currentTimeMillis();
		// This position arrives before tracking starts, so it must not add to the distance.
		fix(47.4, 19.0, now);
		send(BiTrackService.MSG_SET_INT_VALUE, 1);
		fix(47.5, 19.0, now);
		// 0.0099 degrees of latitude is about 1100 m, covered in 200 s: 5.5 m/s, or 19.8 km/h in
		// field 4, while field 2 holds the reported 5 m/s as 18 km/h.
		fix(47.5099, 19.0, now + 200000);
		assertTrue(waitFor(() -> !lines.isEmpty() && Float.parseFloat(last()[1]) > 0));
		assertEquals(1100, Float.parseFloat(last()[1]), 5);
		assertEquals(18, Float.parseFloat(last()[2]), 0.01);
		assertEquals(19.8, Float.parseFloat(last()[4]), 0.1);
		// With no further position the speeds fall back to zero on a later line.
		assertTrue(waitFor(() -> Float.parseFloat(last()[2]) == 0));
		assertEquals(0, Float.parseFloat(last()[4]) + Float.parseFloat(last()[5]), 0);
		assertTrue(lines.size() >= 4);
		for (int i = 0; i < lines.size(); i++)
			assertEquals(i + 1, Integer.parseInt(lines.get(i)[0]));

		send(BiTrackService.MSG_SET_INT_VALUE, 2);
		int count = lines.size();
		// After state 2 no line may come even across more than a second of waiting.
		Thread.sleep(1500);
		idle();
		assertEquals(count, lines.size());

		send(BiTrackService.MSG_SET_INT_VALUE, 1000);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(0, shadowOf(notes).size());
		// Destroying removes the notification shown since creation and every location listener.
		assertTrue(shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void savesTheFixesAsGpxThenStartsAnew() throws Exception
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "BiTrack");
		send(BiTrackService.MSG_SET_INT_VALUE, 1);
		send(BiTrackService.MSG_SET_INT_VALUE, 3);
		assertFalse(dir.exists());

		// a save that can't be written keeps the fixes for the next one
		assertTrue(dir.createNewFile());
		long afternoon = Instant.parse("2026-06-12T13:45:30Z").toEpochMilli();
		fix(47.5, 19.0, afternoon);
		fix(47.5099, 19.0, afternoon + 200000);
		send(BiTrackService.MSG_SET_INT_VALUE, 3);
		assertTrue(dir.isFile());
		assertTrue(dir.delete());
		send(BiTrackService.MSG_SET_INT_VALUE, 3);
		File[] gpx = dir.listFiles();
		assertEquals(1, gpx.length);
		String text = Files.readString(gpx[0].toPath());
		// Elevation is 0.0 as the positions carry no altitude, and the time is written in UTC.
		assertTrue(text, text.contains("<trkpt lat=\"47.5\" lon=\"19.0\"><ele>0.0</ele><time>2026-06-12T13:45:30Z</time>"));
		// Splitting on the tag gives one part more than there are tags, so 3 means two track
		// points.
		assertEquals(3, text.split("<trkpt").length);

		lines.clear();
		assertTrue(waitFor(() -> !lines.isEmpty()));
		// The line counter and the distance restart after a save.
		assertEquals("1", last()[0]);
		assertEquals(0, Float.parseFloat(last()[1]), 0);
	}
}
