/*
 * Static helpers the tests share for acting as the user, the GPS and the network: reading private
 * fields, running the main looper, tapping, filling the login dialog, feeding positions, going
 * offline and seeding the app's default preferences. Most steps end by idling the main looper so
 * the app's posted work is done before the caller asserts.
 */
package com.fenlerex.bitrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as the user, the GPS and the clock. */
final class Host
{
	static final String EMAIL = "bringas@tracker.example";
	static final String PASS = "titok";

	/** A private field of the app's code, for what its screens draw or keep. */
	static <T> T field(Object o, String name)
	{
		return ReflectionHelpers.getField(o, name);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, ten seconds at most. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 200 rounds of 50 ms give the ten seconds, each running the looper so replies from other
		// threads are handled.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		return condition.getAsBoolean();
	}

	static boolean toasted(int text) throws InterruptedException
	{
		return waitFor(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	static void tap(Activity screen, float x, float y)
	{
		// Down and up at the same point with zero times and no meta state read as a tap.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Fills in the login dialog and presses its Send. */
	static void send(AlertDialog dialog, String email, String pass)
	{
		// The dialog's view is a form whose children 1 and 3 are the edit fields for e-mail and
		// password.
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(1)).setText(email);
		((EditText) form.getChildAt(3)).setText(pass);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void fix(double lat, double lon, long time)
	{
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(time);
		// 5 m/s is the speed that the service tests expect to read back as 18 km/h.
		loc.setSpeed(5);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Advancing the looper clock half a second delivers the position and lets timed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Neither wifi nor mobile connected. */
	static void offline()
	{
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	static SharedPreferences prefs()
	{
		// The name is the package's default preferences file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.fenlerex.bitrack_preferences", Context.MODE_PRIVATE);
	}

	static void logIn()
	{
		// A saved account with id 7, so screens start logged in with no login dialog.
		prefs().edit().putString("user", EMAIL).putString("pass", PASS).putString("id", "7").commit();
	}
}
