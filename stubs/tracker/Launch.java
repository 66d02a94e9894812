/*
 * The launcher's part, played in Robolectric, the Android host here: starts the tracker stand-in,
 * creates BiTrackService and hands its binder to bindService (Robolectric binds no service by
 * itself), then brings a screen up as Android does. `mvn test -Dtest=Launch` starts MainActivity so
 * and tells what it shows.
 */
package tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenlerex.bitrack.BiTrackService;
import com.fenlerex.bitrack.MainActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
	public static ServiceController<BiTrackService> service;

	public static <T extends Activity> ActivityController<T> start(Class<T> screen) throws IOException
	{
		TrackerStub.start();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BiTrackService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BiTrackService.class), service.get().onBind(null));
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void launch() throws IOException
	{
		start(MainActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("BiTrack: MainActivity is up; tracker stand-in on 127.0.0.1:80");
		System.out.println("service bound: " + shadowOf(app).getBoundServiceConnections().size() + ", started: " + shadowOf(app).peekNextStartedService());
		System.out.println("activity asked for: " + shadowOf(app).peekNextStartedActivity());
		System.out.println("login dialog showing: " + (login != null && login.isShowing()));
	}
}
