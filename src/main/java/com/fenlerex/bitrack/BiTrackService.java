/*
 * Records a GPS track in a background service and streams live trip statistics to bound clients
 * through Messenger messages. Clients bind, register their reply Messenger, and send integer
 * commands to start, stop or save tracking, or to stop the service. While tracking is started,
 * each location fix is appended to mCoords as a "lat;lon;alt;time;speed" string. A one-second
 * timer sends a status line built from that list to every client. Saving writes the list as a GPX
 * file on external storage and then clears it. The handler, the timer task and the location
 * callback all lock the service instance around the shared list and counters.
 */
package com.fenlerex.bitrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service registers itself as the GPS listener in onCreate and removes itself in onDestroy, so
 * location callbacks arrive only between those two calls.
 */
public class BiTrackService extends Service implements LocationListener{
	
	private static final String TAG = BiTrackService.class.getSimpleName();
	  
	private LocationManager lm = null;
	
	// keep track of all registered clients.
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();   
	
	/** For showing and hiding our notification. */
	private NotificationManager notMan;
	
	/** Message types exchanged with clients. */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	/**
	 * For this type, arg1 selects the command: 1 starts tracking, 2 stops it, 3 saves the track,
	 * and 1000 stops the service; outgoing status never uses this type because sendLine passes -1.
	 */
	public static final int MSG_SET_INT_VALUE = 3;
	/**
	 * Outgoing messages of this type carry the status line under the Bundle key "state"; incoming
	 * ones are ignored.
	 */
	public static final int MSG_SET_STRING_VALUE = 4;
	
	/**
	 * Target we publish for clients to send messages to IncomingHandler. 
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	// receive messages
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                	synchronized (BiTrackService.this) {
                		// ArrayList allows duplicates, so registering the same Messenger twice
                		// adds it twice, and each unregister removes only one entry.
                		mClients.add(msg.replyTo);
                		// Sends a status line to clients right away when points exist, so a new
                		// client sees figures even while tracking is stopped and the timer sends
                		// nothing.
                		if (mCoords.size() > 0){
                			sendLine();
                		}
                	}
                    break;
                case MSG_UNREGISTER_CLIENT:
                	synchronized (BiTrackService.this) {
                		mClients.remove(msg.replyTo);
                	}
                    break;
                case MSG_SET_INT_VALUE:
                    switch (msg.arg1){
                    	case 1: // Tracking
                    		started = true;
                    		Date date = new Date();
                        	// The start time uses the default time zone and goes only into status
                        	// lines, never into the GPX file.
                        	SimpleDateFormat dt = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                    		startTime = dt.format(date);
                    		break;
                    	case 2: // tracking stopped
                    		// Stopping keeps the points and the elapsed time; the timer stops
                    		// counting, and the points remain until a save clears them.
                    		started = false;
                    		break;
                    	case 3: // save tracking info
                    		synchronized (BiTrackService.this) {
                    			// The points are cleared once saved; saveGPX writes nothing when the
                    			// list is empty, and a failed save keeps them for the next one.
                    			if (saveGPX()) {
                    				mCoords.clear();
                    				time = 0;
                    			}
                    		}
     	                   	break;
                    	case 1000: // Stop service
                        	// stopSelf leads to onDestroy, which cancels the timer, the
                        	// notification and the location updates.
                        	stopSelf();
                        	break;	                    	
                    	default:
                    		break;
                    }           
                    break;
                case MSG_SET_STRING_VALUE:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
	
	@Override
	public void onCreate(){
		super.onCreate();
		
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requests GPS fixes no more often than every 100 ms and only after at least 1 m of
        // movement.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 1.0f, this);
        
        showNotification();

        clockTimer = new Timer();
        // Ticks every 1000 ms with no initial delay on the Timer's own thread, which is why
        // clockTask locks the service before touching shared state.
        clockTimer.scheduleAtFixedRate(new clockTask(), 0, 1000);
        
        isRunning = true;		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Uses the same id that showNotification passed to notify, so it removes that
		// notification.
		notMan.cancel(R.string.service_started);
        Log.i(TAG, "onDestroy");
        if (clockTimer != null){
        	clockTimer.cancel();
        }
        lm.removeUpdates(this);
        isRunning = false;    		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	/**
	 * Static, so callers can check whether the service exists without binding; set in onCreate and
	 * cleared in onDestroy.
	 */
	private static boolean isRunning = false;

	public static boolean isRunning(){
		return isRunning;
	}

	private void sendMessageToUI(int intvaluetosend, String sTextToSend) {
		for (int i=mClients.size()-1; i>=0; i--) {
			try {
				// Send data as an Integer
                if (intvaluetosend != -1) {
                    // An int value of -1 means no integer message is sent.
                    mClients.get(i).send(Message.obtain(null, MSG_SET_INT_VALUE, intvaluetosend, 0));
                }

                // An empty string means no string message is sent.
                if (!sTextToSend.equals("")){
	                // Send data as a String
	                Bundle b = new Bundle();
	                b.putString("state", sTextToSend);
	                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
	                msg.setData(b);
	                mClients.get(i).send(msg);                	
                }

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
            	Log.i(TAG, "" + e);
                mClients.remove(i);
            }
        }
    }	

	private void showNotification(){
		// In this sample, we'll use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.service_started);
        
        // Kept in a field so onDestroy can cancel the notification later.
        notMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
        
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);
        
        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        notMan.notify(R.string.service_started, notification);		
	}
	
	private String startTime;
	private ArrayList<String> mCoords = new ArrayList<String>();

	private boolean saveGPX(){
		// An empty track counts as success, so the caller still clears the list and resets the
		// time.
		if (mCoords.size() == 0) return true;
		
		String docPath = Environment.getExternalStorageDirectory() + "/BiTrack";
		File tmpDir = new File(docPath);
		if (!tmpDir.exists()){
			try {
				// The directory is created only when storage is writable; if it is not created,
				// the FileWriter below throws and the catch returns false.
				if (Environment.getExternalStorageDirectory().canWrite()){
					tmpDir.mkdirs();
				}
			} catch (Exception e){
				Log.i(TAG, "Cannot create directory: " + docPath);
				return false;
			}
		}
		
		// file name
		CharSequence date = DateFormat.format("yyyyMMdd_HHmmss", new Date());
		// For example, a save at 14:05:09 local time on the 3rd of a month produces a name like
		// 2014MMdd format "yyyyMMdd_HHmmss" followed by ".gpx" under the BiTrack folder.
		String sFile = docPath + "/" + date + ".gpx";
		
		StringBuilder text = new StringBuilder();
		// GPX times are UTC in ISO 8601
		SimpleDateFormat gpxTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Point times are stored as epoch milliseconds, so formatting them in UTC with a literal Z
		// gives correct GPX timestamps.
		gpxTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			FileWriter fstream = new FileWriter(sFile) ;
			BufferedWriter out = new BufferedWriter(fstream);
			
			text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			text.append("<gpx version=\"1.0\">\n");
			text.append("\t<trk>\n");
			text.append("\t\t<name>Kerékpár útvonal</name>\n");
			text.append("\t\t<trkseg>\n");
			for (String coord:mCoords){
				// Fields are 0 latitude, 1 longitude, 2 altitude and 3 time in milliseconds; field
				// 4, the speed, is not written to the file.
				String[] aLine = coord.split(";");
				CharSequence localDate = gpxTime.format(new Date(Long.parseLong(aLine[3])));
				text.append("\t\t\t<trkpt lat=\"" + aLine[0] + "\" lon=\"" + aLine[1] + "\">");
              	text.append("<ele>" + aLine[2] + "</ele>"); // alt
            	text.append("<time>" + localDate + "</time>"); // date
                text.append("</trkpt>\n");
			}
			text.append("\t\t</trkseg>\n");
			text.append("\t</trk>\n");
			text.append("</gpx>\n");
			
			out.write(text.toString());
			out.close();
		}catch (Exception e){//Catch exception if any
			Log.i(TAG, "Error in save!");
			return false;
		}
		return true;
	}

	private long time = 0;
	private Timer clockTimer = null;
	private boolean started = false;
	
	private int speedCnt = 0; 
	
	/**
	 * Sums the leg lengths along the stored points in meters, using distFrom when iType is 1 and
	 * Location.distanceBetween otherwise; with fewer than two points it returns 0.
	 */
	private float calcDist(int iType){
		float fRet = 0;
		if (mCoords.size() > 1){
			String[] sList = mCoords.get(0).split(";");
			float fLLa = Float.parseFloat(sList[0]);
			float fLOn = Float.parseFloat(sList[1]);
			
			float dist[] = new float[3];
			// The loop starts at index 0, so the first leg pairs the first point with itself and
			// adds 0.
			for (int i=0; i<mCoords.size(); i++){
				sList = mCoords.get(i).split(";");
				float tmpLLa = fLLa;
				float tmpLOn = fLOn;
				fLLa = Float.parseFloat(sList[0]);
				fLOn = Float.parseFloat(sList[1]);
				
				Location.distanceBetween(fLLa, fLOn, tmpLLa, tmpLOn, dist);
				if (iType == 1) {
					fRet += distFrom(fLLa, fLOn, tmpLLa, tmpLOn);
				}else{
					fRet += dist[0]; //meter
				}
			}
		}
		return fRet;
	}

	// Haversine distance in meters (earth radius given in miles, converted to meters)
	public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
	    final double EARTH_RADIUS=3958.75;
		double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = EARTH_RADIUS * c;

	    return (float)(1609 * dist);
	}	

	private float locSpeed = 0;
	
	@Override
	public synchronized void onLocationChanged(Location loc){
		// Computed from the two newest points stored before this fix is added, so it describes the
		// previous leg.
		float lastSpeed = lastSpeed();
		updSpeed(lastSpeed);
		
		// Each record is built this way for every fix, but it is appended only while tracking is
		// started.
		String sLoc = loc.getLatitude() + ";" + loc.getLongitude() + ";" + loc.getAltitude() + ";" + loc.getTime() + ";" + lastSpeed;
		if (started){
			mCoords.add(sLoc);
		}
		
		// Resetting here makes speedCnt count the timer ticks since the last fix; sendLine uses it
		// to detect stale speeds.
		speedCnt = 0;
		// Converts the fix's m/s to km/h, for example 5 m/s becomes 18 km/h.
		locSpeed = loc.getSpeed() * 3.6f;
	}
	
	// Calculate speed from the last 2 locations
	private float lastSpeed(){
		float fRet = 0;
		if (mCoords.size() > 1){
			String sLoc = mCoords.get(mCoords.size() - 2);
			long lTime1;
			String[] sList = sLoc.split(";");		
			float fLLa1 = Float.parseFloat(sList[0]);
			float fLOn1 = Float.parseFloat(sList[1]);
			lTime1 = Long.parseLong(sList[3]);
			
			sLoc = mCoords.get(mCoords.size() - 1);
			long lTime2;
			sList = sLoc.split(";");		
			float fLLa2 = Float.parseFloat(sList[0]);
			float fLOn2 = Float.parseFloat(sList[1]);
			lTime2 = Long.parseLong(sList[3]);
			
			float fDiff = 0;
			fDiff = distFrom(fLLa1, fLOn1, fLLa2, fLOn2);
			float fSpeed = 0;
			// The long division truncates to whole seconds before conversion. For example, 10 m
			// over 2000 ms gives 2 s, 5 m/s and 18 km/h, and any gap under 1000 ms gives 0.
			float fSec = (lTime2 - lTime1)/1000;
			if (fSec > 0){
				fSpeed = fDiff / fSec;
			}
			fRet = fSpeed * 3.6f; // m/s --> km/hour
		}
		return fRet;
	}
	
	private float[] lastSpeeds = new float[5];
	/**
	 * Shifts the five-slot history right, dropping the oldest value and putting the newest in slot
	 * 0.
	 */
	private void updSpeed(float fSpeed){
		for (int i=lastSpeeds.length-1; i>0; i--){
			lastSpeeds[i] = lastSpeeds[i-1];
		}
		lastSpeeds[0] = fSpeed;
	}
	
	/**
	 * Averages only the nonzero slots. For example, {18, 0, 12, 0, 0} gives 15, and all zeros give
	 * 0.
	 */
	private float getSpeed(){
		float fRet = 0;
		float fCnt = 0;
		for (int i=0; i< lastSpeeds.length; i++){
			if (lastSpeeds[i] != 0){
				fRet += lastSpeeds[i];
				fCnt++;
			}
		}
		if (fCnt > 0) fRet /= fCnt; 
		return fRet;
	}
	
	private float avgSpeed(){
		float fRet = 0;
		if (mCoords.size() > 1){
			String sLoc = mCoords.get(0);
			long lTime1, lTime2;
			String[] sList = sLoc.split(";");
			lTime1 = Long.parseLong(sList[3]);
			
			sLoc = mCoords.get(mCoords.size() - 1);
			sList = sLoc.split(";");
			lTime2 = Long.parseLong(sList[3]);
			
			float fDiff = 0;
			fDiff = calcDist(1);
			float fSpeed = 0;
			// Total track distance divided by the whole seconds between the first and last points,
			// with the same truncation as lastSpeed.
			float fSec = (lTime2 - lTime1)/1000;
			if (fSec > 0){
				fSpeed = fDiff / fSec;
			}
			fRet = fSpeed * 3.6f; // m/s --> km/hour
		}
		return fRet;	
	}
	
	private void sendLine(){
		float lastSpeed = lastSpeed();
		float roundSpeed = getSpeed();
		// After more than three timer ticks without a fix, every speed is reported as 0; locSpeed
		// stays 0 until the next fix sets it again.
		if (speedCnt > 3){
			lastSpeed = 0;
			roundSpeed = 0;
			locSpeed = 0;
		}
		// Field order for clients: elapsed seconds, distance in meters, GPS speed, average speed,
		// last-leg speed, smoothed speed, start time.
		String sMess = time + ";" 
					+ calcDist(1) + ";" // distance
					+ locSpeed + ";"	// speed
					+ avgSpeed() + ";"  // average speed
					+ lastSpeed + ";"	// curspeed
					+ roundSpeed + ";"	// averaged recent speed
					+ startTime;  	// track start time
		sendMessageToUI(-1, sMess);
	}
	
	class clockTask extends TimerTask{

		@Override
		public void run() {
			// Uses the same lock as onLocationChanged and the handler, so time, speedCnt and
			// mCoords are not changed mid-line.
			synchronized (BiTrackService.this) {
				if (started){
					time++;
					speedCnt++;
					
					sendLine();
				}
			}
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	
}
