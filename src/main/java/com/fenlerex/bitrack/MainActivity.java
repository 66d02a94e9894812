/*
 * Runs a one-screen ride tracker that draws everything on a single custom view and switches
 * between three screens through iMode: 0 shows the go button, 1 shows the stop button while a ride
 * runs, and 2 shows the road image with the ride distance. Touches go through the UI helper to
 * onDown and onUp, which change modes and send integer commands to BiTrackService over Messengers.
 * The service sends back semicolon-separated state strings, which IncomingHandler turns into
 * distance and start time. When a ride ends, sendTask logs in over HTTP if there is no user id and
 * then posts the distance. Uploads that fail are kept as lines in sLastResult, saved to shared
 * preferences and sent again by retryTask on resume. Background work reports its results to the
 * main-thread handler, which shows them as toasts.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.landroo.ui.UI;
import org.landroo.ui.UIInterface;

public class MainActivity extends Activity implements UIInterface
{
	private static final String TAG = MainActivity.class.getSimpleName();

	private BiTrackView trackView;

	/**
	 * Static bitmaps decoded in initApp; each is wrapped in a BitmapDrawable whose bounds hold its
	 * size after fitting to the display.
	 */
	private static Bitmap backGroundBitmap;

	private static Bitmap onButtonBitmap;
	private static Bitmap offButtonBitmap;
	private static Bitmap stopTextBitmap;
	private static Bitmap goTextBitmap;
	private static Bitmap gpsBitmap;

	private static Bitmap roadBitmap;
	private static Bitmap backOnBitmap;
	private static Bitmap backOffBitmap;

	private BitmapDrawable backGroundDrawable;

	private BitmapDrawable onButtonDrawable;
	private BitmapDrawable offButtonDrawable;
	private BitmapDrawable stopTextDrawable;
	private BitmapDrawable goTextDrawable;
	private BitmapDrawable gpsDrawable;

	private BitmapDrawable roadDrawable;
	private BitmapDrawable backOnDrawable;
	private BitmapDrawable backOffDrawable;

	/**
	 * Read once in onCreate; every position and size that initApp computes is derived from these
	 * two values.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Background offset; initApp sets the picture to the display size, so both come out as 0.
	 */
	private float xPos = 0;
	private float yPos = 0;

	private float buttonPosX = 0;
	private float buttonPosY = 0;
	/**
	 * Half the side of the square hit area around (bcx, bcy) and the radius of the pressed circle;
	 * starts at 150 and shrinks with the button image.
	 */
	private float buttonSize = 0;

	private float textPosX = 0;
	private float textPosY = 0;

	private float gpsPosX = 0;
	private float gpsPosY = 0;

	private float roadPosX = 0;
	private float roadPosY = 0;
	/**
	 * Baseline of the distance text in mode 2: the bottom of the road image plus half the text
	 * size.
	 */
	private float roadY = 0;

	private Paint downPaint;
	private Paint textPaint;

	private float backPosX = 0;
	private float backPosY = 0;

	public float origWidth;
	public float origHeight;

	public float pictureWidth;
	public float pictureHeight;

	private UI ui = null;

	/**
	 * 1 while a press that started inside the active button's hit area is held, otherwise 0; onUp
	 * acts only when it is 1.
	 */
	private int iSel = 0;
	/**
	 * Screen state: 0 idle with the go button, 1 tracking with the stop button, 2 result with the
	 * road and back button.
	 */
	private int iMode = 0;
	/**
	 * Stays true until the first state message arrives; while it is true, BlinkTask flips showGPS
	 * every second.
	 */
	private boolean noGPS = true;
	private boolean showGPS = true;

	/**
	 * Distance in meters from the latest state message; sendTask resets it to 0 after an upload
	 * attempt, so the same ride is not posted twice.
	 */
	private float distanceM = 0;
	/**
	 * Formatted as "KK Km MMM m"; it stays empty until the service reports a state, and onUp will
	 * not stop a ride while it is empty.
	 */
	private String distance = "";

	private String startTime = "";
	private String endTime = "";

	/**
	 * Center of the button image, drawn 6 pixels above its geometric center; both the hit test and
	 * the pressed circle use it.
	 */
	private float bcx;
	private float bcy;

	/**
	 * Hit rectangle of the back button in mode 2, matching the bounds it is drawn with.
	 */
	private RectF rec = new RectF(0, 0, 0, 0);

	private String sEmail = "";
	private String sPass = "";
	/**
	 * "0" or an empty string means not logged in; otherwise it holds the uid returned by
	 * postLogin.
	 */
	private String sID = "0";

	/**
	 * Queue of failed uploads, one line per ride with tab-separated id, email, start, end and
	 * meters.
	 */
	private String sLastResult = "";

	private boolean bIPOk = false;

	/**
	 * True while sendTask runs; onUp ignores every release during that time, so a mode change
	 * cannot overlap an upload.
	 */
	private boolean workInBackground = false;

	/**
	 * Handed to the service as replyTo so that its replies reach IncomingHandler; mService stays
	 * null until the connection callback fires.
	 */
	private Messenger mMessenger = new Messenger(new IncomingHandler());
	private Messenger mService = null;
	private boolean mIsBound = false;
	// manage the service connection
	private ServiceConnection mConnection = new ServiceConnection()
	{
		// Wraps the binder and registers this activity's messenger; the service has no reply
		// address for state updates until this registration is sent.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mService =new Messenger(service);
			try
			{
				Message msg = Message.obtain(null, BiTrackService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (RemoteException ex)
			{
				Log.i(TAG, ""+ex);
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// With mService null, sendMessageToService drops commands without reporting anything.
			mService = null;
		}
	};

	/**
	 * Drives BlinkTask; it is started in onCreate and cancelled in onDestroy.
	 */
	private Timer blinkTimer;

	/**
	 * Draws in layers: background first, then the widgets of the current mode. Each drawable's
	 * bounds start at the origin, so every draw is wrapped in a translate and its inverse.
	 */
	private class BiTrackView extends View
	{
		private String sTitle;
		private float titleWidth;

		public BiTrackView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			try
			{
				if (backGroundDrawable != null)
				{
					canvas.translate(xPos, yPos);
					backGroundDrawable.draw(canvas);
					canvas.translate(-xPos, -yPos);
				}

				// Modes 0 and 1 share the blinking GPS overlay and the pressed circle; only the
				// button and its text image differ.
				if (iMode == 0 || iMode == 1)
				{
					if (showGPS && gpsDrawable != null)
					{
						canvas.translate(gpsPosX, gpsPosY);
						gpsDrawable.draw(canvas);
						canvas.translate(-gpsPosX, -gpsPosY);
					}

					// Mode 0 pairs the off button with the go text, and mode 1 pairs the on button
					// with the stop text, at the same positions.
					if (iMode == 0 && offButtonDrawable != null)
					{
						canvas.translate(buttonPosX, buttonPosY);
						offButtonDrawable.draw(canvas);
						canvas.translate(-buttonPosX, -buttonPosY);

						canvas.translate(textPosX, textPosY);
						goTextDrawable.draw(canvas);
						canvas.translate(-textPosX, -textPosY);
					}
					if (iMode == 1 && onButtonDrawable != null)
					{
						canvas.translate(buttonPosX, buttonPosY);
						onButtonDrawable.draw(canvas);
						canvas.translate(-buttonPosX, -buttonPosY);

						canvas.translate(textPosX, textPosY);
						stopTextDrawable.draw(canvas);
						canvas.translate(-textPosX, -textPosY);
					}
					// Semi-transparent red circle showing the button is held; downPaint has alpha
					// 128.
					if (iSel == 1)
					{
						canvas.drawCircle(bcx, bcy, buttonSize, downPaint);
					}
				}				
				if (iMode == 2)
				{
					if (roadDrawable != null)
					{
						canvas.translate(roadPosX, roadPosY);
						roadDrawable.draw(canvas);
						canvas.translate(-roadPosX, -roadPosY);

						canvas.translate(backPosX, backPosY);
						// The back button uses its "on" image at rest and its "off" image while
						// pressed.
						if (iSel == 0)
							backOnDrawable.draw(canvas);
						else
							backOffDrawable.draw(canvas);
						canvas.translate(-backPosX, -backPosY);
					}

					// Centers the text horizontally; for example, a 720-pixel display and a text
					// 400 pixels wide give x = 160.
					sTitle = distance;
					titleWidth = textPaint.measureText(sTitle);
					canvas.drawText(sTitle, (displayWidth - titleWidth)/2, roadY, textPaint);
				}
			}
			catch (Exception ex)
			{
				// A failing draw only logs, and the rest of that frame is skipped.
				Log.i(TAG, "" + ex);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The display size must be read and textPaint created before initApp, because initApp uses
		// both, roadY depending on the text size.
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		trackView = new BiTrackView(this);
		setContentView(trackView);

		ui = new UI(this);

		downPaint = new Paint();
		downPaint.setColor(Color.RED);
		downPaint.setAlpha(128);

		// Text size scales from 160 pixels at a 640-pixel width; a 720-pixel display gives a ratio
		// of 1.125 and a size of 180.
		float xRat = displayWidth / 640f;

		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/tax_free.ttf");

		textPaint = new Paint();
		textPaint.setTextSize(160 * xRat);
		textPaint.setTypeface(tf);
		textPaint.setColor(0xff00AAC4);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setShadowLayer(3, 0, 0, Color.BLACK);

		initApp();

		blinkTimer = new Timer();
		// The first run comes after one second, then one runs every second on the timer's own
		// thread; that is why BlinkTask redraws with postInvalidate.
		blinkTimer.scheduleAtFixedRate(new BlinkTask(), 1000, 1000);

		checkLocationService();

		// Binding starts here; state messages can arrive only after onServiceConnected has
		// registered the messenger.
		doBindService();

		// Checks connectivity off the main thread and shows a toast when there is no network.
		new IpTask().execute(sEmail);
	}

	/**
	 * Fits each image to the display while keeping its aspect ratio: if it is wider than the
	 * display it is scaled to the display width, and if it is then still taller it is scaled to
	 * the height. For example, an 800x600 image on a 480x800 display gets ratio 0.6 and becomes
	 * 480x360.
	 */
	private void initApp()
	{
		try
		{
			backGroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_bg);

			origWidth = backGroundBitmap.getWidth();
			origHeight = backGroundBitmap.getHeight();

			pictureWidth = displayWidth;
			pictureHeight = displayHeight;

			// The background is stretched to the full display without keeping its aspect ratio.
			backGroundDrawable = new BitmapDrawable(backGroundBitmap);
			backGroundDrawable.setBounds(0, 0, (int) pictureWidth, (int) pictureHeight);

			xPos = (displayWidth - pictureWidth) / 2;
			yPos = (displayHeight - pictureHeight) / 2;

			onButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btnbg_on);

			float w = onButtonBitmap.getWidth();
			float h = onButtonBitmap.getHeight();

			buttonSize = 150f;

			// buttonSize follows the same ratios as the image, so with ratio 0.6 the hit half-size
			// becomes 90.
			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;

				buttonSize *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;

				buttonSize *= yRat;
			}

			buttonPosX = (displayWidth - w) / 2;
			buttonPosY = (displayHeight - h) / 2;

			// The pressed circle and the hit square center on the on-button image; the off button
			// is drawn at the same position.
			bcx = buttonPosX + w / 2;
			bcy = buttonPosY + h / 2 - 6;

			onButtonDrawable = new BitmapDrawable(onButtonBitmap);
			onButtonDrawable.setBounds(0, 0, (int) w, (int) h);

			offButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btnbg_off);

			w = offButtonBitmap.getWidth();
			h = offButtonBitmap.getHeight();

			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;
			}

			offButtonDrawable = new BitmapDrawable(offButtonBitmap);
			offButtonDrawable.setBounds(0, 0, (int) w, (int) h);

			stopTextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop);

			w = stopTextBitmap.getWidth();
			h = stopTextBitmap.getHeight();

			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;
			}

			// Centers the text images horizontally; the go text reuses this position.
			textPosX = (displayWidth - w) / 2;

			stopTextDrawable = new BitmapDrawable(stopTextBitmap);
			stopTextDrawable.setBounds(0, 0, (int)w, (int)h);

			goTextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.go);

			w = goTextBitmap.getWidth();
			h = goTextBitmap.getHeight();

			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;
			}

			goTextDrawable = new BitmapDrawable(goTextBitmap);
			goTextDrawable.setBounds(0, 0, (int)w, (int)h);

			gpsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gps);

			// The GPS overlay is stretched to cover the whole display.
			w = displayWidth;
			h = displayHeight;

			gpsDrawable = new BitmapDrawable(gpsBitmap);
			gpsDrawable.setBounds(0, 0, (int) w, (int) h);

			roadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.road);

			w = roadBitmap.getWidth();
			h = roadBitmap.getHeight();

			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;
			}

			roadPosX = (displayWidth - w) / 2;
			// The text baseline sits half a text height below the road image, which is drawn from
			// the top edge.
			roadY = h + textPaint.getTextSize() / 2;

			roadDrawable = new BitmapDrawable(roadBitmap);
			roadDrawable.setBounds(0, 0, (int)w, (int)h);

			backOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_btn_on);

			w = backOnBitmap.getWidth();
			h = backOnBitmap.getHeight();

			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;
			}

			backPosX = (displayWidth - w) / 2;
			// Places the back button two of its widths above the bottom edge; a width of 100 on an
			// 800-pixel display gives 600.
			backPosY = displayHeight - w * 2;

			rec.set(backPosX, backPosY, backPosX + w, backPosY + h);

			backOnDrawable = new BitmapDrawable(backOnBitmap);
			backOnDrawable.setBounds(0, 0, (int)w, (int)h);

			backOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_btn_off);

			w = backOffBitmap.getWidth();
			h = backOffBitmap.getHeight();

			if (w > displayWidth)
			{
				float xRat = displayWidth / w;
				w = displayWidth;
				h *= xRat;
			}
			if (h > displayHeight)
			{
				float yRat = displayHeight / h;
				h = displayHeight;
				w *= yRat;
			}

			backOffDrawable = new BitmapDrawable(backOffBitmap);
			backOffDrawable.setBounds(0, 0, (int)w, (int)h);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory closes the activity. Any other exception is only logged, and
			// the drawables not yet built stay null.
			Log.e(TAG, "Out of memory error in initApp!");
			finish();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bi_track, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bRet = true;
		// action_user clears the stored credentials, sends command 2 and returns to the idle
		// screen; action_exit sends 1000 before finishing.
		switch (item.getItemId())
		{
		case R.id.action_user:
			sEmail = "";
			sPass = "";
			sID = "0";
			sendMessageToService(2);
			iMode = 0;
			iSel = 0;
			trackView.postInvalidate();
			break;
		case R.id.action_exit:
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
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public synchronized void onResume()
	{
		// Preferences are loaded first so the id check and the retry queue see the stored values.
		loadPreferences();

		// With no stored id, the login dialog opens on every resume.
		if (sID.equals("0") || sID.equals(""))
		{
			String sMess = getResources().getString(R.string.logintitle);
			showMessageDialog(this, sMess);
		}

		// Each resume starts a retry of the queued uploads in the background.
		if (!sLastResult.equals(""))
		{
			new retryTask().execute(sLastResult);
		}

		super.onResume();
	}

	@Override
	public synchronized void onPause()
	{
		// Saves the credentials, id and retry queue so they survive the activity being destroyed.
		savePreferences();

		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancelling the timer stops BlinkTask from posting redraws to a view that is going away.
		blinkTimer.cancel();

		try
		{
			doUnbindService();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Failed to unbind from the service", t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The UI helper interprets raw touches and calls back onDown, onUp and the other
		// UIInterface methods.
		return ui.tapEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// In modes 0 and 2, back sends 1000 to the service and closes at once.
		if (iMode == 0 || iMode == 2)
		{
			sendMessageToService(1000);
			finish();
		}
		// While tracking, back asks for confirmation; both dialog buttons finish the activity, and
		// only the positive one sends 1000 first.
		if (iMode == 1)
		{
			String sSend = getResources().getString(R.string.exit);
			String sCancel = getResources().getString(R.string.cancel);
			String sMessage = getResources().getString(R.string.exit_warn);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(sMessage);
			builder.setCancelable(true);
			builder.setPositiveButton(sSend, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					sendMessageToService(1000);
					finish();
				}
			});
			builder.setNegativeButton(sCancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					finish();
				}
			});
			alertOnTap = builder.create();
			alertOnTap.show();			
		}
	}

	@Override
	public void onDown(float posX, float posY)
	{
		// Hit test against a square of side 2 × buttonSize; with the center at (240, 400) and size
		// 150, a press at (300, 300) counts as inside.
		if ((iMode == 0 || iMode == 1) && posX > bcx - buttonSize && posX < bcx + buttonSize && posY > bcy - buttonSize && posY < bcy + buttonSize)
		{
			iSel = 1;
			trackView.postInvalidate();
		}
		// In mode 2 the press must fall inside the back button's rectangle.
		if (iMode == 2 && posX > rec.left && posX < rec.right && posY > rec.top && posY < rec.bottom )
		{
			iSel = 1;
			trackView.postInvalidate();
		}		
	}

	@Override
	public void onUp(float posX, float posY)
	{
		// State machine on release: mode 0 goes to 1 and starts tracking; mode 1 goes to 2 and
		// uploads if a distance is known, otherwise back to 0; mode 2 goes back to 0.
		if (!workInBackground)
		{
			if (iSel == 1)
			{
				if (iMode == 0)
				{
					// A ride cannot start without a user id; the login dialog opens instead and
					// the press is cleared.
					if (sID.equals("0") || sID.equals(""))
					{
						String sMess = getResources().getString(R.string.logintitle);
						showMessageDialog(this, sMess);
						iSel = 0;
						trackView.postInvalidate();
						return;
					}

					iMode = 1;
					sendMessageToService(1);
				}
				else if (iMode == 1 && !distance.equals(""))
				{
					// The end time uses a two-digit year with second precision, the same text that
					// postKM and the retry queue send.
					Date date = new Date();
					SimpleDateFormat dt = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
					endTime = dt.format(date);

					iMode = 2;
					// Commands 2 and then 3 go to the service before login(), which starts the
					// upload of distanceM.
					sendMessageToService(2);
					sendMessageToService(3);

					login();
				}
				else if (iMode == 2)
					iMode = 0;
				else
				{
					// Reached only in mode 1 when no distance was ever reported, so the ride is
					// dropped and command 2 is sent.
					iMode = 0;
					sendMessageToService(2);
				}
			}
			iSel = 0;
			trackView.postInvalidate();
		}		
	}

	@Override
	public void onTap(float posX, float posY)
	{
	}

	@Override
	public void onHold(float posX, float posY)
	{
	}

	@Override
	public void onMove(float posX, float posY)
	{
	}

	@Override
	public void onSwipe(int direction, float velocity, float x1, float y1,
			float x2, float y2)
	{
	}

	@Override
	public void onDoubleTap(float posX, float posY)
	{
	}

	@Override
	public void onZoom(int mode, float posX, float posY, float dist,
			float distX, float distY)
	{
	}

	@Override
	public void onRotate(int mode, float posX, float posY, float angle)
	{
	}

	@Override
	public void onFingerChange()
	{
	}

	/**
	 * Rebuilt on each showMessageDialog call; the key and button listeners read these fields.
	 */
	private EditText emailEdit;
	private TextView emailLabel;

	private EditText passEdit;
	private TextView passLabel;

	/**
	 * Holds the dialog currently shown, either the login dialog or the exit confirmation; the key
	 * listeners dismiss it.
	 */
	private AlertDialog alertOnTap;

	/**
	 * Builds and shows the login dialog with email and password fields filled from the current
	 * values; a valid send saves the preferences and starts sendTask.
	 */
	private void showMessageDialog(final Context context, String sMessage)
	{
		if (context != null)
		{
			String sSend = context.getResources().getString(R.string.send);
			String sCancel = context.getResources().getString(R.string.cancel);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(sMessage);
			builder.setCancelable(true);
			// Accepts only when both fields hold at least two characters; otherwise the dialog
			// stays open.
			final DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					sEmail = emailEdit.getText().toString(); 
					sPass = passEdit.getText().toString();

					if (sEmail.length() > 1 && sPass.length() > 1)
					{
						dialog.dismiss();
						login();
					}
				}
			};
			builder.setPositiveButton(sSend, sendListener);
			builder.setNegativeButton(sCancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			// Both fields are limited to 128 characters and a single line.
			int maxLength = 128;  
			InputFilter[] FilterArray = new InputFilter[1];
			emailEdit = new EditText(context);
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);  
			emailEdit.setFilters(FilterArray);
			emailEdit.setMaxLines(1);
			emailEdit.setSingleLine(true);
			// Tapping a field clears it.
			emailEdit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					emailEdit.setText("");
				}
			});
			// Enter or the d-pad center closes the keyboard and applies the same length check as
			// the send button.
			emailEdit.setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					switch (event.getAction())
					{
					case KeyEvent.ACTION_DOWN:		
						switch (keyCode)
						{
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							// Close keyboard!
							InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(emailEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							sEmail = emailEdit.getText().toString(); 
							sPass = passEdit.getText().toString();

							if (sEmail.length() > 1 && sPass.length() > 1)
							{
								alertOnTap.dismiss();
								login();
							}
							return true;
						}
					}
					return false;
				}
			});
			emailEdit.setText(sEmail);

			passEdit = new EditText(context);
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);  
			passEdit.setFilters(FilterArray);
			passEdit.setMaxLines(1);
			passEdit.setSingleLine(true);
			passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passEdit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					passEdit.setText("");
				}
			});
			passEdit.setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					switch (event.getAction())
					{
					case KeyEvent.ACTION_DOWN:		
						switch (keyCode)
						{
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							// Close keyboard!
							InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(passEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							sEmail = emailEdit.getText().toString(); 
							sPass = passEdit.getText().toString();

							if (sEmail.length() > 1 && sPass.length() > 1)
							{
								alertOnTap.dismiss();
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
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(emailLabel);
			ll.addView(emailEdit);
			ll.addView(passLabel);
			ll.addView(passEdit);

			builder.setView(ll);

			// getButton returns the dialog's button only after show(), so the positive listener is
			// replaced afterwards; that keeps the dialog from closing on its own.
			alertOnTap = builder.create();
			alertOnTap.show();			
			// the dialog stays until both fields are long enough
			alertOnTap.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					sendListener.onClick(alertOnTap, AlertDialog.BUTTON_POSITIVE);
				}
			});
		}
	}

	/**
	 * Opens the system location settings when the GPS provider is off. It returns whether the
	 * network provider is enabled, and false if checking it throws.
	 */
	private boolean checkLocationService()
	{
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try
		{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gps_enabled)
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		}
		catch (Exception ex) {}
		try
		{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex) {}
		return network_enabled;
	}

	/**
	 * startService runs only after a successful bind; a started service keeps running when the
	 * activity unbinds later.
	 */
	void doBindService()
	{
		if (bindService(new Intent(this, BiTrackService.class), mConnection, Context.BIND_AUTO_CREATE))
		{
			mIsBound = true;
			startService(new Intent(this, BiTrackService.class));
		}
	}

	/**
	 * True when either Wi-Fi or mobile data is connected or connecting; any exception leaves it
	 * false.
	 */
	private boolean isConnected(Context context)
	{
		boolean bOK = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			try
			{
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting())
					bOK = true;
				networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting())
					bOK = true;
			}
			catch (Exception ex)
			{
				Log.i(TAG, "getNetworkInfo");
			}
		}
		return bOK;
	}

	/**
	 * Unregisters the messenger before unbinding so the service stops addressing this activity;
	 * the unregister is skipped if the connection never came up.
	 */
	void doUnbindService()
	{
		if (mIsBound)
		{
			if (mService != null)
			{
				try
				{
					Message msg = Message.obtain(null, BiTrackService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				catch (RemoteException ex)
				{
					Log.i(TAG, ""+ex);
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Handler of incoming messages from service.
	 */
	class IncomingHandler extends Handler
	{
		/**
		 * Runs on the main thread, so it can change iMode and the distance fields that onDraw
		 * reads.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case BiTrackService.MSG_SET_STRING_VALUE:
				String sState = msg.getData().getString("state");
				if (sState != null)
				{
					noGPS = false;
					showGPS = true;
					trackView.postInvalidate();

					// The state string is split on semicolons; index 1 is read as the distance in
					// meters and index 6 as the start time.
					String[] sList = sState.split(";");
					float fl = Float.parseFloat(sList[1]);
					distanceM = fl;
					long km = 0l;
					// Splits meters into kilometers and the rest: 2345.6 gives km = 2, fl = 345.6,
					// m = 345, shown as "02 Km 345 m".
					if (fl >= 1000)
					{
						km = (long)(fl / 1000);
						fl = fl - km * 1000;
					}
					long m = (long)fl;
					distance = new DecimalFormat("00").format(km) + " Km " + new DecimalFormat("000").format(m) + " m";

					startTime = sList[6];
					// Any state message forces the tracking screen, for example when the activity
					// reopens while the service is still tracking.
					iMode = 1;
				}
				break;
			case BiTrackService.MSG_SET_INT_VALUE:

				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sends the value as arg1 of a MSG_SET_INT_VALUE message; it is dropped without notice when
	 * the activity is not bound, not yet connected, or the send fails.
	 */
	private void sendMessageToService(int intvaluetosend)
	{
		if (mIsBound)
		{
			if (mService != null)
			{
				try
				{
					mService.send(Message.obtain(null, BiTrackService.MSG_SET_INT_VALUE, intvaluetosend, 0));
				}
				catch (RemoteException ex)
				{
				}
			}
		}
	}

	/**
	 * Runs on the timer thread every second and toggles the GPS overlay only until the first state
	 * message arrives.
	 */
	class BlinkTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (noGPS)
			{
				if (showGPS)
					showGPS = false;
				else
					showGPS = true;

				trackView.postInvalidate();
			}
		}
	}

	private class IpTask extends AsyncTask<String, Integer, Long>
	{
		protected Long doInBackground(String... sParams)
		{
			bIPOk = isConnected(MainActivity.this);
			if (!bIPOk)
			{
				// Message 20 makes the main handler show the no-network toast.
				handler.sendEmptyMessage(20);
			}
			return 0L;
		}
	}

	/**
	 * Resends each queued line and keeps only those that do not return status 200. The password
	 * hash comes from the current sPass, not from the line.
	 */
	private class retryTask extends AsyncTask<String, Integer, Long>
	{
		protected Long doInBackground(String... sParams)
		{
			String ret = "";

			String lines[] = sParams[0].split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				String fields[] = lines[i].split("\t");

				String md5 = md5(sPass);

				// Fields 0 to 4 are id, email, start, end and meters, in the order sendTask writes
				// them.
				if (fields.length > 3 && postKM(fields[0], fields[1], md5, fields[2], fields[3], fields[4]) != 200)
					ret += lines[i] + "\n";
			}
			// The new queue is saved by the next savePreferences call.
			sLastResult = ret;

			return null;
		}
	}

	/**
	 * Optional login followed by an upload of the current ride; workInBackground blocks touches
	 * until onPostExecute.
	 */
	private class sendTask extends AsyncTask<String, Integer, Long>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			workInBackground = true;
			String sTitle = getResources().getString(R.string.wait_title);
			String sMess = getResources().getString(R.string.wait_msg);
			// The progress dialog appears only when there is a distance to upload or a login is
			// needed.
			if (distanceM > 0 || sID.equals("0") || sID.equals(""))
				progressDialog = ProgressDialog.show(MainActivity.this, sTitle, sMess, true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Long result)
		{
			super.onPostExecute(result);
			workInBackground = false;
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected Long doInBackground(String... sParams)
		{
			// Logs in only when asked with "login" and no id is stored; a failed login stores "0".
			if (sParams[0].equals("login") && (sID.equals("0") || sID.equals("")))
			{
				String md5 = md5(sPass);
				sID = postLogin(sEmail, md5);
			}

			// Without an id nothing is uploaded and distanceM keeps its value.
			if (sID.equals("0") || sID.equals(""))
				return 0L;

			if (distanceM > 0)
			{
				String md5 = md5(sPass);

				int result = postKM(sID, sEmail, md5, startTime, endTime, ""+distanceM);
				// A failed upload is queued only once and only for rides of at least 1000 meters;
				// shorter ones are dropped.
				if (result != 200)
				{
					String line = sID + "\t" + sEmail + "\t" + startTime + "\t" + endTime + "\t" + distanceM + "\n";
					if (sLastResult.indexOf(line) == -1 && distanceM >= 1000)
						sLastResult += line;
				}
				// Cleared whether or not the upload succeeded, so a later login does not post the
				// same ride again.
				distanceM = 0;
			}

			return 0L;
		}
	}

	/**
	 * Main-thread handler for the codes sent by background work: HTTP status codes from postKM and
	 * postLogin, 11 for login success and 20 for no network.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String sMess;
			// Any other status, such as 500, shows the generic error toast.
			switch (msg.what)
			{
			case 11: // login success
				sMess = getResources().getString(R.string.login_success);
				Toast.makeText(MainActivity.this, sMess, Toast.LENGTH_SHORT).show();
				break;
			case 404:
				sMess = getResources().getString(R.string.no_page);
				Toast.makeText(MainActivity.this, sMess, Toast.LENGTH_SHORT).show();
				break;
			case 200:
				sMess = getResources().getString(R.string.upload_success);
				Toast.makeText(MainActivity.this, sMess, Toast.LENGTH_SHORT).show();
				break;
			case 401:
				sMess = getResources().getString(R.string.no_user);
				Toast.makeText(MainActivity.this, sMess, Toast.LENGTH_SHORT).show();
				break;
			case 20:
				sMess = getResources().getString(R.string.nonet);
				Toast.makeText(MainActivity.this, sMess, Toast.LENGTH_SHORT).show();
				break;
			default:
				sMess = getResources().getString(R.string.km_error);
				Toast.makeText(MainActivity.this, sMess, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void login()
	{
		// Saves first so the newly entered credentials persist even if the task fails.
		savePreferences();
		new sendTask().execute("login");
	}

	/**
	 * Posts a form with the login request, the email and the password hash. Statuses 401 and 404
	 * are only reported to the handler; any other status has its body read as JSON and "uid" taken
	 * from it. The result is "0" on every failure.
	 */
	private String postLogin(String email, String pwd)
	{
		int uid = 0;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://tracker.example/mobil/rest/api.php");

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("rquest", "login"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pwd", pwd));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			StatusLine state = response.getStatusLine();
			if (state.getStatusCode() == 401)
			{
				handler.sendEmptyMessage(401);
			}
			else if (state.getStatusCode() == 404)
			{
				handler.sendEmptyMessage(404);
			}
			else
			{
				HttpEntity res = response.getEntity();
				BufferedReader reader = new BufferedReader(new InputStreamReader(res.getContent()));
				StringBuffer answer = new StringBuffer();
				while (true)
				{
					String line = reader.readLine();
					if (line == null)
						break;
					answer.append(line);
				}
				reader.close();

				JSONObject json = new JSONObject(answer.toString());

				uid = json.getInt("uid");

				handler.sendEmptyMessage(11); // login success
			}
		}
		catch (Exception ex)
		{
			Log.i(TAG, ""+ex);
		}

		// Returns the uid as a string; it is "0" when the request, the parsing or the status check
		// fails.
		return ""+uid;
	}

	/**
	 * Posts one ride and returns the HTTP status, or 0 if the request throws; the status is also
	 * passed to the handler for a toast.
	 */
	private int postKM(String uid, String email, String pwd, String start, String end, String dist)
	{
		int iRet = 0;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://tracker.example/mobil/rest/api.php");

		// The meters are turned into "km.hundreds": 2345.6 gives km = 2, fl = 345.6 and im = 3, so
		// "2.3" is sent.
		float fl = Float.parseFloat(dist);
		long km = 0;
		if (fl >= 1000)
		{
			km = (long)(fl / 1000);
			fl = fl - km * 1000;
		}
		int im = (int)((long)fl / 100);

		String ds = km + "." + im;
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("rquest", "sendkm"));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pwd", pwd));
			nameValuePairs.add(new BasicNameValuePair("start", start));
			nameValuePairs.add(new BasicNameValuePair("end", end));
			nameValuePairs.add(new BasicNameValuePair("km", ds));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			iRet = response.getStatusLine().getStatusCode();
			handler.sendEmptyMessage(iRet);
		}
		catch (Exception ex)
		{
			Log.i(TAG, ex + "");
		}

		return iRet;
	}

	/**
	 * The defaults make a fresh install look logged out: id "0", empty credentials and an empty
	 * queue.
	 */
	private void loadPreferences()
	{
		SharedPreferences settings = getSharedPreferences("com.fenlerex.bitrack_preferences", MODE_PRIVATE);

		sEmail = settings.getString("user", "");
		sPass = settings.getString("pass", "");
		sID = settings.getString("id", "0");

		sLastResult = settings.getString("last", "");
	}

	/**
	 * commit writes synchronously, so the values are on disk before the caller goes on.
	 */
	private void savePreferences()
	{
		SharedPreferences settings = getSharedPreferences("com.fenlerex.bitrack_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("user", sEmail);
		editor.putString("pass", sPass);
		editor.putString("id", sID);
		editor.putString("last", sLastResult);

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Returns the digest as 32 uppercase hex characters, or an empty string if hashing throws.
	 */
	private String md5(String s)
	{
		String sRet = "";
		try
		{
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash depends on that encoding for
			// non-ASCII passwords.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// "%02X" pads each byte to two hex digits; negative bytes still give two digits
			// because X formats a Byte unsigned.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02X", messageDigest[i]));
			sRet = hexString.toString();
		}
		catch (Exception ex)
		{
			Log.i(TAG, ""+ex);
		}

		return sRet;
	}

}
