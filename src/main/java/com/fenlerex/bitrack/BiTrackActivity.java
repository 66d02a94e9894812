/*
 * Shows a ride's elapsed time, distance, speed and average speed, and lets the user start, stop
 * and send it through BiTrackService, with login to a web API. The three buttons send integer
 * codes to the service over a Messenger; the service replies with state strings that
 * IncomingHandler parses into the four text views. Credentials live in three string fields that
 * are loaded in onResume and saved in onPause. The Send button checks a connectivity flag set by a
 * background task, then either logs in directly or opens a login dialog first. Login hashes the
 * password with MD5 and posts it from an AsyncTask, storing the returned user id.
 */
package com.fenlerex.bitrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BiTrackActivity extends Activity {

	/**
	 * Log tag shared by every Log call in this class.
	 */
	private static final String TAG = BiTrackActivity.class.getSimpleName();
	private TextView timeText, distText, speedText, avgSpeedText;
	/**
	 * Kept as a field so the Enter-key listeners on both login fields can dismiss the dialog that
	 * showMessageDialog built.
	 */
	private AlertDialog alertOnTap;
	private TextView emailLabel, passLabel;
	private EditText emailEdit, passEdit;
	private Context context;
	/**
	 * Set to true in checkLocationService when GPS was off and the location settings screen was
	 * opened.
	 */
	private boolean turnGPSOff = false;
	/** Messenger that receives messages from the service. */
	private Messenger mMessenger = new Messenger(new IncomingHandler());
	/** Messenger for communicating with service. */
	private Messenger mService = null;
	/**
	 * sEmail, sPass and sID are read from shared preferences in onResume and written back in
	 * onPause and login, so they carry over between runs; an empty sEmail or sPass makes the Send
	 * button show the login dialog.
	 */
	private String sEmail = "";
	private String sPass = "";
	private String sID = "";
	/**
	 * Written by IpTask on a background thread and read by the Send button on the UI thread; it
	 * stays false until that task has finished.
	 */
	private boolean bIPOk = false;
	/**
	 * True only between a successful bindService call and doUnbindService; guards every send so
	 * nothing goes out after unbinding.
	 */
	private boolean mIsBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the three buttons to service codes, makes sure GPS is on, binds to the service and
		// starts the connectivity check.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bi_track);

		timeText = findViewById(R.id.time_val);
		distText = findViewById(R.id.track_val);
		speedText = findViewById(R.id.speed_val);
		avgSpeedText = findViewById(R.id.avgspeed_val);

		Button startButton = findViewById(R.id.button_start);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Service code 1; sendMessageToService drops it silently if the service is not yet
				// connected.
				sendMessageToService(1);

			}
		});

		Button stopButton = findViewById(R.id.button_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendMessageToService(2);

			}
		});

		Button sendButton = findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendMessageToService(3);
				// The displays are reset to zero locally right after code 3 is sent, without
				// waiting for the service's next state update.
				showTime("0");
				showDist("0");
				showSpeed("0");
				showAvgSpeed("0");
				// No network found by IpTask means the wireless settings screen opens instead of
				// any login attempt.
				if (!bIPOk) {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} else {
					// Stored credentials log in directly; if either one is empty, the dialog
					// collects them and logs in from its own buttons.
					if (!sEmail.equals("") && !sPass.equals("")) {
						login();
					} else {
						String sMess = getResources().getString(
								R.string.logintitle);
						showMessageDialog(context, sMess);
					}
				}

			}
		});
		// context is assigned before IpTask starts because that task's background method reads it;
		// the button listeners read it only later, on click.
		checkLocationService();
		doBindService();
		context = this;
		new IpTask().execute(sEmail);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bi_track, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items this class handles return true; any other item's result comes from the
		// superclass.
		boolean bRet = true;
		switch (item.getItemId()) {
		case R.id.action_user:
			// Only the in-memory copies are cleared; the next onPause saves the empty values, so
			// the following Send asks for credentials again.
			sEmail = "";
			sPass = "";
			break;
		case R.id.action_exit:
			// Service code 1000 is sent before finish(); onDestroy then unbinds.
			sendMessageToService(1000);
			finish();
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unbinding may throw if the binding is already gone, so failures are logged rather
			// than allowed to break teardown.
			doUnbindService();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to unbind from the service", t);
		}
	}

	@Override
	public synchronized void onResume() {
		// Loading here, and saving in onPause, keeps the credential fields in step with storage
		// each time the activity comes to the foreground.
		loadPreferences();
		super.onResume();
	}

	@Override
	public synchronized void onPause() {
		savePreferences();
		super.onPause();
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Wraps the binder in a Messenger and registers mMessenger as replyTo, which gives the
		// service a way to send state updates back to IncomingHandler.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
			mService = new Messenger(service);

			try {
				// Register this client with the service
				Message msg = Message.obtain(null, BiTrackService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
				Log.i(TAG, "" + e);
			}
		}

		// Clearing mService makes sendMessageToService and doUnbindService skip sending until the
		// service connects again.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;

		}
	};

	/**
	 * Handler of incoming messages from service.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created while the activity is constructed, so it runs on the main
			// looper and may update the views directly.
			switch (msg.what) {

			case BiTrackService.MSG_SET_INT_VALUE:
				break;

			case BiTrackService.MSG_SET_STRING_VALUE:
				// State string: time;distance;speed;average speed
				String sState = msg.getData().getString("state");
				if (sState != null) {
					// Expects at least four fields; for example "3725;1234.5;7.46;6.2" shows
					// 01:02:05, 01 Km 234 m, 07.5 Km/h and 06.2 Km/h. Fewer fields make the array
					// index throw.
					String[] sList = sState.split(";");
					showTime(sList[0]);
					showDist(sList[1]);
					showSpeed(sList[2]);
					showAvgSpeed(sList[3]);
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service when binding. startService also marks it as started, so
	 * it keeps running after this activity unbinds.
	 */
	void doBindService() {
		if (bindService(new Intent(this, BiTrackService.class), mConnection,
				Context.BIND_AUTO_CREATE)) {
			mIsBound = true;
			startService(new Intent(this, BiTrackService.class));
		}
	}

	void doUnbindService() {
		// Because of the mIsBound check, a second call does nothing.
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, BiTrackService.MSG_UNREGISTER_CLIENT);
					// replyTo identifies which registered client the service should drop.
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
					Log.i(TAG, "" + e);
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Returns 32 lowercase hex characters, or an empty string if the digest cannot be produced.
	 */
	private String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() encodes with the platform default charset, so non-ASCII passwords hash
			// according to that charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0–255, so byte -1 becomes "ff" and
				// byte 10 becomes "0a"; without it, negative bytes would format with a sign.
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			}
			return hexString.toString();

		} catch (Exception ex) {
			Log.i(TAG, "" + ex);
		}
		return "";
	}

	/**
	 * The code travels as arg1 of MSG_SET_INT_VALUE. Nothing is sent while unbound or before
	 * onServiceConnected, and send failures are ignored.
	 */
	private void sendMessageToService(int iMess) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, BiTrackService.MSG_SET_INT_VALUE, iMess, 0);
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}

	private void checkLocationService() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// A disabled GPS provider opens the location settings screen; any exception from the
			// check is swallowed.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				turnGPSOff = true;
			}
		} catch (Exception ex) {
		}
		try {
			lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		} catch (Exception ex) {
		}
	}

	public void turnGPSOn() {
		Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
		intent.putExtra("enabled", true);
		sendBroadcast(intent);

		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// Reads the comma-separated list of allowed providers and sends the settings-widget
		// broadcast only when "gps" is absent.
		if (!provider.contains("gps")) { // if gps is disabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}
	}

	// automatic turn off the gps
	public void turnGPSOff() {
		// Mirror of turnGPSOn: the same broadcast is sent, but only when "gps" is in the
		// allowed-providers list.
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (provider.contains("gps")) { // if gps is enabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}
	}

	public PointF WebMercatorLocation(Location l) {
		// first convert to Mercator
		double halfCircumference = 6378130 * Math.PI;
		double coordPerDegree = 2.0 * halfCircumference / 360;
		double mercX = coordPerDegree * l.getLongitude();
		double latitudeInRadians = l.getLatitude() * Math.PI / 180;
		// Standard Mercator y = R·ln(tan(π/4 + φ/2)); it grows without bound as latitude
		// approaches ±90°.
		double mercY = 6378130
				* Math.log(Math.tan(Math.PI / 4 + latitudeInRadians / 2));
		return new PointF((float) mercX, (float) mercY);
	}

	private void showTime(String time) {
		// Takes whole seconds as text and throws NumberFormatException on anything else. For
		// example, 3725 gives hr 1, leaving 125, then mi 2 and se 5, which shows as "01:02:05".
		long ti = Long.parseLong(time);
		long hr = 0;
		if (ti >= 60 * 60) {
			hr = ti / 3600;
			ti -= hr * 3600;
		}
		long mi = 0;
		if (ti >= 60) {
			mi = ti / 60;
			ti -= mi * 60;
		}
		long se = ti;

		// The "00" pattern sets a minimum of two digits, so 100 or more hours show as three
		// digits.
		String tm = new DecimalFormat("00").format(hr) + ":"
				+ new DecimalFormat("00").format(mi) + ":"
				+ new DecimalFormat("00").format(se);

		timeText.setText(tm);

	}

	private void showDist(String dist) {
		// Splits metres into whole km plus remaining whole metres. For example, 1234.5 gives km 1
		// with 234.5 left, shown as "01 Km 234 m"; the fraction of a metre is truncated.
		float fl = Float.parseFloat(dist);
		long km = 0;
		if (fl >= 1000) {
			km = (long) (fl / 1000);
			fl -= km * 1000;
		}
		long m = (long) fl;
		String ds = new DecimalFormat("00").format(km) + " Km " + m + " m";

		distText.setText(ds);
	}

	private void showSpeed(String speed) {
		float fl = Float.parseFloat(speed);
		// Speeds are shown with one decimal, so 7.46 becomes "07.5". The decimal separator follows
		// the default locale.
		String sp = new DecimalFormat("00.0").format(fl) + " Km/h";
		speedText.setText(sp);
	}

	private void showAvgSpeed(String speed) {
		float fl = Float.parseFloat(speed);
		String sp = new DecimalFormat("00.0").format(fl) + " Km/h";
		avgSpeedText.setText(sp);
	}

	/**
	 * Builds the login dialog in code. Both Send and Enter copy the fields into sEmail and sPass
	 * and call login only when both are longer than one character. Cancel just closes the dialog.
	 */
	private void showMessageDialog(final Context context, String sMessage) {
		if (context != null) {
			String sSend = context.getResources().getString(R.string.send);
			String sCancel = context.getResources().getString(R.string.cancel);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(sMessage);
			builder.setCancelable(true);
			builder.setPositiveButton(sSend,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							sEmail = emailEdit.getText().toString();
							sPass = passEdit.getText().toString();
							if (sEmail.length() > 1 && sPass.length() > 1) {
								login();
							}
						}
					});
			builder.setNegativeButton(sCancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// Both fields are created anew on each call, which replaces the field references that
			// the listeners read.
			emailEdit = new EditText(context);
			int maxLength = 128;
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			emailEdit.setFilters(FilterArray);
			// Tapping a field clears its current text.
			emailEdit.setOnClickListener(new EditText.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					emailEdit.setText("");
				}

			});
			emailEdit.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							InputMethodManager in = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(
									emailEdit.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							// The Enter/DPAD_CENTER handler hides the keyboard and dismisses the
							// dialog, then applies the same length check as the Send button. It
							// consumes only ACTION_DOWN of those keys and passes every other key
							// on.
							alertOnTap.dismiss();
							sEmail = emailEdit.getText().toString();
							sPass = passEdit.getText().toString();
							if (sEmail.length() > 1 && sPass.length() > 1) {
								login();
							}
							return true;
						}
					}
					return false;
				}
			});
			// The fields are prefilled with the current credentials, which are usually empty when
			// this dialog is shown.
			emailEdit.setText(sEmail);
			passEdit = new EditText(context);
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			passEdit.setFilters(FilterArray);
			// The password variation masks the typed characters.
			passEdit
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passEdit.setOnClickListener(new EditText.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					passEdit.setText("");
				}

			});
			passEdit.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							InputMethodManager in = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(
									passEdit.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							alertOnTap.dismiss();
							sEmail = emailEdit.getText().toString();
							sPass = passEdit.getText().toString();
							if (sEmail.length() > 1 && sPass.length() > 1) {
								login();
							}
							return true;
						}
					}
					return false;
				}
			});
			passEdit.setText(sPass);
			String sLabel = getResources().getString(R.string.loginname);
			emailLabel = new TextView(context);
			emailLabel.setText(sLabel);
			sLabel = getResources().getString(R.string.loginpass);
			passLabel = new TextView(context);
			passLabel.setText(sLabel);
			LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(emailLabel);
			ll.addView(emailEdit);
			ll.addView(passLabel);
			ll.addView(passEdit);
			builder.setView(ll);
			// alertOnTap is assigned before show() so the key listeners can dismiss this exact
			// dialog.
			alertOnTap = builder.create();
			alertOnTap.show();
		}
	}

	private class IpTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... sParams) {
			// Runs off the UI thread; the result is stored in bIPOk, and the returned Long carries
			// nothing.
			bIPOk = isConnected(context);
			return 0l;
		}
	}

	private class sendTask extends AsyncTask<String, Integer, Long> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The progress dialog is created on the UI thread before the background request
			// starts, and onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(BiTrackActivity.this,
					"Kérem várjon!", "Kapcsolódás!", true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
		}

		@Override
		protected Long doInBackground(String... sParams) {
			// The first parameter picks the request. "login" posts the MD5 of sPass and stores the
			// returned uid in sID; an empty uid means the login failed.
			if (sParams[0].equals("login")) {
				String md5 = md5(sPass);
				sID = postLogin(sEmail, md5);
			}
			// The "km" branch posts empty start, end and km values, and sID is set to whatever
			// postKM returns.
			if (sParams[0].equals("km")) {
				String md5 = md5(sPass);
				String start = "";
				String end = "";
				String km = "";
				sID = postKM(sID, sEmail, md5, start, end, km);
			}
			return 0l;
		}
	}

	private void login() {
		// Saving first makes the credentials just typed persist even if the activity pauses before
		// the request ends.
		savePreferences();
		new sendTask().execute("login");
	}

	/**
	 * Returns true if either the Wi-Fi or the mobile network is connected or connecting; if
	 * getNetworkInfo throws, whatever was found before the failure is returned.
	 */
	private boolean isConnected(Context context) {
		ConnectivityManager connectivityManager;
		boolean connected = false;
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			try {
				NetworkInfo networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting())
					connected = true;
				networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting())
					connected = true;
			} catch (Exception ex) {
				Log.i(TAG, "getNetworkInfo");
			}
		}
		return connected;
	}

	private String postLogin(String email, String pwd) {

		String uid = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://tracker-service.example/mobil/rest/api.php");

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("rquest", "login"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pwd", pwd));
			// Sends form-encoded fields rquest=login, email and pwd, where pwd is the hex hash.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			StatusLine state = response.getStatusLine();

			// The response body must be a JSON object with a "uid" string; a network error,
			// non-JSON text or a missing key all end in the catch and return "".
			uid = new JSONObject(EntityUtils.toString(response.getEntity())).getString("uid");

			Log.i(TAG, state + " " + uid);

		} catch (Exception ex) {
			Log.i(TAG, "" + ex);
		}

		return uid;
	}

	private String postKM(String uid, String email, String pwd, String start,
			String end, String km) {
		// The method's result is the uid passed in; the uid and name read from the response
		// parameters are only logged.
		String sRet = uid;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://tracker-service.example/mobil/rest/api.php");

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("rquest", "sendkm"));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pwd", pwd));
			nameValuePairs.add(new BasicNameValuePair("start", start));
			nameValuePairs.add(new BasicNameValuePair("end", end));
			nameValuePairs.add(new BasicNameValuePair("km", km));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			StatusLine state = response.getStatusLine();
			HttpParams resParams = response.getParams();

			uid = (String) resParams.getParameter("uid");
			String name = (String) resParams.getParameter("name");

			Log.i(TAG, state + " " + uid + " " + name);

		} catch (Exception ex) {
			Log.i(TAG, "" + ex);
		}

		return sRet;
	}

	/**
	 * Posts sPost as UTF-8 bytes, then, if fName is given, the file's bytes and sFooter, and
	 * returns the response lines joined without separators.
	 */
	private String sendRequest(String surl, String sPost, String fName,
			String sFooter) {
		StringBuffer answer = new StringBuffer();
		DataOutputStream wr;
		try {
			URL url = new URL(surl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestProperty("Cookie", "userid=XXXX; password=XXXX");

			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Linux; U; Android 4.1.2; hu-hu; GT-N7100 Build/JZO54K) "
							+ "AppleWebKit/534.30 (KHTML, like Kecko) Version/4.0 Mobile Safari/534.30");
			conn.connect();

			wr = new DataOutputStream(conn.getOutputStream());
			wr.write(sPost.getBytes("UTF-8"));
			if (fName != null) {
				try {
					BufferedInputStream fileInputStream;
					fileInputStream = new BufferedInputStream(
							new FileInputStream(fName));
					// Copies as many bytes as available() reports, one at a time; if the file
					// cannot be read, its error is swallowed and the request goes ahead without
					// the file.
					int totalBytes = fileInputStream.available();
					for (int j = 0; j < totalBytes; j++)
						wr.write(fileInputStream.read());
					fileInputStream.close();

					Log.i(TAG, sFooter);
					wr.writeBytes(sFooter);

				} catch (Exception e) {
				}
			}
			wr.flush();
			wr.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			// readLine strips line endings, so a multi-line response comes back as a single joined
			// line.
			while ((line = reader.readLine()) != null) {
				answer.append(line);
			}
			reader.close();
			Log.i(TAG, answer.toString());
			return answer.toString();
		} catch (Exception ex) {
			Log.e(TAG, "sendRequest", ex);
		}
		// After an exception this returns whatever response text was gathered before it, which is
		// often an empty string.
		return answer.toString();
	}

	private void loadPreferences() {
		// Reads from a private preferences file; missing keys default to empty strings, which the
		// Send button treats as "not logged in".
		SharedPreferences settings = getSharedPreferences(
				"com.fenlerex.bitrack_preferences", Context.MODE_PRIVATE);
		sEmail = settings.getString("user", "");
		sPass = settings.getString("pass", "");
		sID = settings.getString("id", "");
	}

	private void savePreferences() {
		SharedPreferences settings = getSharedPreferences(
				"com.fenlerex.bitrack_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user", sEmail);
		editor.putString("pass", sPass);
		// The password is stored as typed; hashing happens only when the request is sent.
		editor.putString("id", sID);
		// Commit the edits!
		editor.commit();
	}
}
