/*
 * Runs the lock-screen settings section: an on/off switch, a shake-sensitivity seekbar, checkboxes
 * that open system settings, a status line and an animated help image. Every change of switch
 * state or sensitivity is passed to the LockListener. The saved lock state and sensitivity are
 * restored in bindViews and written by savePreferences, which updateLockState calls when
 * disabling. A HandAnimator thread runs while the lock is enabled and is interrupted when it is
 * disabled. bindViews must run before applyLockState or refreshStatus, because both use the views
 * directly.
 */
package com.rm.flashlight.revol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * LockScreenController handles the LockScreen configuration section.
 * It displays an on/off switch, a shake-sensitivity slider,
 * accessibility and battery optimization status, and an animated help image.
 */

public class LockScreenController {
    final private static String TAG = "LockScreenController";

    private SwitchCompat lockSwitch;
    private SeekBar shakeSeekBar;
    private TextView helpText, serviceInfo;
    /**
     * Package-visible because HandAnimator and HandAnimatorTick read it from their threads; each
     * checks it for null after release.
     */
    ImageView helpImage;
    private CheckBox accessibilityBox, batteryBox;
    private View seekBarLayout, contentView;
    private Context context;
    /**
     * Holds at most one running animator; it is interrupted before being replaced or dropped.
     */
    private Thread animator;

    /**
     * Set by bindViews so that savePreferences writes nothing before the views exist.
     */
    private boolean initialized;

    private LockListener listener;
    private SharedPreferences prefs;
    /**
     * Mirrors the seekbar value in the range 0 to 100; 50 is used when nothing is stored.
     */
    private int shakeProgress;
    private PowerManager powerManager;

    public static int MODE_PRIMARY = 1, MODE_SECONDARY = 2;
    private int pageIndex = 0;

    public LockScreenController(Context ctx, Handler handler) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        context = ctx;
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    // region --- Initialization ---

    public void bindViews(View view) {
        initialized = true;

        lockSwitch = view.findViewById(R.id.lockscreen_enabled);
        shakeSeekBar = view.findViewById(R.id.seekBar);
        helpText = view.findViewById(R.id.tv_help);
        helpImage = view.findViewById(R.id.imageViewHelp);
        seekBarLayout = view.findViewById(R.id.layout_seekbar);
        accessibilityBox = view.findViewById(R.id.accessibility_service);
        batteryBox = view.findViewById(R.id.battery_optimization);
        serviceInfo = view.findViewById(R.id.service_info);

        accessibilityBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Failures, such as no activity handling the intent, are printed and ignored.
                    context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        batteryBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // --- Switch ---
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the click has already toggled the switch, so isChecked
                // gives the new state.
                applyLockState(lockSwitch.isChecked());

                // Notify the service when the lock screen is switched off
                if (!lockSwitch.isChecked()) {
                    try {
                        // Only the switch-off transition sends an intent, with installService
                        // false; switching on sends nothing from here.
                        Intent serviceIntent = new Intent(context, FlashlightRevolutionService.class);
                        serviceIntent.putExtra("installService", false);
                        context.startService(serviceIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // --- Shake SeekBar ---
        shakeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Always reports enabled as true, whatever the switch state. It also fires for
                // programmatic changes, such as the setProgress call during the restore below.
                shakeProgress = progress;
                if (listener != null) {
                    listener.onLockChanged(true, shakeProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Restore preferences
        boolean enabled = prefs.getBoolean("lock_enabled", false);
        lockSwitch.setChecked(enabled);
        shakeSeekBar.setEnabled(enabled);
        // Max is set before the restored progress, so the stored value is clamped to 0 to 100.
        shakeSeekBar.setMax(100);
        shakeProgress = prefs.getInt("shake_sensibility", 50);
        shakeSeekBar.setProgress(shakeProgress);

        // Runs the same path as a click, so the restored state also starts or stops the animation
        // and notifies any listener.
        applyLockState(enabled);
    }

    // endregion

    public void setListener(LockListener lockListener) {
        listener = lockListener;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Applies the enabled state of the lock screen to the controls
     * and notifies the listener.
     */
    private void applyLockState(boolean enabled) {
        // Update UI
        shakeSeekBar.setEnabled(enabled);
        accessibilityBox.setEnabled(enabled);
        batteryBox.setEnabled(enabled);

        if (enabled) {
            // The null check stops repeated enables from starting a second animation thread.
            if (animator == null) {
                startAnimation();
            }
            refreshStatus();
        } else {
            if (animator != null) {
                // The interrupt ends the HandAnimator loop at its next sleep. Clearing the field
                // lets the next enable start a new thread.
                animator.interrupt();
                animator = null;
            }
            // 0x7F alpha dims the grey status text to about half; the text itself is left
            // unchanged.
            serviceInfo.setTextColor(0x7FAFAFAF);
        }

        // Notify
        if (listener != null) {
            listener.onLockChanged(enabled, shakeProgress);
        }
    }

    private void startAnimation() {
        if (animator != null) {
            animator.interrupt();
        }
        animator = new HandAnimator(this);
        animator.start();
    }

    /**
     * Enables or disables the lock screen controls; saves the settings when disabling.
     */
    public void updateLockState(boolean enabled) {
        // Before bindViews there are no views, so the call does nothing.
        if (lockSwitch == null) return;

        lockSwitch.setEnabled(enabled);

        // If the switch is off, enabling does nothing further
        if (!lockSwitch.isChecked() && enabled) return;

        shakeSeekBar.setEnabled(enabled);

        if (enabled) {
            if (animator == null) {
                startAnimation();
            }
        } else {
            if (animator != null) {
                animator.interrupt();
                animator = null;
            }
        }

        if (enabled && listener != null) {
            listener.onLockChanged(lockSwitch.isChecked(), shakeProgress);
        }

        if (!enabled) {
            // Preferences are saved only on the disable path.
            savePreferences();
        }
    }

    /** Persists settings to SharedPreferences. */
    public void savePreferences() {
        // Does nothing before bindViews, and after release, which nulls prefs.
        if (prefs == null || !initialized) return;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("lock_enabled", lockSwitch.isChecked());
            editor.putInt("shake_sensibility", shakeProgress);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void release() {
        context = null;
        prefs = null;
        lockSwitch = null;
        shakeSeekBar = null;
        helpText = null;
        helpImage = null;

        if (animator != null) {
            // Interrupted so the animation loop ends instead of running after release.
            animator.interrupt();
        }
        animator = null;

        seekBarLayout = null;
        contentView = null;
        listener = null;
    }

    public interface LockListener {
        void onLockChanged(boolean enabled, int sensitivity);
    }

    /** Refreshes the status checkboxes for accessibility and battery. */
    public void refreshStatus() {
        if (accessibilityBox == null || batteryBox == null) return;

        boolean svcRunning = FlashlightRevolutionService.isServiceRunning();
        // Checks battery optimization for this fixed package name; the checkbox reflects the
        // result.
        boolean batOpt = powerManager.isIgnoringBatteryOptimizations("com.rm.flashlight.revol");

        accessibilityBox.setChecked(svcRunning);
        batteryBox.setChecked(batOpt);

        final int okColor = 0xFF00F000;
        final int warnColor = 0xFFF00000;

        // Green text only when the service is running and battery optimization is ignored;
        // otherwise the red warning text is shown.
        if (svcRunning && batOpt) {
            serviceInfo.setText(R.string.service_info_ok);
            serviceInfo.setTextColor(okColor);
        } else {
            serviceInfo.setText(R.string.service_not_kill_info);
            serviceInfo.setTextColor(warnColor);
        }
    }
}
