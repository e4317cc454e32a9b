package zenritor.tilttofakegpslocation;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the elevation web service at Config.elevationUrl for the ground height at a point, off the
 * main thread, and sets Accelerometer.ALTITUDE_GLOBAL from its answer. Without an answer the value
 * stays.
 */
public class GetAltitudeHelper {

    public static void getAltitude(double lat, double lon) {
        new AltitudeTask().execute(lat, lon);
    }

    private static class AltitudeTask extends AsyncTask<Double, Void, Void> {

        @Override
        protected Void doInBackground(Double... params) {
            try {
                URL url = new URL(Config.elevationUrl + "?locations=" + params[0] + "," + params[1]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    // answer: {"results":[{"latitude":..,"longitude":..,"elevation":..}]}
                    String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    Accelerometer.ALTITUDE_GLOBAL = new JSONObject(answer).getJSONArray("results").getJSONObject(0).getDouble("elevation");
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // no answer: the altitude stays as it is
            }
            return null;
        }
    }
}
