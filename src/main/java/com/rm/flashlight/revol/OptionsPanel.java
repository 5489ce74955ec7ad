/*
 * Connects the options screen to SharedPreferences. bindViews restores each switch and the timeout
 * text from their keys, then attaches listeners that write each key as soon as it changes. The
 * restore runs before the listeners are attached, so restoring does not write anything back. The
 * extra buttons only pass ACTION_ codes to the OptionsListener, and a stored haspaid flag hides
 * the in-app and interstitial buttons. saveSettings writes every control again, and
 * isCompassEnabled combines the hardware check with the switch or the stored value.
 */
package com.rm.flashlight.revol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * OptionsPanel manages the options/preferences and extra buttons:
 * - Auto-start, compass, sound, timeout
 * - Light auto-off timeout
 * - Bug report, rating, and paid version section
 * - Advertisement section (handled via callbacks)
 */
public class OptionsPanel {
    final private static String TAG = "OptionsPanel";

    private SwitchCompat autoStartSwitch, compassSwitch, soundSwitch, lightTimeoutSwitch, powerButtonSwitch;
    private EditText timeoutEdit;
    private Button bugReportButton, ratingButton,moreAppsButton, inAppButton;
    private ImageButton interstitialButton;
    private Context context;
    private Handler handler;
    /**
     * bound is set by bindViews and lets saveSettings run; ready is set only by markReady.
     */
    private boolean ready, bound;
    private SharedPreferences prefs;

    private OptionsListener listener;

    // Action type constants
    public static int ACTION_BUG_REPORT = 1, ACTION_RATING = 2, ACTION_IN_APP = 3, ACTION_INTERSTITIAL = 4, ACTION_MORE_APPS = 5;

    // Default preference values
    public static boolean autoStartDefault = true,
                           showCompassDefault = true,
                           soundDefault = true,
                           lightTimeoutDefault = true;

    public OptionsPanel(Context ctx, Handler handler) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        context = ctx;
    }

    /** Detects compass and accelerometer sensors on the device. */
    private boolean hasCompassSensors() {
        // Both compass and accelerometer features are required; any exception from PackageManager
        // counts as no compass.
        try {
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
                    && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void bindViews(View view) {
        bound = true;

        autoStartSwitch = view.findViewById(R.id.option_option_auto_start);
        compassSwitch = view.findViewById(R.id.option_show_compass);
        soundSwitch = view.findViewById(R.id.option_sound);
        lightTimeoutSwitch = view.findViewById(R.id.option_auto_stop);
        timeoutEdit = view.findViewById(R.id.option_torchTimeout);

        ((TextView) view.findViewById(R.id.info_menu_lockscreen)).setText(context
                .getString(R.string.LockScreenMenu).replace("\n", " "));

        // --- Auto-start switch ---
        autoStartSwitch.setChecked(prefs.getBoolean("option_option_auto_start", autoStartDefault));

        // --- Compass switch ---
        if (!hasCompassSensors()) {
            compassSwitch.setChecked(false);
        } else {
            compassSwitch.setChecked(prefs.getBoolean("option_show_compass", showCompassDefault));
        }

        // --- Sound switch ---
        soundSwitch.setChecked(prefs.getBoolean("option_sound", soundDefault));

        // --- Light timeout switch ---
        lightTimeoutSwitch.setChecked(prefs.getBoolean("option_light_timeout", lightTimeoutDefault));

        // --- Timeout value ---
        timeoutEdit.setText(prefs.getString("option_timeout_value", "20"));

        // --- Power button switch ---
        powerButtonSwitch = view.findViewById(R.id.lockscreen_powerbtn);

        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("option_option_auto_start", autoStartSwitch.isChecked()).apply();
            }
        });

        // This switch gets no change listener here; its value is written only by saveSettings.
        powerButtonSwitch.setChecked(prefs.getBoolean("use_power_button", true));

        compassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on without sensors shows a dialog. setChecked(false) then
                // calls this listener again with isChecked false, and that second call stores
                // false through the else branch.
                if (isChecked && !hasCompassSensors()) {
                    // No compass detected — show alert and disable
                    new AlertDialog.Builder(context).setTitle(R.string.info)
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage("Sorry no compass detected on your device")
                            .setPositiveButton(R.string.close, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                    compassSwitch.setChecked(false);
                } else {
                    prefs.edit().putBoolean("option_show_compass", compassSwitch.isChecked()).apply();
                }
            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("option_sound", soundSwitch.isChecked()).apply();
            }
        });

        lightTimeoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("option_light_timeout", lightTimeoutSwitch.isChecked()).apply();
            }
        });

        timeoutEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Values below 1 are replaced with "1"; for example, "0" or "-3" become "1".
                    // Text that is not an integer, including empty text, is stored as typed.
                    int val = Integer.parseInt(s.toString());
                    if (val < 1) {
                        // Replacing the text calls this watcher again with "1", which passes the
                        // check, so it does not loop further.
                        s.replace(0, s.length(), "1", 0, 1);
                    }
                } catch (NumberFormatException ex) {
                    // ignore
                }
                // Runs on every edit, so each keystroke is written to preferences.
                prefs.edit().putString("option_timeout_value", s.toString()).apply();
            }
        });

        // --- Bug report button ---
        bugReportButton = view.findViewById(R.id.bt_snd_bug);
        bugReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionSelected(ACTION_BUG_REPORT);
                }
            }
        });

        // --- Rating button ---
        ratingButton = view.findViewById(R.id.bt_rating);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionSelected(ACTION_RATING);
                }
            }
        });

        // --- In-app, more apps and interstitial buttons (in-app and interstitial only when NOT paid) ---
        inAppButton = view.findViewById(R.id.bt_inapp);
        moreAppsButton = view.findViewById(R.id.bt_more_apps);
        interstitialButton = view.findViewById(R.id.bt_interst);

        // For paid users, the hidden buttons get no click listeners. The more-apps button is
        // always shown.
        if (prefs.getBoolean("haspaid", false)) {
            // Paid user: hide ad-related buttons
            inAppButton.setVisibility(View.GONE);
            interstitialButton.setVisibility(View.GONE);
        } else {
            inAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(ACTION_IN_APP);
                    }
                }
            });

            interstitialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(ACTION_INTERSTITIAL);
                    }
                }
            });
        }

        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionSelected(ACTION_MORE_APPS);
                }
            }
        });
    }

    public void markReady() {
        ready = true;
    }

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    /** Enables or disables all controls in the options panel. */
    public void setControlsEnabled(boolean enabled) {
        // autoStartSwitch stands in for all views: it is null before bindViews and after release.
        // The more-apps and interstitial buttons are not changed here.
        if (autoStartSwitch == null) return;

        autoStartSwitch.setEnabled(enabled);
        compassSwitch.setEnabled(enabled);
        soundSwitch.setEnabled(enabled);
        lightTimeoutSwitch.setEnabled(enabled);
        timeoutEdit.setEnabled(enabled);
        bugReportButton.setEnabled(enabled);
        ratingButton.setEnabled(enabled);
        inAppButton.setEnabled(enabled);
        powerButtonSwitch.setEnabled(enabled);
    }

    public void release() {
        prefs = null;
        autoStartSwitch = null;
        compassSwitch = null;
        soundSwitch = null;
        lightTimeoutSwitch = null;
        timeoutEdit = null;
        bugReportButton = null;
        ratingButton = null;
        inAppButton = null;
        context = null;
        moreAppsButton = null;
        interstitialButton = null;
        listener = null;
        handler = null;
        powerButtonSwitch = null;
    }

    public boolean isCompassEnabled() {
        // Without hardware, always false. Before bindViews it falls back to the stored value,
        // defaulting to true. After binding, the live switch state wins over what is stored.
        if (!hasCompassSensors()) {
            return false;
        }
        if (compassSwitch == null) {
            return prefs.getBoolean("option_show_compass", true);
        }
        return compassSwitch.isChecked();
    }

    /** Saves all current panel settings to preferences. */
    public void saveSettings() {
        // Does nothing before bindViews or after release. Each key is written through its own
        // editor and apply call.
        if (prefs == null || !bound) return;

        try {
            prefs.edit().putBoolean("option_option_auto_start", autoStartSwitch.isChecked()).apply();
            prefs.edit().putBoolean("option_show_compass", compassSwitch.isChecked()).apply();
            prefs.edit().putBoolean("option_sound", soundSwitch.isChecked()).apply();
            prefs.edit().putBoolean("option_light_timeout", lightTimeoutSwitch.isChecked()).apply();
            prefs.edit().putString("option_timeout_value", timeoutEdit.getText().toString()).apply();
            prefs.edit().putBoolean("use_power_button", powerButtonSwitch.isChecked()).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // region --- Interfaces ---

    public interface OptionsListener {
        /**
         * actionType is one of the ACTION_ constants above.
         */
        void onOptionSelected(int actionType);
    }

    // endregion
}
