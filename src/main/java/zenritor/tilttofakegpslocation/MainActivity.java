/*
 * Shows a map with a marker on the start point read from the preferences, and turns the start and
 * stop controls into commands for the Accelerometer service. onCreate loads the start coordinates
 * into the static lastLat and lastLon. The map callback then stores the map and its marker in
 * statics, which updateMapMarker and other classes use. Each start press builds its intent from
 * the current statics and from the settings saved at that moment, so settings saved after onCreate
 * still reach the next start.
 */
package zenritor.tilttofakegpslocation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

/**
 * The launcher activity: a map centred on the start point with a marker, and the settings, start
 * and stop controls of the fake location service.
 */
public class MainActivity extends AppCompatActivity {

    // the start point that the start control hands to the service
    public static double lastLat;
    public static double lastLon;
    /**
     * These statics are null until the map callback below has run, and they outlive any single
     * activity instance.
     */
    public static MapboxMap map;
    private static Marker marker;

    private SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedpreferences = getSharedPreferences(Config.PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The coordinates are saved as floats, so once widened to double they keep only float
        // precision. With nothing saved, the Config defaults apply.
        lastLat = sharedpreferences.getFloat(Config.startLatTag, Config.startLatDefault);
        lastLon = sharedpreferences.getFloat(Config.startLonTag, Config.startLonDefault);

        MapView mapView = findViewById(R.id.mapView);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map = mapboxMap;
                LatLng latLng = new LatLng(lastLat, lastLon);
                marker = map.addMarker(new MarkerOptions().position(latLng));
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(14).build()));
            }
        });

        findViewById(R.id.settings_button).setOnClickListener(new SettingsOnClickListener(this));
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built at click time, so it carries whatever lastLat, lastLon and
                // the saved settings hold at that moment.
                startService(getServiceIntent());
            }
        });
        findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An intent that names the service class is enough to stop it, so no extras are
                // added.
                stopService(new Intent(MainActivity.this, Accelerometer.class));
            }
        });
    }

    private Intent getServiceIntent() {
        Intent intent = new Intent(this, Accelerometer.class);
        // the service reads the coordinates with getDoubleExtra and the rest with getIntExtra
        intent.putExtra(Config.startLatTag, lastLat);
        intent.putExtra(Config.startLonTag, lastLon);
        // Each of the four integer settings falls back to its Config default when nothing is saved
        // under its tag.
        intent.putExtra(Config.accuracyTag, sharedpreferences.getInt(Config.accuracyTag, Config.accuracyDefault));
        intent.putExtra(Config.speedTag, sharedpreferences.getInt(Config.speedTag, Config.speedDefault));
        intent.putExtra(Config.randomTag, sharedpreferences.getInt(Config.randomTag, Config.randomnessDefault));
        intent.putExtra(Config.updateIntervalTag, sharedpreferences.getInt(Config.updateIntervalTag, Config.updateIntervalDefault));
        return intent;
    }

    /**
     * Only valid once the map callback has set the marker; before that, marker is still null.
     */
    public static void updateMapMarker(double lat, double lon) {
        marker.setPosition(new LatLng(lat, lon));
    }
}
