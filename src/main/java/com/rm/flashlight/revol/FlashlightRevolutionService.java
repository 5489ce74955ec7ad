/*
 * Runs as an accessibility service that turns the torch on and off by shaking while the device is
 * locked or a cover is closed. handleIntent reads intent extras in a fixed priority: direct on,
 * direct off, notification cancel, install/uninstall, start action, and finally screen on/off
 * events. A screen-on event on a locked device arms shake detection and starts a polling thread;
 * each shake calls onShake, which toggles lightOn, the torch, sound and vibration. The polling
 * thread also switches the light off after a timeout. It ends when the device unlocks or the
 * screen goes dark with the light off, then calls stopFlashlight, which tears everything down.
 * startShakeDetection, stopFlashlight and onShake are synchronized on the service because the
 * detector callback, the audio focus listener and the polling thread all reach them.
 */
package com.rm.flashlight.revol;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Registers itself as the ShakeDetector listener in startShakeDetection, so detected shakes arrive
 * in onShake.
 */
public class FlashlightRevolutionService extends AccessibilityService implements ShakeDetector.ShakeListener 
{
    /**
     * Static so isServiceRunning can be read without an instance; set in onServiceConnected and
     * cleared in onInterrupt and onUnbind.
     */
    private static boolean serviceRunning = false;
    private static final String TAG = "FlashlightRevolutionService";

    /**
     * Also acts as the run flag of the polling thread: stopFlashlight sets it to null, which ends
     * the loop unless coverClosed is true. It is volatile so that thread sees the change.
     */
    private volatile KeyguardManager keyguardManager;
    private BroadcastReceiver screenReceiver;
    private ShakeDetector    shakeDetector;
    private Thread           timeoutThread;

    // Audio feedback on flashlight toggle
    private static MediaPlayer switchOnSound;
    private static MediaPlayer switchOffSound;

    // Settings read from SharedPreferences
    private int     shakeSensitivity;
    /**
     * soundEnabled, lightTimeoutEnabled, timeoutMinutes and usePowerButton are refreshed from
     * preferences on each screen event.
     */
    private boolean soundEnabled;
    private boolean lightTimeoutEnabled;
    private int     timeoutMinutes;
    private boolean usePowerButton;

    // Runtime state
    private long    lightOnTime;
    private boolean lightOn;
    /**
     * Stops startShakeDetection from arming twice and makes onShake ignore shakes that arrive
     * after stopFlashlight.
     */
    private boolean shakeActive;
    private boolean stopRequested;

  // Accepted values of the "start_action" extra
    private final String turnOnAction  = "turn_on";
    private final String turnOffAction = "turn_off";

    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private boolean audioFocusLost;

    // Debounce: minimum time between toggles in milliseconds
    private long lastToggleTime;
    private long lastEventTime;
    /**
     * Created lazily by startTorch and only on API 23 or later, so on older versions it stays
     * null.
     */
    private TorchController torch;

    // Manufacturer-specific support for Samsung cover devices
    private boolean coverClosed        = false;
    /**
     * Set from the manufacturer string in onServiceConnected and gates all cover handling.
     */
    private boolean samsungDevice      = false;
    /**
     * Loaded on each handleIntent call after the direct-on branch, so that branch never reads
     * preferences.
     */
    private SharedPreferences prefs    = null;

    public static boolean isServiceRunning()
    {
        return serviceRunning;
    }

    private String getManufacturer()
    {
        // Falls back to an empty string so the equalsIgnoreCase call in onServiceConnected never
        // runs on null.
        String mfg = Build.MANUFACTURER;
        return mfg != null ? mfg : "";
    }

    private void setReceiverEnabled( boolean enabled )
    {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        try
        {
            ComponentName receiver = new ComponentName( this, IntentBroadcastReceiver.class );
            PackageManager pm = this.getPackageManager();

            // DONT_KILL_APP lets the change apply without the system stopping this app's process.
            pm.setComponentEnabledSetting( receiver, state, PackageManager.DONT_KILL_APP );
        }
        catch( Exception e )
        {
        }
    }

    private void broadcastToggle( boolean isOn )
    {
        Intent toggleIntent = new Intent( "com.rm.flashlight.revol.SETON" );
        // setAction replaces the action passed to the constructor. The extra is a double, for
        // example current time plus a value from 0 up to 10000.
        toggleIntent.setAction( isOn ? "com.rm.flashlight.revol.SETON" : "com.rm.flashlight.revol.SETOFF" );
        toggleIntent.putExtra( "random", System.currentTimeMillis() + ( Math.random() * 10000 ) );
        sendBroadcast( toggleIntent );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand( intent, flags, startId );
        this.handleIntent( intent );

        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which handleIntent ignores.
        return START_STICKY;
    }

    public void handleIntent( Intent intent )
    {
        if( intent == null )
        {
        	return;
        }

        Bundle extras = intent.getExtras();
        boolean directON = extras != null && extras.containsKey("directON");

        // Turns the torch on directly without arming shake detection; lightOn is still set so the
        // state and the broadcast agree.
        if( directON )
        {
            this.startTorch();
            this.lightOn     = true;
            this.lightOnTime = System.currentTimeMillis();
            this.broadcastToggle( true );
            return;
        }

        try
        {
            // packageName + "_preferences" is the same file the default preferences use, opened
            // here in multi-process mode; if that call throws, the default preferences object is
            // used.
            this.prefs = getSharedPreferences( this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS );
        }
        catch( Exception e )
        {
            this.prefs = PreferenceManager.getDefaultSharedPreferences( this.getApplicationContext() );
        }

        boolean directOFF = extras != null && extras.containsKey("directOFF");

        if( directOFF )
        {
            this.stopTorch();
            this.lightOn = false;
            this.broadcastToggle( false );

            // With lock_enabled off, the service stops itself after switching the light off;
            // stopRequested is set before stopSelf.
            if( !this.prefs.getBoolean( "lock_enabled", false ) )
            {
                this.stopRequested = true;
                this.stopSelf();
            }

            return;
        }

        if( extras != null && extras.containsKey( "notify_started" ) )
        {
            int notificationId = intent.getIntExtra( "notify_started", 0 );

            // An id of 0, which is also the default when the extra is not an int, is treated as no
            // notification to cancel.
            if( notificationId != 0 )
            {
                try
                {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                  notificationManager.cancel( notificationId );
                }
                catch( Exception e )
                {
                }
            }

            return;
        }

        if( extras != null && extras.containsKey( "installService" ) )
        {
            // Defaults to true, so a key of the wrong type counts as install. Install does not
            // return and falls through to the later checks.
            boolean install = intent.getBooleanExtra( "installService", true );

            if( install )
            {
            	this.setReceiverEnabled(true);
            }
            else
            {
                this.setReceiverEnabled( false );
                this.stopRequested=true;

                // disableSelf exists only from API 24; on older versions only stopSelf runs.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                {
                	this.disableSelf();
                }

                this.stopSelf();
                return;
            }
        }

        if( extras != null && extras.containsKey("start_action") )
        {
            String action = extras.getString("start_action");

            if( action == null )
            {
                return;
            }

            // Each case toggles only when the current state differs, and it goes through onShake.
            // onShake returns at once unless shake detection is armed, so a "turn_on" sent while
            // unarmed changes nothing.
            if( action.equalsIgnoreCase( this.turnOnAction ) && !this.lightOn )
            {
                this.onShake();
            }
            else if( action.equalsIgnoreCase( this.turnOffAction ) && this.lightOn )
            {
                this.onShake();
            }

            return;
        }

        // Registers the screen receiver if onServiceConnected has not; this path leaves out the
        // cover actions.
        if( screenReceiver == null )
        {
            try
            {
                IntentFilter screenFilters = new IntentFilter( Intent.ACTION_SCREEN_ON );
                screenFilters.addAction( Intent.ACTION_SCREEN_OFF );

                screenReceiver = new IntentBroadcastReceiver();
                this.registerReceiver( screenReceiver, screenFilters );
            }
            catch( Exception e )
            {
            }
        }

        // Load user preferences
        shakeSensitivity    = prefs.getInt(     "shake_sensibility",        50);
        soundEnabled        = prefs.getBoolean( "option_sound", OptionsPanel.soundDefault);
        lightTimeoutEnabled = prefs.getBoolean( "option_light_timeout", OptionsPanel.lightTimeoutDefault);
        usePowerButton      = prefs.getBoolean( "use_power_button", true);

        try
        {
            // The timeout is stored as a string; a non-numeric value such as "abc" falls back to
            // 20 minutes.
            timeoutMinutes = Integer.parseInt( prefs.getString("option_timeout_value", "20") );
        }
        catch( Exception e )
        {
            timeoutMinutes = 20;
        }

        // Create MediaPlayer instances on first use
        if( switchOnSound == null )
        {
        	switchOnSound  = MediaPlayer.create( this, R.raw.switch_on );
        	switchOffSound = MediaPlayer.create( this, R.raw.switch_off );
        }

        // Intents without this extra are handled as a screen-on event.
        boolean screenOff = intent.getBooleanExtra( "ACTION_SCREEN_OFF", false );

        // Cover handling applies only on the manufacturer matched in onServiceConnected, and only
        // when the cover-open extra is present. Opening the cover switches everything off and
        // returns; closing it sets coverClosed and handling continues.
        if( this.samsungDevice && intent.getExtras() != null && intent.getExtras().get("SAMSUNG_SCOVER_OPEN") != null )
        {
            try
            {
                boolean coverOpen = intent.getBooleanExtra( "SAMSUNG_SCOVER_OPEN", false );

                if( coverOpen )
                {
                    this.coverClosed = false;
                    this.stopFlashlight();
                    this.broadcastToggle( false );
                    return;
                }
                else
                {
                	this.coverClosed = true;
                }
            }
            catch( Exception e )
            {
            	e.printStackTrace();
            }
        }

        if( !screenOff )
        {
            this.lastEventTime = System.currentTimeMillis();

            // With the cover closed, detection is armed whether or not the keyguard is locked.
            if( this.samsungDevice && this.coverClosed )
            {
            	this.startShakeDetection();
                return;
            }

            // When the power button is in use and the light is on, waking the screen switches it
            // off. If the keyguard is locked, the next step arms detection again because
            // stopFlashlight cleared shakeActive.
            if( this.usePowerButton && this.lightOn )
            {
            	this.stopFlashlight();
            }

            // Assigned before startShakeDetection because the polling loop keeps running only
            // while this field is non-null.
            this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if( this.keyguardManager.isKeyguardLocked() )
            {
            	this.startShakeDetection();
            }
            else
            {
            	this.stopFlashlight();
            }
        }
        else if( !this.usePowerButton && !this.lightOn )
        {
        	this.stopFlashlight();
            this.broadcastToggle( false );
        }
    }

    private void startTorch()
    {
        // Below API 23 this does nothing, so onShake can still flip lightOn without any torch
        // change.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if( this.torch == null )
            {
            	this.torch = new TorchController(this);
            }

            this.torch.turnOn();
        }
    }

    private void stopTorch()
    {
    	// Turns the light off, then releases the controller and drops it so the next startTorch
    	// builds a fresh one.
    	this.pauseTorch();

        if( torch != null )
        {
            try
            {
            	this.torch.release();
            }
            catch( Exception e )
            {
            }

            this.torch = null;
        }
    }

    private synchronized void startShakeDetection()
    {
        if( shakeActive )
        {
        	return;
        }

        // A null torch at arming time triggers a force-stop broadcast. Any failure to send it is
        // ignored and arming continues.
        if( this.torch == null )
        {
            try
            {
                Intent intent = new Intent( "com.rm.flashlight.revol.FORCESTOPSELF" );
                intent.setAction( "com.rm.flashlight.revol.FORCESTOPSELF" );
                intent.putExtra( "random", System.currentTimeMillis() + ( Math.random() * 10000 ) );
                sendBroadcast( intent );
            }
            catch( Exception e )
            {
            }
        }

        if( this.audioFocusListener == null )
        {
        	this.setupAudioFocus();
        }

        if( this.shakeDetector == null )
        {
        	this.shakeDetector = new ShakeDetector(getApplicationContext());
        }

        // Reconfigured with the current sensitivity on every arming, since a new detector is built
        // after each stopFlashlight.
        shakeDetector.configure( shakeSensitivity, this );
        shakeDetector.register();

        shakeActive = true;
        // A new polling thread is started on each arming; the shakeActive guard above keeps a
        // second one from starting while one is armed.
        this.timeoutThread = new Thread()
        {
            @Override
            public void run()
            {
                // wait while the device stays locked or the cover stays closed
                Display display = null;

                try
                {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    display = windowManager.getDefaultDisplay();
                }
                catch( Exception e )
                {
                	e.printStackTrace();
                }

                // Polls every 500 ms; an interrupt during sleep ends the loop and still reaches
                // stopFlashlight.
                while( keyguardManager != null || coverClosed )
                {
                    try
						{Thread.sleep(500);}
                    catch( Exception e )
							{break;}

                    // check for timeout
                    if( lightOn && lightTimeoutEnabled && System.currentTimeMillis() - lightOnTime > timeoutMinutes * 60000)
                    {
                        lightOnTime = System.currentTimeMillis();
                        onShake();
                    }

                    // Copied to a local because stopFlashlight on another thread can null the
                    // field between the check and the call.
                    KeyguardManager keyguard = keyguardManager;

                    if( keyguard != null && !keyguard.isKeyguardLocked() )
                    {
						break;
                    }
                    else
                    {
                    	 // Break immediately if the flashlight is off and the screen has turned off

                        if( !lightOn && display != null && display.getState() == Display.STATE_OFF )
                        {
                        	break;
                        }
                    }
                }

                // Runs however the loop ended, releasing the detector, focus and torch and
                // clearing keyguardManager.
                stopFlashlight();
            }
        };
        timeoutThread.start();
    }

    /**
     * Requests focus only when no music is playing; the listener switches a lit torch off through
     * onShake on transient or permanent loss.
     */
    private void setupAudioFocus()
    {
        try
        {
            AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );

            if( !audioManager.isMusicActive() )
            {
                this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
                {
                    @Override
                    public void onAudioFocusChange( int focusChange )
                    {
                        if( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
                        {
                        	audioFocusLost = true;
                            if( lightOn )
                            {
                            	onShake();
                            }
                        }
                        else if( focusChange == AudioManager.AUDIOFOCUS_GAIN )
                        {
                        	audioFocusLost = false;
                        }
                        else if( focusChange == AudioManager.AUDIOFOCUS_LOSS )
                        {
                        	audioFocusLost = true;
                            if( lightOn )
                            {
                            	onShake();
                            }
                        }
                    }
                };

                // If focus is refused, the listener is dropped and audioFocusLost is set, which
                // makes onShake refuse to turn the light on.
                int focusRequestResult = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                if( focusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
                {
                    audioManager.abandonAudioFocus( this.audioFocusListener );
                    this.audioFocusListener = null;
                    this.audioFocusLost = true;
                }
                else
                {
                	this.audioFocusLost = false;
                }
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Full teardown shared by the polling thread, screen events and releaseResources; it does not
     * broadcast the new state.
     */
    private synchronized void stopFlashlight()
    {
    	this.pauseTorch();
    	this.audioFocusLost = false;

        if( shakeDetector != null )
        {
        	shakeDetector.unregister();
        	shakeDetector.release();
        	shakeDetector = null;
        }

        this.shakeActive = false;

        if( this.audioFocusListener != null )
        {
            try
            {
                AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
                audioManager.abandonAudioFocus( this.audioFocusListener );
            }
            catch( Exception e )
            {
            }
            finally
            {
            	this.audioFocusListener = null;
            }
        }

        if( torch != null )
        {
            try
            {
            	torch.release();
            }
            catch( Exception e )
            {
            }

            this.torch = null;
        }

        // Clearing this ends the polling loop at its next check unless a cover is closed.
        this.keyguardManager = null;

        this.lightOn = false;
    }

    private void pauseTorch()
    {
        if( torch != null )
        {
            try
            {
            	torch.turnOff();
            }
            catch( Exception e )
            {
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public synchronized void onShake()
    {
        if( !shakeActive )
        {
            return;
        }

        // Debounce
        if( ( System.currentTimeMillis() - lastToggleTime ) < 300 )
        {
        	return;
        }

        lastToggleTime = System.currentTimeMillis();

        // Focus is requested again on each toggle while no listener is held, for example after a
        // refused request.
        if( this.audioFocusListener == null )
        {
        	this.setupAudioFocus();
        }

        // Without audio focus the light can still be turned off but not on.
        if( this.audioFocusLost && !this.lightOn )
        {
        	return;
        }

        if( !this.audioFocusLost )
        {
            try
            {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService( Context.VIBRATOR_SERVICE );
                vibrator.vibrate(300);
            }
            catch( Exception e )
            {
            }
        }

        this.lightOn = !this.lightOn;

        if( this.soundEnabled )
        {
            try
            {
                if( this.lightOn )
                {
                    // A MediaPlayer that is stopped must be prepared again before start, so a
                    // sound still playing is restarted from the beginning.
                    if( switchOnSound.isPlaying() )
                    {
                    	switchOnSound.stop();
                    	switchOnSound.prepare();
                    }

                    switchOnSound.start();
                }
                else
                {
                    if( switchOffSound.isPlaying() )
                    {
                    	switchOffSound.stop();
                    	switchOffSound.prepare();
                    }

                    switchOffSound.start();
                }
            }
            catch( Exception e )
            {
            }
        }

        if( this.lightOn )
        {
        	// Recorded before the torch starts so the polling thread measures the timeout from
        	// this toggle.
        	this.lightOnTime = System.currentTimeMillis();
        	this.startTorch();
        }
        else
        {
        	this.pauseTorch();
        }
    }

    @Override
    public void onInterrupt()
    {
    	serviceRunning = false;
    	this.releaseResources();
    }

    @Override
    public void onAccessibilityEvent( AccessibilityEvent accessibilityEvent )
    {
    }

    @Override
    public void onServiceConnected()
    {
    	serviceRunning  = true;
    	this.samsungDevice = this.getManufacturer().equalsIgnoreCase("samsung");

        if( screenReceiver == null )
        {
            try
            {
                IntentFilter screenFilters = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenFilters.addAction( Intent.ACTION_SCREEN_OFF );

                // The cover actions are added only on the matched manufacturer, and only when the
                // receiver is first registered here.
                if( this.samsungDevice )
                {
                    screenFilters.addAction( "com.samsung.cover.open" );
                    screenFilters.addAction( "com.samsung.ssrm.cover_open" );
                }

                screenReceiver = new IntentBroadcastReceiver();
                this.registerReceiver(screenReceiver, screenFilters);
            }
            catch( Exception e )
            {
            }
        }
    }

    @Override
    public boolean onUnbind( Intent intent )
    {
    	serviceRunning = false;
    	this.releaseResources();

        return super.onUnbind( intent );
    }

    /**
     * Releases focus, torch and receiver, then runs stopFlashlight and frees the shared players.
     * The outer catch means an exception in one step skips every step after it.
     */
    private void releaseResources()
    {
        try
        {
            if( this.audioFocusListener != null )
            {
                try
                {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(this.audioFocusListener);
                }
                catch( Exception ignored )
                {
                }
                finally
                {
                	this.audioFocusListener = null;
                }
            }

            if( torch != null )
            {
                try
                {
                	torch.release();
                }
                catch( Exception e )
                {
                }
            }

            this.torch = null;

            if( screenReceiver != null )
            {
            	this.unregisterReceiver( screenReceiver );
            }

            screenReceiver = null;
            this.stopFlashlight();

            if( switchOnSound != null )
            {
            	switchOnSound.release();
            }

            if( switchOffSound != null )
            {
            	switchOffSound.release();
            }

            // Nulling the static players lets the next screen event create them again.
            switchOnSound  = null;
            switchOffSound = null;
        }
        catch( Exception ignored )
        {
        }
    }
}
