/*
 * Shows a settings dialog when a view is clicked, fills it from shared preferences, and writes the
 * values back when Save is pressed. The stored values are a start latitude and longitude, an
 * accuracy, an update interval and two one-based slider levels. onClick inflates the layout and
 * rebinds the widget fields each time, so getCurrentSettings, resetSettings and saveSettings act
 * on the most recently opened dialog's views. Slider listeners keep the chosen zero-based
 * positions in fields, and saveSettings stores them as one-based levels. After a valid save it
 * also moves the map marker and camera through static members of MainActivity.
 */
package zenritor.tilttofakegpslocation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SettingsOnClickListener implements View.OnClickListener {

    private Context mContext;


    /**
     * Opens the private preferences file once and keeps a single editor that every later save
     * reuses.
     */
    public SettingsOnClickListener(Context context) {
        this.mContext = context;
        sharedpreferences = mContext.getSharedPreferences(Config.PREFERENCES_KEY, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
    }

    /**
     * Rebound to the newly inflated dialog's widgets on every onClick.
     */
    private EditText userInputLat;
    private EditText userInputLon;
    private EditText accuracyText;
    private EditText updateIntervalText;

    private DiscreteSlider speedSlider;
    private DiscreteSlider randomSlider;
    /**
     * Zero-based slider positions; the stored levels are these plus one, so position 2 is saved as
     * level 3.
     */
    private int speedPosition;
    private int randomSliderPosition;

    /**
     * Pixel spacing between adjacent tick centres, recomputed by each addTickMarkTextLabels call.
     */
    private int interval;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;


    @Override
    public void onClick(View view) {

        View promptsView = LayoutInflater.from(mContext).inflate(R.layout.settings_prompt, null);

        // set settings_prompt layout to alertdialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);

        userInputLat = promptsView.findViewById(R.id.editLatInput);
        userInputLon = promptsView.findViewById(R.id.editLonInput);
        accuracyText = promptsView.findViewById(R.id.editAccuracy);
        updateIntervalText = promptsView.findViewById(R.id.editUpdateInterval);

        speedSlider = promptsView.findViewById(R.id.speed_slider);
        randomSlider = promptsView.findViewById(R.id.random_movement_slider);

        final RelativeLayout tickMarkLabelsSpeed = promptsView.findViewById(R.id.tick_mark_labels_speed);
        final RelativeLayout tickMarkLabelsRandomness = promptsView.findViewById(R.id.tick_mark_labels_random_movement);

        // Records the new zero-based position and highlights only the label whose child index
        // equals it. The cast assumes the label layout holds only the TextViews added by
        // addTickMarkTextLabels; before they are added the count is zero and nothing is
        // recoloured.
        speedSlider.setOnDiscreteSliderChangeListener(new DiscreteSlider.OnDiscreteSliderChangeListener() {
            @Override
            public void onPositionChanged(int position) {
                speedPosition = position;
                int count = tickMarkLabelsSpeed.getChildCount();
                for (int p = 0; p < count; ++p) {
                    TextView v = (TextView) tickMarkLabelsSpeed.getChildAt(p);
                    if (p == position)
                        v.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    else
                        v.setTextColor(mContext.getResources().getColor(R.color.grey_400));
                }
            }
        });

        // Labels are placed from the measured width, which is zero until layout has run. The work
        // therefore waits for the first global layout, and the listener then unregisters itself so
        // the labels are added only once.
        tickMarkLabelsSpeed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tickMarkLabelsSpeed.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                addTickMarkTextLabels(speedSlider, tickMarkLabelsSpeed);
            }
        });



        randomSlider.setOnDiscreteSliderChangeListener(new DiscreteSlider.OnDiscreteSliderChangeListener() {
            @Override
            public void onPositionChanged(int position) {
                randomSliderPosition = position;
                int count = tickMarkLabelsRandomness.getChildCount();
                for (int i = 0; i < count; ++i) {
                    TextView v = (TextView) tickMarkLabelsRandomness.getChildAt(i);
                    if (i == position)
                        v.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    else
                        v.setTextColor(mContext.getResources().getColor(R.color.grey_400));
                }
            }
        });

        // Same deferred placement for the randomness labels, using that slider's tick count and
        // radius.
        tickMarkLabelsSpeed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tickMarkLabelsRandomness.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                addTickMarkTextLabels(randomSlider, tickMarkLabelsRandomness);
            }
        });

        // Loads the stored values into the new widgets before the dialog is shown; keys that are
        // missing fall back to the Config defaults.
        getCurrentSettings(); // Get current settings


        Button resetButton = promptsView.findViewById(R.id.reset_settings);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSettings();
            }
        });

        // set dialog buttons
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The boolean result is ignored. A button set through the builder
                        // dismisses the dialog whether or not validation passed, so a failed check
                        // only shows its toast.
                        saveSettings();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();



    }

    /**
     * Puts the Config defaults into the widgets and position fields only; nothing is written until
     * Save runs saveSettings.
     */
    private void resetSettings(){
        userInputLat.setText(Float.toString(Config.startLatDefault));
        userInputLon.setText(Float.toString(Config.startLonDefault));
        accuracyText.setText(Integer.toString(Config.accuracyDefault));
        updateIntervalText.setText(Integer.toString(Config.updateIntervalDefault));
        // The slider is given the zero-based index scaled by 100, so a default level of 3 becomes
        // position 200, while the position field gets the unscaled index 2.
        speedSlider.setPosition((Config.speedDefault - 1) * 100);
        randomSlider.setPosition((Config.randomnessDefault - 1) * 100);
        speedPosition = Config.speedDefault - 1;
        randomSliderPosition = Config.randomnessDefault - 1;
    }

    private void getCurrentSettings() {
        userInputLat.setText(Float.toString(sharedpreferences.getFloat(Config.startLatTag,Config.startLatDefault)));
        userInputLon.setText(Float.toString(sharedpreferences.getFloat(Config.startLonTag,Config.startLonDefault)));
        accuracyText.setText(Integer.toString(sharedpreferences.getInt(Config.accuracyTag,Config.accuracyDefault)));
        updateIntervalText.setText(Integer.toString(sharedpreferences.getInt(Config.updateIntervalTag,Config.updateIntervalDefault)));
        // Stored levels are one-based, so a stored level of 4 gives setPosition((4 - 1) * 100) =
        // 300.
        speedSlider.setPosition((sharedpreferences.getInt(Config.speedTag,Config.speedDefault) - 1) * 100);
        randomSlider.setPosition((sharedpreferences.getInt(Config.randomTag,Config.randomnessDefault) - 1) * 100);
    }

    private boolean saveSettings()
    {
        // Unparseable text, such as an empty accuracy field or "abc", makes parseInt or parseFloat
        // throw. The catch below turns that into the generic toast instead of a field-specific
        // one.
        try{
            // negated comparisons so that NaN is rejected as well
            if(userInputLat.getText().toString() == null || userInputLat.getText().toString().length() <= 0 || !(Float.parseFloat(userInputLat.getText().toString()) >= -90) || !(Float.parseFloat(userInputLat.getText().toString()) <= 90))
            {
                Toast.makeText(mContext, "Invalid Latitude", Toast.LENGTH_LONG).show();
                return false;
            }
            else if(userInputLon.getText().toString() == null || userInputLon.getText().toString().length() <= 0 || !(Float.parseFloat(userInputLon.getText().toString()) >= -180) || !(Float.parseFloat(userInputLon.getText().toString()) <= 180))
            {
                Toast.makeText(mContext, "Invalid Longitude", Toast.LENGTH_LONG).show();
                return false;
            }
            else if(Integer.parseInt(accuracyText.getText().toString()) <= 0)
            {
                Toast.makeText(mContext, "Please set an accuracy of 1 or higher", Toast.LENGTH_LONG).show();
                return false;
            }
            else if(Integer.parseInt(updateIntervalText.getText().toString()) <= 0)
            {
                // Only zero or negative values are rejected here, so an interval of 5 passes this
                // check.
                Toast.makeText(mContext, "Please set an update interval of 10ms or higher", Toast.LENGTH_LONG).show();
                return false;
            }

            else {

                // Parsed again because the checks above kept no value; this cannot throw here,
                // since the same strings already parsed during validation.
                float lat = Float.parseFloat(userInputLat.getText().toString());
                float lon = Float.parseFloat(userInputLon.getText().toString());

                // clear() drops every key in this preferences file, not only the six rewritten
                // below, when the batch is committed.
                editor.clear();
                editor.putFloat(Config.startLatTag,lat);
                editor.putFloat(Config.startLonTag,lon);
                editor.putInt(Config.accuracyTag,Integer.parseInt(accuracyText.getText().toString()));
                editor.putInt(Config.updateIntervalTag,Integer.parseInt(updateIntervalText.getText().toString()));
                // Stored one-based, the inverse of the minus one applied in getCurrentSettings.
                editor.putInt(Config.speedTag, speedPosition + 1);
                editor.putInt(Config.randomTag, randomSliderPosition + 1);


                // commit writes synchronously and returns whether it succeeded; that result is not
                // checked.
                editor.commit();

                // Publishes the new start point through MainActivity's static fields so the
                // activity sees it without rereading preferences.
                MainActivity.lastLat = lat;
                MainActivity.lastLon = lon;
                LatLng latLng = new LatLng(lat,lon);

                //update map pointer accordingly
                MainActivity.updateMapMarker(lat,lon);

                CameraPosition position = new CameraPosition.Builder()
                        .target(latLng) // Sets the new camera position
                        .zoom(14) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                // Animates to zoom 14 over 3000 ms. An exception in these map steps still reaches
                // the catch, but only after the preferences have already been committed.
                MainActivity.map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 3000);

                return true;

            }
        }
        catch (Exception ex)
        {
            Toast.makeText(mContext, "Please enter valid Settings", Toast.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Creates one 40dp-wide centred label per tick mark, placed so each label's centre sits over
     * its tick. Tick centres start at the left padding plus the radius and are interval apart. For
     * example, a 1000px width, 64px padding, radius 10 and 5 ticks give an interval of (1000 - 128
     * - 20) / 4 = 213. Two to ten ticks are needed: one tick divides by zero, and more than ten
     * run past tickMarkTexts.
     */
    private void addTickMarkTextLabels(DiscreteSlider discreteSlider, final RelativeLayout tickMarkLabelsRelativeLayout) {
        int tickMarkCount = discreteSlider.getTickMarkCount();

        float r = discreteSlider.getTickMarkRadius();
        int layoutWidth = tickMarkLabelsRelativeLayout.getMeasuredWidth();
        int layoutPadding = DisplayUtility.dp2px(mContext, 32);
        interval = (layoutWidth - (layoutPadding + layoutPadding) - (int) (r + r)) / (tickMarkCount - 1);

        String[] tickMarkTexts =  {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        int tickNumLayoutWidth = DisplayUtility.dp2px(mContext, 40);
        for (int i = 0; i < tickMarkCount; i++) {
            TextView textView = new TextView(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tickNumLayoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setText(tickMarkTexts[i]);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The selected tick's label is highlighted; the slider listener recolors it on a move.
            if (i == (discreteSlider == speedSlider ? speedPosition : randomSliderPosition))
                textView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            else
                textView.setTextColor(mContext.getResources().getColor(R.color.grey_400));
            // Subtracting half the label width centres the label on its tick: with an 80px label,
            // tick 0 at 74px gets a left margin of 34px.
            params.setMargins(layoutPadding + (int) r + i * interval - tickNumLayoutWidth / 2, 0, 0, 0);
            textView.setLayoutParams(params);
            tickMarkLabelsRelativeLayout.addView(textView);
        }
    }

}
