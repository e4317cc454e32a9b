/*
 * Runs a foreground service that registers a test GPS provider and moves a simulated position
 * according to accelerometer tilt. onStartCommand reads the start point and tuning values from the
 * intent. On a restart it falls back to the coordinates saved in shared preferences, then
 * registers for accelerometer events. At most once per update interval, a sensor event shifts
 * currLocation by some meters through updateCurrLocation and publishes it through setLocation.
 * setLocation packs the fix into a comma-separated string for an AsyncTask, which parses it and
 * pushes it to the test provider. After more than ten seconds, one event saves the position and
 * settings instead of moving.
 */
package zenritor.tilttofakegpslocation;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Accelerometer extends Service implements SensorEventListener, LocationListener {

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    /**
     * Time of the last processed sensor event in milliseconds; starting at 0 lets the first event
     * pass the interval check.
     */
    private long lastUpdate = 0;
    private Intent notificationIntent;
    /**
     * The simulated position, shared by the sensor callback, updateCurrLocation and setLocation;
     * its latitude and longitude are what gets saved to preferences.
     */
    private Location currLocation;
    private Notification myNotification;
    private PendingIntent pendingIntent;
    // the factor by which the accelerometer values are multiplied
    private int SPEED_FACTOR;
    // amount of random drift while standing
    private int RANDOMNESS;
    private int ACCURACY; // accuracy of the mocked location in meters

    /**
     * CURRENT_SLEEPTIME is the minimum gap between processed events. It is raised to 1500 ms after
     * a shake toggle and set back to RESET_SLEEPTIME, the configured interval, on the next
     * processed event.
     */
    private int CURRENT_SLEEPTIME, RESET_SLEEPTIME;
    private int ONGOING_NOTIFICATION_ID = 1234;
    /**
     * Time of the last preference save; once more than 10000 ms have passed since it, an event
     * saves instead of moving.
     */
    private long lastSave;
    /**
     * Flipped by a strong shake: true moves by tilt, false applies only random drift.
     */
    private Boolean isWalking;
    /**
     * Guards removeTestProvider in onDestroy and makes onStartCommand do nothing when onCreate
     * could not add the provider.
     */
    private boolean testProviderAdded = false;

    /**
     * Base altitude in meters for every fix, to which a random value in [0, 1) is added.
     */
    public static double ALTITUDE_GLOBAL = 40;
    private static final double WGS84_RADIUS = 6370997.0;
    /**
     * Circumference of the sphere used to turn meters into degrees: one degree of latitude is
     * EARTH_CIRCUMFERENCE / 360, about 111,195 m.
     */
    private static double EARTH_CIRCUMFERENCE = 2 * Math.PI * WGS84_RADIUS;


    private SensorManager senSensorManager;
    // Accelerometer
    private Sensor senAccelerometer;
    // mock task for starting our mock GPS
    private MockGpsProvider mMockGpsProviderTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedpreferences = getSharedPreferences(Config.PREFERENCES_KEY, Context.MODE_PRIVATE);

        editor = sharedpreferences.edit();
        isWalking = true;
        currLocation = new Location("zenritor.tilttofakegpslocation.Accelerometer");
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Adding GPS_PROVIDER as a test provider throws SecurityException unless the app may mock
        // locations. In that case the service stops and testProviderAdded stays false.
        try {
            lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, Criteria.NO_REQUIREMENT, Criteria.ACCURACY_FINE);
            lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            testProviderAdded = true;
        } catch (SecurityException e) {
            stopSelf();
            return;
        }
        int accessFinePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarsePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (accessFinePermission == PackageManager.PERMISSION_GRANTED && accessCoarsePermission == PackageManager.PERMISSION_GRANTED) {
            // Subscribes to the GPS provider with zero time and distance thresholds; every
            // listener callback in this class is empty.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }


    @Override
    public void onDestroy() {
        isWalking = false;
        // The sensor manager is assigned only in onStartCommand, which does nothing when the test
        // provider could not be added.
        if (senSensorManager != null) {
            senSensorManager.unregisterListener(this, senAccelerometer);
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(this);
        if (testProviderAdded) {
            lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        }
        // Removes the ongoing notification that onStartCommand put up with startForeground.
        stopForeground(true);

        Toast.makeText(getApplicationContext(), "Stopped Service", Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    @Override
    public void onLowMemory() {

        // Starts the service again with an intent that has no extras, so onStartCommand reads 0,0
        // and resumes from the saved coordinates.
        Intent intent = new Intent(this, Accelerometer.class);
        startService(intent);
        Toast.makeText(getApplicationContext(), "Restarting Fake Location Service automatically", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the test provider nothing can be mocked, so the service asks not to be
        // recreated.
        if (!testProviderAdded) {
            return START_NOT_STICKY;
        }
        // A sticky restart by the system brings no intent. A missing extra yields 0, which is
        // handled like a restart below.
        if (intent == null) {
            intent = new Intent();
        }
        double startLat = intent.getDoubleExtra(Config.startLatTag, 0);
        double startLon = intent.getDoubleExtra(Config.startLonTag, 0);

        // The current and the reset interval come from the same extra; only the current one is
        // later raised after a shake.
        ACCURACY = intent.getIntExtra(Config.accuracyTag, Config.accuracyDefault);
        SPEED_FACTOR = intent.getIntExtra(Config.speedTag, Config.speedDefault);
        RANDOMNESS = intent.getIntExtra(Config.randomTag, Config.randomnessDefault);
        CURRENT_SLEEPTIME = intent.getIntExtra(Config.updateIntervalTag, Config.updateIntervalDefault);
        RESET_SLEEPTIME = intent.getIntExtra(Config.updateIntervalTag, Config.updateIntervalDefault);

        // The wall-clock milliseconds, truncated to int, serve as the PendingIntent request code.
        int requestId = (int) System.currentTimeMillis();

        // The notification intent restarts this service with 1111 as both coordinates and the same
        // settings, so the next onStartCommand takes the restart branch.
        notificationIntent = new Intent(getApplicationContext(), Accelerometer.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For example, 1111,1111 from the notification, or 0,0 from a missing extra or a sticky
        // restart, loads the saved position; any other pair is used as given.
        if ((startLat > 1000 && startLon > 1000) || (startLat == 0 && startLon == 0)) {
            // service restart: continue from the last saved coordinates
            startLat = sharedpreferences.getFloat(Config.savedLatTag, 0); //we get last known corrds coz we don't save any otherway
            startLon = sharedpreferences.getFloat(Config.savedLonTag, 0);
            GetAltitudeHelper.getAltitude(startLat, startLon);
            notificationIntent.putExtra(Config.startLatTag, (float) 1111);
            notificationIntent.putExtra(Config.startLonTag, (float) 1111);
            notificationIntent.putExtra(Config.accuracyTag, ACCURACY);
            notificationIntent.putExtra(Config.speedTag, SPEED_FACTOR);
            notificationIntent.putExtra(Config.randomTag, RANDOMNESS);
            notificationIntent.putExtra(Config.updateIntervalTag, RESET_SLEEPTIME);
        } else {
            GetAltitudeHelper.getAltitude(startLat, startLon);
            notificationIntent.putExtra(Config.startLatTag, (float) 1111);
            notificationIntent.putExtra(Config.startLonTag, (float) 1111);
            notificationIntent.putExtra(Config.accuracyTag, ACCURACY);
            notificationIntent.putExtra(Config.speedTag, SPEED_FACTOR);
            notificationIntent.putExtra(Config.randomTag, RANDOMNESS);
            notificationIntent.putExtra(Config.updateIntervalTag, RESET_SLEEPTIME);

        }
        // A start point within 0.1 degrees of 0,0, such as the fallback when nothing was ever
        // saved, is rejected with a toast and stopSelf.
        if (startLat < 0.1 && startLat > -0.1 && startLon < 0.1 && startLon > -0.1) {
            Toast.makeText(getApplicationContext(), "Invalid Coordinates. Stop service.", Toast.LENGTH_LONG).show();
            stopSelf();
        }

        // Starting the save timer here means the first save comes about 10 s after start.
        lastSave = System.currentTimeMillis();
        //use the current Location as our starting position, if service restarted
        currLocation.setLatitude(startLat);
        currLocation.setLongitude(startLon);
        currLocation.setAltitude(Accelerometer.ALTITUDE_GLOBAL + Math.random());
        currLocation.setAccuracy(ACCURACY + (float) Math.random());

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so tapping the
        // notification restarts with the latest settings.
        pendingIntent = PendingIntent.getService(this, requestId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        myNotification = new Notification.Builder(this).setAutoCancel(false).setContentTitle("Tilt Fake GPS Location").setContentText("Click me to restart service").setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).setOngoing(true).setPriority(Notification.PRIORITY_MAX).build();

        myNotification.flags = Notification.FLAG_NO_CLEAR;
        startForeground(ONGOING_NOTIFICATION_ID, myNotification);

        // initialize listeners
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // SENSOR_DELAY_NORMAL events are further thinned by the interval check in
        // getAccelerometer.
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        return START_STICKY;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            getAccelerometer(sensorEvent);
        }
    }

    /**
     * Handles at most one event per CURRENT_SLEEPTIME ms. It either saves state and republishes
     * the position unchanged, toggles walking on a strong shake, or moves by tilt or by random
     * drift.
     */
    private void getAccelerometer(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        float[] values = event.values;

        //update only once the current sleep time, aka update interval, has passed
        if ((curTime - lastUpdate) > CURRENT_SLEEPTIME) {
            CURRENT_SLEEPTIME = RESET_SLEEPTIME;
            long diffTime = (curTime - lastSave);
            lastUpdate = curTime;
            // After more than 10 s this event only saves and republishes, so the position does not
            // move on that step; the saved coordinates feed the restart branch of onStartCommand.
            if (diffTime > 10000) {
                lastSave = curTime;
                // clear() removes every other key in these preferences before the values are
                // written again.
                editor.clear();
                editor.putFloat(Config.startLatTag, (float) currLocation.getLatitude());
                editor.putFloat(Config.startLonTag, (float) currLocation.getLongitude());
                editor.putFloat(Config.savedLatTag, (float) currLocation.getLatitude());
                editor.putFloat(Config.savedLonTag, (float) currLocation.getLongitude());
                editor.putInt(Config.accuracyTag, ACCURACY);
                editor.putInt(Config.speedTag, SPEED_FACTOR);
                editor.putInt(Config.randomTag, RANDOMNESS);
                editor.putInt(Config.updateIntervalTag, RESET_SLEEPTIME);
                editor.commit(); //save all prefs
                setLocation();
            } else { //less than 10secs recorded yet, so continue
                // With the default speed factor of 4 the scale is 0.4, so a reading of 5 m/s²
                // becomes 2.
                float speedScale = SPEED_FACTOR / 10.0f;
                float x = values[0] * speedScale;
                float y = values[1] * speedScale;
                float z = values[2] * speedScale;
                // Dividing by the squared scale undoes the scaling, so the shake test works on raw
                // acceleration whatever the speed factor.
                float rmsAccelSquare = (x * x + y * y + z * z) / (speedScale * speedScale); //squared acceleration in (m/s^2)^2

                // a strong shake (in squared g units, g^2 ~ 96.17) toggles between walking and standing
                if (rmsAccelSquare / 96.17039f >= 3.7) {
                    isWalking = !isWalking;
                    // The 1500 ms wait stretches the gap before the next processed event, so one
                    // shake is less likely to toggle twice. A 0.01 m step then publishes a fresh
                    // fix.
                    CURRENT_SLEEPTIME = 1500;
                    updateCurrLocation(0.01, 0.01);
                    setLocation();
                    if (isWalking) {
                        Toast.makeText(getApplicationContext(), "started moving", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "stopped moving", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isWalking) {
                        // move by the tilt, limited to 5 meters per step
                        x = Math.max(-5, Math.min(5, x / 2));
                        y = Math.max(-5, Math.min(5, y / 2));
                        // The negated device y changes latitude and the negated device x changes
                        // longitude.
                        updateCurrLocation(-y, -x);
                        setLocation();
                    } else {
                        // Each axis drifts by RANDOMNESS * 0.1 * (random - 0.5); the default of 1
                        // gives up to ±0.05 m per step.
                        updateCurrLocation(RANDOMNESS * (Math.random() - 0.5) * 0.1, RANDOMNESS * (Math.random() - 0.5) * 0.1);
                        setLocation();
                    }
                }
            }
        }
    }

    private void setLocation() {
        setLocationFromCoordinates(currLocation.getLatitude(), currLocation.getLongitude(), currLocation.getSpeed(), currLocation.getBearing(), currLocation.getAltitude(), currLocation.getAccuracy());
    }


    private void setLocationFromCoordinates(double lat, double lon, float speed, float bearing, double altitude, float accuracy) {

        // On API 17 and above the timestamp is elapsed realtime in nanoseconds, which the task
        // sets on the fix. Below that the value goes into the string, but the task only calls
        // makeComplete.
        long timestamp = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            timestamp = SystemClock.elapsedRealtimeNanos();
        } else {
            timestamp = System.currentTimeMillis() - currLocation.getTime();
        }

        // Packs the values in the order lat, lon, altitude, accuracy, bearing, speed, timestamp;
        // doInBackground splits them back by that index.
        String parms = Double.toString(lat) + "," + Double.toString(lon) + "," + Double.toString(altitude) + "," + Float.toString(accuracy) + "," + Float.toString(bearing) + "," + Float.toString(speed) + "," + Long.toString(timestamp);

        // A new task is created for each fix because an AsyncTask instance can be executed only
        // once.
        mMockGpsProviderTask = new MockGpsProvider();
        mMockGpsProviderTask.execute(parms);
    }

    /**
     * Moves currLocation by vx meters in latitude and vy meters in longitude. Longitude meters are
     * divided by cos(latitude) because degrees of longitude shrink toward the poles. Example: 5 m
     * changes latitude by 5 / 111195, about 0.000045 degrees; at latitude 60 the same 5 m east is
     * about 0.00009 degrees.
     */
    private void updateCurrLocation(double vx, double vy) { //Speed update
        Location previousLocation = new Location("PointA");
        previousLocation.setLatitude(currLocation.getLatitude());
        previousLocation.setLongitude(currLocation.getLongitude());
        double currLatitude = previousLocation.getLatitude() + vx * (1 / (EARTH_CIRCUMFERENCE / 360));

        double currLongitude = previousLocation.getLongitude() + vy * (1 / ((EARTH_CIRCUMFERENCE / 360) * Math.cos(previousLocation.getLatitude() * Math.PI / 180)));

        currLocation.setLatitude(currLatitude);
        currLocation.setLongitude(currLongitude);

        float bearing = previousLocation.bearingTo(currLocation);
        // Bearing runs from the previous point to the new one; speed is twice the step distance in
        // meters.
        float speed = 2 * (previousLocation.distanceTo(currLocation));
        currLocation.setBearing(bearing);
        currLocation.setSpeed(speed);
        currLocation.setAltitude(Accelerometer.ALTITUDE_GLOBAL + Math.random());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }


    @Override
    public void onLocationChanged(Location location) {


    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Helper class to run the mock position as background task
     */
    private class MockGpsProvider extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {

            // Each string is parsed on its own: a malformed one is skipped, while a
            // NullPointerException ends the whole batch.
            for (String par : params) {
                double lat;
                double lon;
                double alt;
                float accuracy;
                float bearing;
                float speed;
                long timestamp;
                try {
                    String[] cordinates = par.split(",");

                    lat = Double.valueOf(cordinates[0]);
                    lon = Double.valueOf(cordinates[1]);
                    alt = Double.valueOf(cordinates[2]);
                    accuracy = Float.valueOf(cordinates[3]);
                    bearing = Float.valueOf(cordinates[4]);
                    speed = Float.valueOf(cordinates[5]);
                    timestamp = Long.valueOf(cordinates[6]);
                } catch (NullPointerException e) {
                    return null;
                } catch (Exception e) {
                    continue;
                }

                Location initialFix = new Location(LocationManager.GPS_PROVIDER);
                initialFix.setLatitude(lat);
                initialFix.setLongitude(lon);
                initialFix.setAltitude(alt);
                initialFix.setAccuracy(accuracy);
                initialFix.setBearing(bearing);
                // The fix time is the wall clock at publishing, not when the string was built.
                initialFix.setTime(System.currentTimeMillis());
                initialFix.setSpeed(speed);

                // setTestProviderLocation rejects incomplete fixes, so API 17 and above get the
                // elapsed time set directly. Older versions fill in the missing fields through
                // makeComplete, called by reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    initialFix.setElapsedRealtimeNanos(timestamp);
                } else {
                    Method locationJellyBeanFixMethod = null;
                    try {
                        locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    if (locationJellyBeanFixMethod != null) {
                        try {
                            locationJellyBeanFixMethod.invoke(initialFix);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }

                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Runs on the background thread; each fix replaces the test provider's current
                // location.
                lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, initialFix);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

    }
}
