/*
 * Hosts a three-tab flashlight screen (torch, shake lock, options) and ties the torch, compass,
 * options and lock-screen controllers to the activity through their listener interfaces. onCreate
 * builds the tabs, sound effects and controllers, and decides whether a full-screen ad is due.
 * Each tab fragment binds its views to a controller when it creates them. Its onResume sets which
 * controls are enabled, and the torch fragment's first view also creates the torch controller.
 * Focus gain registers the battery and stop receivers, and onStop saves state and posts a turn-off
 * notification when the torch is left lit. releaseResources tears everything down when the
 * activity finishes or is destroyed, sharing prefs, handler, soundPool, torchController and
 * notificationId with the other methods.
 */
package com.rm.flashlight.revol;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rm.flashlight.common.ListApp;

import java.util.Random;

/**
 * Every controller callback lands here: toggles and switch state from the compass view, option
 * actions, lock changes and shakes.
 */
public class MainActivity extends AppCompatActivity implements LockScreenController.LockListener, OptionsPanel.OptionsListener, ShakeDetector.ShakeListener, CompassController.CompassCallback {

    private static final String TAG = "MainActivity";
    protected CompassController compassController;
    protected OptionsPanel optionsPanel;
    protected TorchController torchController;
    /**
     * Set once the torch fragment has created its view and cleared by releaseResources. It gates
     * the paid-state reload in onStart and the turn-off notification in onStop.
     */
    protected boolean torchTabActive;
    /**
     * Taken from the "haspaid" preference or from the unlocker signature check. It selects the
     * torch layout and decides whether banner and interstitial ads are set up.
     */
    protected boolean isPaid;
    private ShakeDetector shakeDetector;
    private Handler handler;
    private LockScreenController lockScreenController;
    private int switchOnSoundId;
    private int switchOffSoundId;
    private int shakeSoundId;
    private boolean lockEnabled;
    private BroadcastReceiver stopReceiver;
    private SoundPool soundPool;
    private SharedPreferences prefs;
    private InterstitialAd interstitialAd;
    /**
     * Used when no "interstitial_freq" preference exists: an interstitial becomes due once
     * "ads_seq" reaches this count.
     */
    private final int defaultAdFrequency = 2;
    private FragmentTabHost tabHost;
    /**
     * Set when auto start meets a device without a usable flash. It stops onStop from releasing
     * the torch and onWindowFocusChanged from creating another controller.
     */
    private boolean autoStarted;
    private BillingManager billingManager;
    private BroadcastReceiver batteryReceiver;
    private IntentFilter batteryFilter;

    /**
     * Read from preferences in onCreate and cleared by the torch fragment after its first view, so
     * auto start fires at most once per activity.
     */
    protected boolean autoStart = false;
    /**
     * Zero means no turn-off notification is posted. Otherwise it holds the posted id, which the
     * stop receiver and releaseResources cancel.
     */
    private int notificationId = 0;
    /**
     * Stays -1 until the first battery broadcast arrives; the torch fragment pushes it to the
     * compass only when it is known.
     */
    protected int batteryLevel = -1;
    private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or failing tablet flag is swallowed, leaving the orientation unlocked.
        try {
            // desactive pour les tablettes
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ignored) {
        }

        // Window flags are set before setContentView so the layout is measured without a status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // prefs must be assigned first, because loadPaidState does nothing while prefs is null.
        this.loadPaidState();
        // An unlocker package signed with the same certificate upgrades the app and persists the
        // flag, so later launches skip this check's effect.
        if (!isPaid && hasProUnlocker(this)) {
            prefs.edit().putBoolean("haspaid", true).apply();
            isPaid = true;
        }

        autoStart = prefs.getBoolean("option_option_auto_start", OptionsPanel.autoStartDefault);

        // tabs
        tabHost = findViewById(R.id.tabhost);
        // setup must run before addTab. The tab order torch 0, shake 1, options 2 is the index
        // each fragment's onResume compares against.
        tabHost.setup(this, this.getSupportFragmentManager(), R.id.tab_content);
        tabHost.addTab(
                tabHost.newTabSpec("torch").setIndicator(getString(R.string.TorchMenu)),
                TorchFragment.class, null);
        tabHost.addTab(
                tabHost.newTabSpec("shake").setIndicator(getString(R.string.LockScreenMenu)),
                LockScreenFragment.class, null);
        tabHost.addTab(
                tabHost.newTabSpec("options").setIndicator(getString(R.string.OptionsMenu)),
                OptionsFragment.class, null);

        // A launch carrying the "configure" extra opens the lock-screen tab instead of the torch.
        if (getIntent().hasExtra("configure"))
            tabHost.setCurrentTab(1);
        else
            tabHost.setCurrentTab(0);

        // The tab strip is moved into a horizontal scroll view so wide tabs can scroll. It is
        // inserted at index 0 of the old parent to stay above the content.
        final TabWidget widget = this.findViewById(android.R.id.tabs);
        final LinearLayout parent = (LinearLayout) widget.getParent();
        HorizontalScrollView h = new HorizontalScrollView(this);
        h.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(h, 0);
        parent.removeView(widget);
        h.addView(widget);
        h.setHorizontalScrollBarEnabled(false);

        // sound effects
        try {
            // With one stream at most, a new effect cuts off the one still playing. The three ids
            // loaded here are what playSound and onShake play.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            switchOnSoundId = soundPool.load(this, R.raw.switch_on, 1);
            switchOffSoundId = soundPool.load(this, R.raw.switch_off, 1);
            shakeSoundId = soundPool.load(this, R.raw.shake, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All controllers share the same main-thread handler and report back to this activity.
        compassController = new CompassController(this, handler);
        compassController.setCallback(this);
        optionsPanel = new OptionsPanel(this, handler);
        optionsPanel.setListener(this);
        lockScreenController = new LockScreenController(this, handler);
        lockScreenController.setListener(this);
        lockEnabled = prefs.getBoolean("lock_enabled", false);

        billingManager = new BillingManager(getApplicationContext(), handler);

        // ads (free mode only)
        if (!isPaid) {
            // counter
            int seq = prefs.getInt("ads_seq", 0);
            // "ads_seq" counts finished sessions and is incremented in onStop. With freq 2, the
            // first two sessions raise it to 2, so the third launch qualifies. A freq of 0 or less
            // disables the interstitial entirely.
            int freq = prefs.getInt("interstitial_freq", defaultAdFrequency);
            if (freq > 0) {
                if (seq >= freq) {
                    // 24h delay
                    long lastInterstitialTime = prefs.getLong("LastInterstitialTime", 0);
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms still fits in an int. With no stored
                    // time the default 0 makes the first check pass.
                    if ((System.currentTimeMillis() - lastInterstitialTime) > 24 * 60 * 60 * 1000) {
                        try {
                            interstitialAd = new InterstitialAd(this);
                            interstitialAd.setAdUnitId(adUnitId);
                            final AdRequest ad = new AdRequest.Builder().build();
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    // The time and counter are reset only once an ad has loaded,
                                    // so a failed load leaves the counter due for the next launch.
                                    try {
                                        prefs.edit().putLong("LastInterstitialTime", System.currentTimeMillis()).apply();
                                        prefs.edit().putInt("ads_seq", 0).apply();
                                        interstitialAd.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAdLeftApplication() {
                                    super.onAdLeftApplication();
                                    // Following the ad out of the app closes this activity.
                                    finish();
                                }

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                }
                            });
                            interstitialAd.loadAd(ad);

                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads only the stored flag and does not repeat the unlocker signature check.
     */
    public void loadPaidState() {
        // check in preference
        if (prefs != null)
            isPaid = prefs.getBoolean("haspaid", false);
    }

    /**
     * Called from the torch fragment's view creation and does nothing once a controller exists.
     * With auto start on, turning on is posted to the handler so it runs after the current view
     * setup finishes.
     */
    protected void initTorchController() {
        if (torchController != null)
            return;

        torchController = new TorchController(getApplicationContext());

        // auto start
        if (this.autoStart) {
            // Without a flash, the lock screen switches to its secondary page and the options
            // panel is marked ready. autoStarted keeps this controller alive through onStop.
            if (torchController.isUnsupported()) {
                lockScreenController.setPageIndex(LockScreenController.MODE_SECONDARY);
                optionsPanel.markReady();
                autoStarted = true;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The controller may have been released between posting and running, so it is
                    // checked again here.
                    if (torchController != null) {
                        torchController.turnOn();
                        if (torchTabActive)
                            compassController.updateSwitchImage(true);
                        playSound(true);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The detector is only unregistered here; onStop releases it and onLockChanged can
        // register it again.
        if (shakeDetector != null)
            shakeDetector.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the sensors that onStop stopped.
        if (compassController != null)
            compassController.startSensors();

        // update the GUI state
        if (lockScreenController != null) {
            lockScreenController.refreshStatus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The turn-off notification's intent reaches an existing instance here. "OFF" tears
        // everything down and closes the activity.
        if (intent.hasExtra("start_action")) {
            String action = intent.getStringExtra("start_action");
            if (action.equals("OFF")) {
                releaseResources();
                finish();
            }
        }
    }

    /**
     * Runs on every focus gain, but the null checks register each receiver only once until it is
     * released.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus)
            return;

        try {
            // widget torche est-t-il utiliser?
            if (prefs != null) {
                // A value above zero means a home-screen widget is placed. Its state is reset and
                // the service is told to switch off directly, so the widget and this screen do not
                // both drive the flash.
                if (prefs.getInt("widget_size", 0) > 0) {
                    TorchWidgetProvider.resetTorchState(getApplicationContext());
                    final Intent i = new Intent(getApplicationContext(), FlashlightRevolutionService.class);
                    i.putExtra("directOFF", true);
                    this.startService(new Intent(i));
                }
            }
        } catch (Exception ignored) {
        }

        if (!this.autoStarted) {
            if (torchController == null)
                torchController = new TorchController(getApplicationContext());
            else
                torchController.isOn();
        }

        // battery
        if (batteryReceiver == null) {
            // Each battery broadcast refreshes the level shown on the compass view.
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        final int level = intent.getIntExtra("level", 0);
                        final int scale = intent.getIntExtra("scale", 0);
                        // Whole-percent level with integer division: level 45 on scale 50 gives
                        // 4500 / 50 = 90.
                        batteryLevel = (level * 100) / scale;
                        if (compassController != null)
                            compassController.updateBattery(batteryLevel);
                    }
                }
            };
            batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, batteryFilter);
        }

        if (stopReceiver == null) {
            // The stop broadcasts end a torch that was left on in the background.
            stopReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.rm.flashlight.revol.STOPSELF") ||
                            action.equals("com.rm.flashlight.revol.FORCESTOPSELF")) {
                        // STOPSELF is ignored when the "use_power_button" option (default true) is
                        // off. FORCESTOPSELF skips this check.
                        if (action.equals("com.rm.flashlight.revol.STOPSELF")) {
                            if (!prefs.getBoolean("use_power_button", true))
                                return;
                        }

                        // With no notification posted the torch was not left on by onStop, so the
                        // broadcast is ignored.
                        if (notificationId == 0)
                            return;

                        // The switch image is updated and the torch released before the
                        // notification is cancelled.
                        if (compassController != null)
                            compassController.updateSwitchImage(false);
                        if (torchController != null)
                            torchController.release();
                        torchController = null;

                        if (notificationId != 0) {
                            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(notificationId);
                            notificationId = 0;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rm.flashlight.revol.STOPSELF");
            filter.addAction("com.rm.flashlight.revol.FORCESTOPSELF");
            registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Picks up a "haspaid" value written while the activity was stopped.
        if (torchTabActive)
            this.loadPaidState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Leaving the screen with the torch lit posts a notification whose tap turns it off.
            // This is skipped when finishing, since releaseResources then switches off everything.
            if (torchTabActive) {
                if (!isFinishing()) {
                    if (torchController != null && torchController.isOn()) {
                        showOffNotification();
                    }
                }
            }

            if (shakeDetector != null) {
                shakeDetector.release();
                shakeDetector = null;
            }

            if (compassController != null)
                compassController.stopSensors();
            if (optionsPanel != null)
                optionsPanel.saveSettings();
            if (lockScreenController != null)
                lockScreenController.savePreferences();

            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                batteryFilter = null;
            }

            // A lit torch is kept so the light stays on in the background, as is an auto-started
            // one; only an idle, normally started controller is freed.
            if (torchController != null && !torchController.isOn() && !autoStarted) {
                torchController.release();
                torchController = null;
            }
        } catch (Exception ignored) {

        }

        // Each finished session of the free version raises the interstitial counter that onCreate
        // compares with the frequency.
        if (isFinishing()) {
            if (!isPaid) {
                try {
                    final int seq = prefs.getInt("ads_seq", 0);
                    prefs.edit().putInt("ads_seq", seq + 1).apply();
                } catch (Exception ignored) {

                }
            }
            releaseResources();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finishing (a configuration change), onStop released nothing.
        releaseResources();
        super.onDestroy();
    }

    /**
     * Every step is null-guarded, so a second run after onStop has already released things just
     * skips them. prefs and handler are cleared last because earlier steps may still use them.
     */
    private void releaseResources() {
        try {
            torchTabActive = false;
            if (billingManager != null)
                billingManager.dispose();
            billingManager = null;
            if (shakeDetector != null) {
                shakeDetector.release();
                shakeDetector = null;
            }
            if (compassController != null)
                compassController.stopSensors();
            if (optionsPanel != null)
                optionsPanel.saveSettings();
            if (lockScreenController != null)
                lockScreenController.savePreferences();
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                batteryFilter = null;
            }
            if (torchController != null) {
                torchController.release();
                torchController = null;
            }
            if (stopReceiver != null) {
                unregisterReceiver(stopReceiver);
                stopReceiver = null;
            }
            if (soundPool != null)
                soundPool.release();
            soundPool = null;
            if (compassController != null)
                compassController.release();
            compassController = null;
            if (optionsPanel != null)
                optionsPanel.release();
            optionsPanel = null;
            if (lockScreenController != null)
                lockScreenController.release();
            lockScreenController = null;
            if (torchController != null)
                torchController.release();
            torchController = null;
            // Clearing the tabs removes the fragments' views, which in turn releases the torch
            // fragment's banner ad.
            if (tabHost != null) {
                tabHost.clearAllTabs();
                tabHost.removeAllViews();
                tabHost = null;
            }
            // Removes a pending turn-off notification so it cannot relaunch the activity after
            // teardown.
            if (notificationId != 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                notificationId = 0;
            }
            handler = null;
            prefs = null;
        } catch (Exception ignored) {

        }
    }

    /**
     * Posts a silent notification whose tap relaunches this activity with "start_action" = "OFF".
     */
    private void showOffNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel. The "default" channel is created without
        // sound or badge and matches the id passed to the builder below.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("default", getString(R.string.app_name), importance);
            // Configure the notification channel.
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);
            mChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setSmallIcon(R.drawable.ic_light_icon).setLocalOnly(true).setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentTitle(this.getString(R.string.app_name))
                .setTicker(this.getString(R.string.notif_turn_off))
                .setContentText(this.getString(R.string.notif_turn_off));
        builder.setAutoCancel(true);

        Intent offIntent = new Intent(this, MainActivity.class);
        offIntent.putExtra("start_action", "OFF");
        // CLEAR_TOP with SINGLE_TOP brings back the running instance and delivers the intent to
        // onNewIntent instead of building a new activity.
        offIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        offIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        offIntent.setAction(Intent.ACTION_MAIN);
        offIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setLocalOnly(true);
        // Cancelling the old id before drawing a new one leaves at most one turn-off notification.
        if (notificationId != 0)
            notificationManager.cancel(notificationId);

        // The base is positive and the offset is 0 to 999998, so the sum never overflows an int or
        // becomes 0. That keeps notificationId != 0 a valid "posted" marker.
        notificationId = 2131492908 + new Random().nextInt(999999);
        notificationManager.notify(notificationId, builder.build());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the screen-light activity started by onToggleAction; its return shows
        // the switch as off and plays the off sound.
        if (requestCode == 1) {
            playSound(false);
            if (compassController != null)
                compassController.updateSwitchImage(false);
        }
        try {
            // Any result, including request code 1, is also handed to the billing manager.
            if (billingManager != null)
                billingManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {

        }
    }

    @Override
    public int getToggleIcon(int position) {
        // Only position 1 is handled. It plays the sound of the state being switched to and
        // returns the icon for the next state: a lit torch plays the off sound and returns bt_off.
        if (position == 1) {
            try {
                if (torchController.isOn()) {
                    playSound(false);
                    return R.drawable.bt_off;
                } else {
                    playSound(true);
                    return R.drawable.bt_on;
                }
            } catch (Exception e) {
                // A missing controller throws here and falls back to the off icon.
                return R.drawable.bt_off;
            }
        }
        return R.drawable.bt_off;
    }

    @Override
    public void onToggleAction(int type) {
        // Does nothing until initTorchController has run.
        if (torchController == null)
            return;

        // Only type 1 toggles the torch; other types do nothing. Without a flash the screen
        // light is started instead; its result (request code 1) shows the switch off again.
        if (type == 1) {
            if (torchController.isUnsupported()) {
                final Intent i = new Intent(this, TorchScreenActivity.class);
                i.putExtra("compass", optionsPanel.isCompassEnabled());
                i.putExtra("paid", isPaid);
                // Starting the screen light is posted so it runs after the current callback
                // returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(i, 1);
                    }
                });
            } else if (torchController.isOn())
                torchController.turnOff();
            else
                torchController.turnOn();
        }
    }

    @Override
    public void onSwitchDisabled() {
        // Called when the switch is disabled. It shows the switch as off and turns off a lit
        // torch, ignoring failures.
        try {
            if (compassController != null)
                compassController.updateSwitchImage(false);
            if (torchController != null && torchController.isOn())
                torchController.turnOff();
        } catch (Exception ignored) {

        }
    }

    /**
     * OptionsPanel Listener (options)
     **/
    @Override
    public void onOptionSelected(int id) {
        // Builds a bug-report email with app version, locale, device, OS, paid and unlocker state,
        // and the default launcher, then lets the user pick a mail app.
        if (id == OptionsPanel.ACTION_BUG_REPORT) {
            try {
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "bug report: " + getString(R.string.app_name));
                final StringBuffer buffer = new StringBuffer();
                buffer.append("** " + getString(R.string.describe_prob)).append("\n\n");
                buffer.append("------- DEBUG INFOS -------").append("\n");
                buffer.append(getString(R.string.app_name)).append(" version: ").append(getAppVersion("com.rm.flashlight.revol")).append("\n");
                buffer.append("locale: ").append(getResources().getConfiguration().locale.toString()).append("\n");
                buffer.append("MANUFACTURER: ").append(android.os.Build.MANUFACTURER).append("\n");
                buffer.append("MODEL: ").append(android.os.Build.MODEL).append("\n");
                buffer.append("Device: ").append(android.os.Build.DEVICE).append("\n");
                buffer.append("OS: ").append(android.os.Build.VERSION.RELEASE).append("\n");
                buffer.append("BUILD: ").append(Build.DISPLAY).append("\n");
                buffer.append("PRO: ").append(this.isPaid).append(" UNL:").append(hasProUnlocker(this)).append("\n");
                String defaultLauncher = "?";
                try {
                    // The default launcher is the activity resolving a HOME intent; if it cannot
                    // be resolved the text keeps "?".
                    final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                    launcherIntent.addCategory(Intent.CATEGORY_HOME);
                    final ResolveInfo info = this.getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    defaultLauncher = info.activityInfo.packageName;
                } catch (Exception ignored) {
                }
                buffer.append("Launcher: ").append(defaultLauncher).append("\n");
                i.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                startActivity(Intent.createChooser(i, "Mail"));
            } catch (Exception ignored) {

            }
            return;
        }

        // Opens the store page through the market scheme; a missing store app makes startActivity
        // throw, which is swallowed.
        if (id == OptionsPanel.ACTION_RATING) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("market://details?id=com.rm.flashlight.revol"));
                startActivity(intent);
            } catch (Exception ignored) {

            }
            return;
        }

        // Explains the paid version and sends the user to the unlocker's store page. The purchase
        // takes effect through hasProUnlocker on a later onCreate.
        if (id == OptionsPanel.ACTION_IN_APP) {
            try {
                final StringBuilder builder = new StringBuilder();
                builder.append(getString(R.string.why_get_pro)).append("\n\n");
                builder.append(getString(R.string.buy_pro_remove_ads)).append("\n\n");
                builder.append(getString(R.string.buy_pro_support_us));

                AlertDialog dialog;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setIcon(R.mipmap.ic_launcher);
                dialogBuilder.setTitle(R.string.get_pro_button);
                dialogBuilder.setMessage(builder.toString());
                dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse("market://details?id=com.rm.flashlight.revol.pro.unlocker"));
                        startActivity(intent);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = dialogBuilder.create();
                dialog.show();
            } catch (Exception e) {
            }
        }
        // Loads an interstitial and shows it as soon as it loads, without the counter and 24-hour
        // bookkeeping done in onCreate.
        if (id == OptionsPanel.ACTION_INTERSTITIAL) {
            interstitialAd = new InterstitialAd(this.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            final AdRequest ad = new AdRequest.Builder().build();
            interstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    try {
                        interstitialAd.show();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    finish();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
            });
            interstitialAd.loadAd(ad);
        }
        if (id == OptionsPanel.ACTION_MORE_APPS) {
            final Intent i = new Intent(this, ListApp.class);
            startActivity(i);
        }
    }

    /**
     * Returns the versionCode as text, "" when the package is unknown, and "-" when no package
     * info comes back.
     */
    public String getAppVersion(String packageName) {
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null)
                return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return "-";
    }

    /**
     * Plays the switch sound for the state just reached, but only when the "option_sound"
     * preference allows it.
     */
    private void playSound(boolean switchOn) {
        // option
        final boolean enableSound = prefs.getBoolean("option_sound", OptionsPanel.soundDefault);
        if (!enableSound)
            return;

        // play the sound
        try {
            if (soundPool != null)
                soundPool.play(switchOn ? switchOnSoundId : switchOffSoundId, 1, 1, 0, 0, 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Locking lazily creates the detector, applies the sensitivity and starts listening. Unlocking
     * only unregisters it, so the instance is reused next time.
     */
    @Override
    public void onLockChanged(boolean lock, int sensibility) {
        if (lock) {
            if (shakeDetector == null)
                shakeDetector = new ShakeDetector(this);
            if (shakeDetector != null) {
                shakeDetector.configure(sensibility, this);
                shakeDetector.register();
            }
        } else {
            if (shakeDetector != null)
                shakeDetector.unregister();
        }

        this.lockEnabled = lock;
    }

    /**
     * Gives the shake sound and a 300 ms vibration, then toggles the torch with the matching
     * switch sound. A failure in the feedback is caught before the toggle, so it cannot block the
     * toggle.
     */
    @Override
    public void onShake() {
        try {
            // play sound
            if (soundPool != null) {
                boolean enableSound = prefs.getBoolean("option_sound", OptionsPanel.soundDefault);
                if (enableSound)
                    soundPool.play(shakeSoundId, 1, 1, 0, 0, 1);
            }

            // vibrate
            final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);
        } catch (Exception ignored) {
        }

        if (torchController != null) {
            if (torchController.isOn()) {
                torchController.turnOff();
                playSound(false);
            } else {
                torchController.turnOn();
                playSound(true);
            }
        }
    }

    /*----------------------------------------------
     * Utils
     *---------------------------------------------*/
    private final boolean hasProUnlocker(Context context) {
        // Matches when both packages are signed with the same certificate. An unlocker that is not
        // installed yields a non-match result, so this returns false.
        final PackageManager pm = context.getPackageManager();
        final int res = pm.checkSignatures(context.getPackageName(), "com.rm.flashlight.revol.pro.unlocker");
        return (res == PackageManager.SIGNATURE_MATCH);
    }

    /*------------------------------------------------------------
    * OPTIONS MENU 
    *-----------------------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the activity shows no option items.
        return true;
    }

    /*------------------------------------------------------------
    * FRAGMENTS 
    *-----------------------------------------------------------*/
    public static class OptionsFragment extends Fragment {

        View rootView = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment works only inside MainActivity, which owns the controllers it binds to.
            final MainActivity activity = (MainActivity) this.getActivity();

            rootView = inflater.inflate(R.layout.options, container, false);

            // Binding on every view creation keeps the panel pointing at the current views after
            // the tab is recreated.
            if (activity.optionsPanel != null)
                activity.optionsPanel.bindViews(rootView);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            rootView = null;
            super.onDestroyView();
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                final MainActivity activity = (MainActivity) this.getActivity();

                if (activity.tabHost != null) {
                    int tabIndex = activity.tabHost.getCurrentTab();
                    // Only the visible options tab applies its state: option controls enabled,
                    // torch switch and lock disabled.
                    if (tabIndex == 2) {
                        if (activity.optionsPanel != null)
                            activity.optionsPanel.setControlsEnabled(true);
                        if (activity.compassController != null)
                            activity.compassController.setSwitchEnabled(false);
                        if (activity.lockScreenController != null)
                            activity.lockScreenController.updateLockState(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static class LockScreenFragment extends Fragment {

        View rootView = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final MainActivity activity = (MainActivity) this.getActivity();

            rootView = inflater.inflate(R.layout.lockscreen, container, false);

            // The lock controller is rebound to each newly inflated view.
            if (activity.lockScreenController != null)
                activity.lockScreenController.bindViews(rootView);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            rootView = null;
            super.onDestroyView();
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                final MainActivity activity = (MainActivity) this.getActivity();

                if (activity.tabHost != null) {
                    int tabIndex = activity.tabHost.getCurrentTab();
                    // On the lock tab the lock is active, while the option controls and torch
                    // switch are disabled.
                    if (tabIndex == 1) {
                        if (activity.lockScreenController != null)
                            activity.lockScreenController.updateLockState(true);
                        if (activity.optionsPanel != null)
                            activity.optionsPanel.setControlsEnabled(false);
                        if (activity.compassController != null)
                            activity.compassController.setSwitchEnabled(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static class TorchFragment extends Fragment {

        View rootView = null;
        private AdView adView;
        private LinearLayout adContainer;
        private AdRequest adRequest;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final MainActivity activity = (MainActivity) this.getActivity();

            // The paid layout is chosen when isPaid is set, the other when it is not.
            rootView = inflater.inflate(activity.isPaid ? R.layout.torch_paid : R.layout.torch, container, false);

            if (activity.compassController != null) {
                activity.compassController.bindViews(rootView);
                // The battery level is pushed only after a broadcast has set it.
                if (activity.batteryLevel != -1)
                    activity.compassController.updateBattery(activity.batteryLevel);

                rootView.findViewById(R.id.CompassLayout).setVisibility(activity.optionsPanel.isCompassEnabled() ? View.VISIBLE : View.GONE);
                // On the first view the switch shows on if auto start is pending. After that it
                // mirrors the real torch state, except without a flash, where the screen light
                // handles it.
                if (!activity.torchTabActive) {
                    if (activity.autoStart) {
                        activity.compassController.updateSwitchImage(true);
                    }
                } else {
                    if (activity.torchController != null && !activity.torchController.isUnsupported())
                        activity.compassController.updateSwitchImage(activity.torchController.isOn());
                }

                // Creates the torch controller, firing any auto start, then marks the tab active
                // and clears autoStart so the start happens once.
                activity.initTorchController();
                activity.torchTabActive = true;
                activity.autoStart = false;
            }

            // banner ad (free mode only)
            try {
                // One banner per view instance, free version only. It is placed inside the
                // layout's ad container and released in onDestroyView.
                if (!activity.isPaid && adView == null) {
                    adContainer = new LinearLayout(this.getActivity());
                    adContainer.setOrientation(LinearLayout.VERTICAL);
                    adContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                    adView = new AdView(this.getActivity().getApplicationContext());
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adContainer.addView(adView);

                    ((LinearLayout) rootView.findViewById(R.id.adsLinerLayout)).addView(adContainer);
                }
            } catch (Exception ignored) {

            }

            return rootView;
        }

        /**
         * Destroys the banner and detaches it from its container so the view can be freed.
         */
        private void releaseAds() {
            if (adView != null) {
                if (adRequest != null)
                    adRequest = null;
                adView.removeAllViews();
                adView.setAdListener(null);
                adView.destroy();
            }
            if (adContainer != null)
                adContainer.removeAllViews();

            adContainer = null;
            adView = null;
        }

        @Override
        public void onDestroyView() {
            releaseAds();
            rootView = null;
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (adView != null)
                adView.pause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (adView != null)
                adView.resume();

            try {
                final MainActivity activity = (MainActivity) this.getActivity();

                // A user who became paid while the free layout was showing has the banner hidden
                // and freed on return.
                if (adView != null && activity.isPaid) {
                    adView.setVisibility(View.GONE);
                    releaseAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final MainActivity activity = (MainActivity) this.getActivity();

                if (activity.optionsPanel != null && activity.compassController != null) {
                    // Applies a change to the compass option made on the options tab.
                    activity.compassController.setCompassVisible(activity.optionsPanel.isCompassEnabled());
                }

                if (activity.tabHost != null) {
                    int tabIndex = activity.tabHost.getCurrentTab();
                    // On the visible torch tab, only the torch switch is enabled; option controls
                    // and lock are turned off.
                    if (tabIndex == 0) {
                        if (activity.compassController != null)
                            activity.compassController.setSwitchEnabled(true);
                        if (activity.optionsPanel != null)
                            activity.optionsPanel.setControlsEnabled(false);
                        if (activity.lockScreenController != null) {
                            activity.lockScreenController.updateLockState(false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
