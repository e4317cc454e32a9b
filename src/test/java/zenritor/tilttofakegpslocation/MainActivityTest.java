/*
 * Checks MainActivity and its settings dialog under Robolectric. It tests that the map opens on
 * the start point, that the dialog shows the saved values and both sliders' labels, and that a
 * slider drag, reset and save reach the preferences. It also checks that each invalid entry shows
 * its own message and saves nothing, and that saved settings move the map and go into the next
 * start intent. The helpers that open the dialog and press save each idle the main looper
 * afterwards, so work posted to it runs before the assertions.
 */
package zenritor.tilttofakegpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences preferences;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Robolectric starts each test with empty preferences, so tests that need saved values
        // write them before start().
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(Config.PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog openSettings() {
        activity.findViewById(R.id.settings_button).performClick();
        // Idling lets the dialog show and lay out, and the slider labels are only built once it is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setText(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private String getText(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private void save(AlertDialog dialog) {
        // The positive button validates the entries and saves them; idling then runs any work the
        // click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertAt(LatLng latLng, float lat, float lon) {
        // The expected float widens exactly to the double that came from a saved float, so 1e-9
        // only covers the stored form.
        assertEquals(lat, latLng.getLatitude(), 1e-9);
        assertEquals(lon, latLng.getLongitude(), 1e-9);
    }

    /**
     * The label texts run from 1 to 10, while selected is the zero-based tick index, so label "7"
     * is at index 6.
     */
    private void assertLabels(RelativeLayout labels, int selected, int primary, int grey) {
        assertEquals(10, labels.getChildCount());
        for (int i = 0; i < 10; i++) {
            TextView label = (TextView) labels.getChildAt(i);
            assertEquals(Integer.toString(i + 1), label.getText().toString());
            assertEquals(i == selected ? primary : grey, label.getCurrentTextColor());
        }
    }

    @Test
    public void opensWithTheMapAndMarkerOnTheDefaultStartPoint() {
        start();
        assertAt(MainActivity.map.getCameraPosition().target, Config.startLatDefault, Config.startLonDefault);
        assertEquals(14, MainActivity.map.getCameraPosition().zoom, 0);
        assertAt(MainActivity.map.getMarkers().get(0).getPosition(), Config.startLatDefault, Config.startLonDefault);
        assertTrue(activity.findViewById(R.id.start_button).isShown() && activity.findViewById(R.id.stop_button).isShown());
    }

    @Test
    public void settingsDialogIsFilledFromTheSavedSettingsAndSliderMovesColourItsLabel() {
        // Saved speed 7 and randomness 2 are 1-based settings, so they later select label indexes
        // 6 and 1.
        preferences.edit().putFloat(Config.startLatTag, 48.13743f).putFloat(Config.startLonTag, 11.57549f)
                .putInt(Config.accuracyTag, 5).putInt(Config.updateIntervalTag, 200)
                .putInt(Config.speedTag, 7).putInt(Config.randomTag, 2).commit();
        start();
        AlertDialog dialog = openSettings();
        assertEquals("48.13743", getText(dialog, R.id.editLatInput));
        assertEquals("11.57549", getText(dialog, R.id.editLonInput));
        assertEquals("5", getText(dialog, R.id.editAccuracy));
        assertEquals("200", getText(dialog, R.id.editUpdateInterval));

        // once laid out, each slider has its labels 1..10 with the saved one highlighted
        RelativeLayout labels = (RelativeLayout) dialog.findViewById(R.id.tick_mark_labels_speed);
        RelativeLayout randomLabels = (RelativeLayout) dialog.findViewById(R.id.tick_mark_labels_random_movement);
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        int grey = activity.getResources().getColor(R.color.grey_400);
        assertLabels(labels, 6, primary, grey);
        assertLabels(randomLabels, 1, primary, grey);

        // a drag near the third tick settles on it
        DiscreteSlider slider = (DiscreteSlider) dialog.findViewById(R.id.speed_slider);
        // These two lines repeat DiscreteSlider's tick layout, so the touch below lands exactly
        // 2.2 intervals past the first tick.
        float first = slider.getPaddingLeft() + slider.getTickMarkRadius();
        float interval = (slider.getWidth() - slider.getPaddingRight() - slider.getTickMarkRadius() - first) / 9;
        long now = SystemClock.uptimeMillis();
        // onTouchEvent does not check the action, so a single ACTION_DOWN is enough.
        // Math.round(2.2) gives index 2, which differs from 6, so setPosition(200) runs and the
        // listener hears 2.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, first + 2.2f * interval, 5, 0));
        assertLabels(labels, 2, primary, grey);

        // the touched slider saves its new tick, the untouched one the saved position
        save(dialog);
        // The selected index 2 is saved as speed 3; the untouched random slider keeps 2.
        assertEquals(3, preferences.getInt(Config.speedTag, 0));
        assertEquals(2, preferences.getInt(Config.randomTag, 0));
    }

    @Test
    public void resetPutsTheDefaultsBack() {
        preferences.edit().putInt(Config.speedTag, 9).putInt(Config.randomTag, 6).putInt(Config.accuracyTag, 20)
                .putInt(Config.updateIntervalTag, 500).commit();
        start();
        AlertDialog dialog = openSettings();
        setText(dialog, R.id.editLatInput, "1");
        setText(dialog, R.id.editLonInput, "2");
        // Reset is pressed after the coordinates were typed over, so it must also overwrite text
        // the user entered, not just values loaded from the preferences.
        dialog.findViewById(R.id.reset_settings).performClick();
        // The expected text is Float.toString of the defaults, which is how reset formats the
        // coordinates.
        assertEquals(Float.toString(Config.startLatDefault), getText(dialog, R.id.editLatInput));
        assertEquals(Float.toString(Config.startLonDefault), getText(dialog, R.id.editLonInput));
        assertEquals(Integer.toString(Config.accuracyDefault), getText(dialog, R.id.editAccuracy));
        assertEquals(Integer.toString(Config.updateIntervalDefault), getText(dialog, R.id.editUpdateInterval));
        save(dialog);
        // Neither slider was touched, so the saved defaults show that reset also moved both
        // sliders.
        assertEquals(Config.speedDefault, preferences.getInt(Config.speedTag, 0));
        assertEquals(Config.randomnessDefault, preferences.getInt(Config.randomTag, 0));
    }

    @Test
    public void badSettingsShowTheirMessageAndSaveNothing() {
        start();
        // Each case changes one field of the valid set 52, 13, 3, 100, except the last two, whose
        // unparsable or empty text gives the general message.
        String[][] cases = {
                {"91", "13", "3", "100", "Invalid Latitude"},
                {"52", "-181", "3", "100", "Invalid Longitude"},
                {"52", "13", "0", "100", "Please set an accuracy of 1 or higher"},
                {"52", "13", "3", "0", "Please set an update interval of 10ms or higher"},
                {"abc", "13", "3", "100", "Please enter valid Settings"},
                {"52", "13", "", "100", "Please enter valid Settings"},
        };
        for (String[] c : cases) {
            AlertDialog dialog = openSettings();
            setText(dialog, R.id.editLatInput, c[0]);
            setText(dialog, R.id.editLonInput, c[1]);
            setText(dialog, R.id.editAccuracy, c[2]);
            setText(dialog, R.id.editUpdateInterval, c[3]);
            save(dialog);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // Checked after every case, so no entry may be partly saved before the invalid field
            // is found.
            assertTrue(preferences.getAll().isEmpty());
        }
    }

    @Test
    public void goodSettingsAreSavedAndMoveTheMapAndTheNextStart() {
        start();
        AlertDialog dialog = openSettings();
        setText(dialog, R.id.editLatInput, "48.13743");
        setText(dialog, R.id.editLonInput, "11.57549");
        // The update interval field is left as it opened, which passes validation here.
        setText(dialog, R.id.editAccuracy, "7");
        save(dialog);
        assertEquals(48.13743f, preferences.getFloat(Config.startLatTag, 0), 0);
        assertEquals(11.57549f, preferences.getFloat(Config.startLonTag, 0), 0);
        assertEquals(7, preferences.getInt(Config.accuracyTag, 0));
        assertAt(MainActivity.map.getMarkers().get(0).getPosition(), 48.13743f, 11.57549f);
        assertAt(MainActivity.map.getCameraPosition().target, 48.13743f, 11.57549f);
        assertEquals(14, MainActivity.map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.start_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(Accelerometer.class.getName(), intent.getComponent().getClassName());
        // The extra is a double that came from the saved float, so it equals the float widened
        // with no tolerance.
        assertEquals(48.13743f, intent.getDoubleExtra(Config.startLatTag, 0), 0);
        assertEquals(11.57549f, intent.getDoubleExtra(Config.startLonTag, 0), 0);
        assertEquals(7, intent.getIntExtra(Config.accuracyTag, 0));
        // The sliders were not moved, so the intent carries the default speed.
        assertEquals(Config.speedDefault, intent.getIntExtra(Config.speedTag, 0));
    }
}
