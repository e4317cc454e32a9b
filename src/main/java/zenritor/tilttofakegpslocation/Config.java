/*
 * Holds shared constants: the preferences file name, and the intent and preference keys with
 * defaults for the start point, speed factor, drift, accuracy and update interval. It also holds
 * the keys for the saved position and identifiers for ads, maps and an elevation lookup.
 */
package zenritor.tilttofakegpslocation;

/**
 * Application configuration class
 */
public class Config {

    public static String ADMOB_INITIALIZE_ID = "YOUR_ADMOB_APP_ID";
    public static String ADMOB_INTERSTITIAL_ADUNITID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

    public final static  String PREFERENCES_KEY = "TiltToFakeGpsLocation";
    public static  float startLatDefault = 52.51969F;
    public static  float startLonDefault = 13.407022F;
    public static  String startLatTag = "startLat";
    public static  String startLonTag = "startLon";

    public static  int speedDefault = 4;
    public static  String speedTag = "speedFactor";
    public static  int randomnessDefault = 1;
    public static  String randomTag = "randomTag";
    public static  int accuracyDefault = 3; //in meters
    public static  String accuracyTag = "accuracyTag";
    public static  int updateIntervalDefault = 100; //in milliseconds
    public static  String updateIntervalTag = "updateInterval";

    /**
     * Keys under which the service saves the position every ten seconds and from which
     * onStartCommand reads it on a restart.
     */
    public static String savedLatTag = "savedLatitude";
    public static String savedLonTag = "savedLongitude";

    // the elevation web service: GET <url>?locations=LAT,LON
    public static String elevationUrl = "https://api.open-elevation.com/api/v1/lookup";

    public  static final String MapBoxAccessToken= "YOUR_MAPBOX_ACCESS_TOKEN";
}
