/*
 * Drives the Accelerometer service under Robolectric. Each test starts it, either through
 * MainActivity's start control or with a hand-made intent, then feeds it accelerometer readings
 * with the main looper clock moved forward between them. The fix it reports is read back as the
 * gps provider's last known location. A local HTTP elevation server, started once for the class,
 * answers the altitude lookups. The Config URL and the ShadowTestProviders flag are set again
 * before each test, because they are statics that some tests change.
 */
package zenritor.tilttofakegpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import elevation.ElevationServer;

@RunWith(RobolectricTestRunner.class)
// instrumented, the service's System.currentTimeMillis() follows Robolectric's clock
@org.robolectric.annotation.Config(shadows = ShadowTestProviders.class, instrumentedPackages = "zenritor.tilttofakegpslocation")
public class AccelerometerTest {

    /**
     * Shared by every test in the class and bound to port 0, so the system picks a free port,
     * which setUp reads back.
     */
    private static HttpServer elevationServer;
    private Application app;
    private Sensor accelerometer;
    private Accelerometer service;

    @BeforeClass
    public static void startElevationServer() throws Exception {
        elevationServer = ElevationServer.start(0, "stubs/elevation/heights.csv");
    }

    @AfterClass
    public static void stopElevationServer() {
        elevationServer.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before every test, because the elevation test points it at a closed port.
        Config.elevationUrl = "http://localhost:" + elevationServer.getAddress().getPort() + "/api/v1/lookup";
        // Reset here because one test turns it off, and a static keeps its value into later tests.
        ShadowTestProviders.mayMockLocations = true;
        // the background work of AsyncTasks runs at once, so its results can be read right after
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The service can only register for a sensor that the shadow SensorManager knows about, so
        // one is added per test.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /**
     * Goes through the real start button, so the service receives exactly the extras that
     * MainActivity puts into its intent.
     */
    private ServiceController<Accelerometer> startFromMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start_button).performClick();
        // The shadow application only records the intent passed to startService, so the service is
        // built and started here by hand.
        return start(shadowOf(app).getNextStartedService());
    }

    private ServiceController<Accelerometer> start(Intent intent) {
        // create() runs the service's onCreate; onStartCommand then follows with flags 0 and start
        // id 1.
        ServiceController<Accelerometer> controller = Robolectric.buildService(Accelerometer.class, intent).create();
        service = controller.get();
        // called directly, since the controller would hand on a new intent in place of null
        service.onStartCommand(intent, 0, 1);
        return controller;
    }

    /** Sends an accelerometer reading after the given time has passed. */
    private Location tilt(long afterMs, float x, float y, float z) {
        // Advancing the main looper clock is what makes the service see time pass between two
        // readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
        // The reading shows up here only after the service sets a location on its registered test
        // provider, which ShadowTestProviders turns into the last known fix.
        return ((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation("gps");
    }

    private SensorManager sensorManager() {
        return (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(Config.PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Besides the movement, this checks that the notification's content intent restarts the
     * service with a start latitude extra.
     */
    @Test
    public void startGoesForegroundAndEachTiltSendsAFixThatFollowsIt() {
        startFromMainActivity();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tilt Fake GPS Location", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent restart = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Accelerometer.class.getName(), restart.getComponent().getClassName());
        assertEquals(1111f, restart.getFloatExtra(Config.startLatTag, 0), 0);
        assertTrue(shadowOf(sensorManager()).hasListener(service, accelerometer));

        // tilted towards the user (y) and to the left (x): south and east
        Location fix = tilt(200, -2, 4, 9);
        assertTrue(fix.getLatitude() < Config.startLatDefault);
        assertTrue(fix.getLongitude() > Config.startLonDefault);
        assertTrue(fix.getSpeed() > 0);
        assertEquals(180, Math.abs(fix.getBearing()), 40);
        // the altitude is the ground height of the start point from the elevation service
        assertEquals(36.5, fix.getAltitude(), 0.5);
        // a reading within the update interval is not handled
        assertEquals(fix.getLatitude(), tilt(50, 0, 9, 0).getLatitude(), 0);
        // The reading 50 ms after the handled one is dropped, so this one comes 150 ms after it
        // and must be handled, moving further south.
        assertTrue(tilt(100, 0, 4, 9).getLatitude() < fix.getLatitude());
    }

    @Test
    public void aShakeTogglesStandingAndWalkingAndStandingOnlyDrifts() {
        startFromMainActivity();
        // A reading of magnitude 40, far above gravity, counts as a shake and switches walking to
        // standing.
        tilt(200, 0, 0, 40);
        assertEquals("stopped moving", ShadowToast.getTextOfLatestToast());
        // the pause after a shake keeps it from toggling twice
        tilt(200, 0, 0, 40);
        assertEquals("stopped moving", ShadowToast.getTextOfLatestToast());
        // 1400 ms after the ignored shake, a plain gravity reading records the standing position.
        Location standing = tilt(1400, 0, 0, 9.81f);
        Location drifted = tilt(200, 5, 5, 5);
        assertEquals(standing.getLatitude(), drifted.getLatitude(), 0.05 / 111195);
        // The longitude tolerance is the latitude one divided by cos 52.5°, about 0.609, so it is
        // about 1.64 times as wide.
        assertEquals(standing.getLongitude(), drifted.getLongitude(), 0.05 / 111195 / Math.cos(Math.toRadians(52.5)));
        // This shake comes 1800 ms after the ignored one and 2000 ms after the first, and it
        // toggles back.
        tilt(200, 0, 0, 40);
        assertEquals("started moving", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePositionIsSavedAfterTenSecondsAndARestartResumesFromIt() {
        ServiceController<Accelerometer> controller = startFromMainActivity();
        Location fix = tilt(200, 0, 4, 9);
        // The 10 s jump makes the save due; the all-zero reading only wakes the service.
        tilt(10000, 0, 0, 0);
        // The position is saved as floats, so it is compared with the fix narrowed to float.
        assertEquals((float) fix.getLatitude(), preferences().getFloat(Config.savedLatTag, 0), 0);
        assertEquals((float) fix.getLongitude(), preferences().getFloat(Config.startLonTag, 0), 0);
        assertEquals(Config.speedDefault, preferences().getInt(Config.speedTag, 0));

        // killed, then restarted by the system without an intent: resume from the saved position
        controller.destroy();
        // The null intent makes the service fall back to the saved position instead of intent
        // extras.
        start(null);
        Location resumed = tilt(200, 0, 0, 9.81f);
        // A tolerance of 1e-6 covers the float to double round trip of the saved coordinates.
        assertEquals((float) fix.getLatitude(), resumed.getLatitude(), 1e-6);
        assertEquals((float) fix.getLongitude(), resumed.getLongitude(), 1e-6);
        // the altitude is looked up for the point it resumes from
        assertEquals(36.5, resumed.getAltitude(), 0.5);
    }

    @Test
    public void withNothingSavedARestartStops() {
        // Robolectric starts each test with empty preferences, so an intent without extras leaves
        // no usable coordinates.
        start(new Intent(app, Accelerometer.class));
        assertEquals("Invalid Coordinates. Stop service.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theStopControlStopsTheService() {
        ServiceController<Accelerometer> controller = startFromMainActivity();
        // A second activity is built only to press its stop control.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.stop_button).performClick();
        assertEquals(Accelerometer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded by the shadow application, so the service has to be
        // destroyed here to run its teardown.
        controller.destroy();
        assertEquals("Stopped Service", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(sensorManager()).hasListener(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        // the test provider was removed, so a new start can add it again
        startFromMainActivity();
        assertTrue(shadowOf(sensorManager()).hasListener(service, accelerometer));
    }

    @Test
    public void withoutTheRightToMockLocationsTheServiceStops() {
        // With this off, addTestProvider throws SecurityException during the start.
        ShadowTestProviders.mayMockLocations = false;
        ServiceController<Accelerometer> controller = startFromMainActivity();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the start command that follows does not go foreground or listen to the sensor
        assertFalse(shadowOf(sensorManager()).hasListener(service));
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
        controller.destroy();
    }

    @Test
    public void altitudeComesFromTheElevationServiceAndStaysWithoutAnAnswer() throws Exception {
        // The executor override runs the lookup at once, so ALTITUDE_GLOBAL is already set when
        // the call returns.
        GetAltitudeHelper.getAltitude(48.1371, 11.5754);
        assertEquals(519, Accelerometer.ALTITUDE_GLOBAL, 0);
        // The socket is closed on leaving the block, so its port is free and nothing listens on
        // it.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.elevationUrl = "http://localhost:" + closed.getLocalPort() + "/api/v1/lookup";
        }
        // The connection is refused, the exception is swallowed, and the earlier 519 stays.
        GetAltitudeHelper.getAltitude(39.7392, -104.9903);
        assertEquals(519, Accelerometer.ALTITUDE_GLOBAL, 0);
    }

    @Test
    public void lowMemoryRestartsTheService() {
        startFromMainActivity();
        service.onLowMemory();
        assertEquals("Restarting Fake Location Service automatically", ShadowToast.getTextOfLatestToast());
        // The restart is seen as a new startService call that the shadow application records.
        assertEquals(Accelerometer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
