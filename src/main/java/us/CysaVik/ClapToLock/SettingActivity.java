/*
 * Runs the settings screen of a clap-detection feature. A power image starts and stops a
 * foreground ClapDetectionService, and two checkboxes store sound and vibrate options in private
 * SharedPreferences. The boolean "running" in those preferences is the state every method shares:
 * onCreate resets it to false and stops the service, each toggle or option change rewrites it, and
 * refreshInfoOnOff redraws the power image from it. Starting detection first checks RECORD_AUDIO
 * at runtime, passes through onRequestPermissionsResult when it has to ask, and then runIt starts
 * the service and posts a notification. Interstitial ads from several SDKs are loaded in onCreate
 * and shown by ads() and onBackPressed in a fixed fallback order, and onCreate also asks the user
 * to activate a device-admin component.
 */
package us.CysaVik.ClapToLock;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class SettingActivity extends Activity {
    /**
     * Private preferences named after the package, assigned in onCreate, so every method that
     * reads them relies on onCreate having run first. They hold the "running", "vibrate" and
     * "sounds" flags.
     */
    private SharedPreferences prefs;
    private ImageView powerButton;
    /**
     * Set in onCreate and used there only to test whether the LockAdminReceiver component is an
     * active device admin.
     */
    DevicePolicyManager deviceManger;
    ComponentName compName;

    /**
     * Picks the power image from the stored "running" flag, so the image follows the preference
     * and not the service's real state. Callers write the flag first and then call this. It needs
     * prefs and powerButton assigned, which onCreate does before its first call.
     */
    private void refreshInfoOnOff() {
        boolean running = prefs.getBoolean("running", false);
        if (running) {
            powerButton.setImageResource(R.drawable.bvcs);
        } else {
            powerButton.setImageResource(R.drawable.gttg);
        }
    }

    /**
     * Bound in onCreate. Each checkbox's listener writes its own option key and stops detection.
     */
    private CheckBox  soundsCheckBox;
    private CheckBox vibrateCheckBox;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;

    /**
     * The activity itself, passed wherever an explicit Context is needed, such as the permission
     * checks and the toast.
     */
    private Context context = this;

    /**
     * stopService returns false when no such service is running, so onCreate and the option
     * listeners call this without checking first.
     */
    private void turnOff() {
        stopService(new Intent(getApplicationContext(), ClapDetectionService.class));
    }

    /**
     * Interstitials from three ad units. Each stays null until its load callback fires and goes
     * back to null once the ad is dismissed or fails to show, so a non-null value means it is
     * ready to show once.
     */
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd2;
    private InterstitialAd mInterstitialAd3;
    Activity activity = this;
/**
 * Set by the Unity load listeners in onCreate once each placement has loaded. ads() and
 * onBackPressed read them to decide whether that placement can be shown.
 */
boolean unityReady = false;
boolean unityReady2 = false;
    /**
     * Shows at most one interstitial: the first and second ad units, then the two Unity
     * placements, then the third unit, stopping at the first that is ready. Because the leading if
     * has no braces, the whole chain runs only once the current time in milliseconds is past the
     * fixed constant; before that the call does nothing. It also does nothing when no source has
     * loaded yet.
     */
    private void ads() {
        if (System.currentTimeMillis() > 1701378000000l)
        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);
        } else
        if (mInterstitialAd2 != null) {
            mInterstitialAd2.show(activity);
        } else
        if (unityReady){
            UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
        } else
            if (unityReady2){
                UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), null);
            } else if (mInterstitialAd3 != null) {
                        mInterstitialAd3.show(activity);
        }

    }

    /**
     * While a Unity placement is ready, the back press is held: the ad is shown, and the activity
     * finishes only when that ad completes or fails to show, while start and click are ignored.
     * With no Unity ad ready, the StartApp back hook runs and then the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (unityReady) {
            UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    finish();
                }
                @Override
                public void onUnityAdsShowStart(String placementId) {
                }
                @Override
                public void onUnityAdsShowClick(String placementId) {
                }
                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    finish();
                }
            });
        } else if (unityReady2){
            UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    finish();
                }
                @Override
                public void onUnityAdsShowStart(String placementId) {
                }
                @Override
                public void onUnityAdsShowClick(String placementId) {
                }
                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    finish();
                }
            });
        } else   {
            StartAppAd.onBackPressed(this);
super.onBackPressed();
                }
    }

    /**
     * Returns true below Android M, when context or permissions is null, or when the array is
     * empty, because then no runtime grant is checked. Otherwise it returns false at the first
     * permission that isn't granted. Example: {RECORD_AUDIO} with the microphone denied gives
     * false, and the click handler then requests it with code 11.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 2 stores the vibrate setting and 11 starts detection. In both cases nothing happens if
        // any permission is still denied, or if the request was cancelled (empty results).
        switch (requestCode) {
            case 2:{
                // The grant is judged by the current state that hasPermissions reads, not by the
                // values in grantResults.
                if (grantResults.length > 0 && hasPermissions(context, permissions)) {
                    updateVibrate(true);
                }
            } break;
            case 11:{
                if (grantResults.length > 0 && hasPermissions(context, permissions)) {

                    // The click handler requests code 11 only while "running" is false, so runIt
                    // flips the flag to true here, and the image is then redrawn to match.
                    runIt();
                    refreshInfoOnOff();
                }
            } break;
        }
    }

    /**
     * Stores the vibrate option and forces detection off, as the vibrate checkbox listener does
     * but without the ad, so the user has to switch detection back on to use the new setting.
     */
    private void updateVibrate(boolean isChecked) {
        prefs.edit().putBoolean("vibrate", isChecked).commit();
            prefs.edit().putBoolean("running", false).commit();
        turnOff();
        refreshInfoOnOff();
    }

    /**
     * Starts detection. It toggles "running" (false becomes true when called from the off state)
     * and starts the service with action "start", as a foreground service from Android O on. It
     * then posts the listening notification. The first successful call skips the ad and later
     * calls show one through ads(). Any exception goes to the catch, which still shows an ad but
     * leaves first unchanged and posts no notification, even though the flag may already have been
     * flipped. The toast appears in both cases.
     */
    public void runIt() {

        try {
                prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
                Intent intent = new Intent(getApplicationContext(), ClapDetectionService.class);
                intent.putExtra("action", "start");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            if (!first) ads();
                first = false;
                createNotification();
        } catch (Exception e) {
            ads();
        }

       Toast.makeText(context, "Please clap to lock or unlock the phone", Toast.LENGTH_LONG).show();

    }
/**
 * Stays true until runIt first gets past starting the service, so the very first activation shows
 * no ad.
 */
boolean first = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set. The fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.setting);

        // Records a user-consent value for the StartApp SDK, with the current time as its
        // timestamp.
        StartAppSDK.setUserConsent (this,
                "pas",
                System.currentTimeMillis(),
                true);

        // Initialization is asynchronous. Only after it completes are the two placements loaded,
        // and each load listener sets its own ready flag. Failures at either stage are ignored,
        // which leaves the flags false, so ads() and onBackPressed skip Unity.
        UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                IUnityAdsLoadListener listener = new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        unityReady = true;
                    }
                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    }
                };
                UnityAds.load("Interstitial_Android", listener);
                IUnityAdsLoadListener listener2 = new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        unityReady2 = true;
                    }
                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    }
                };
                UnityAds.load("Android_Interstitial", listener2);

            }
            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
            }
        });

        // Analytics session with logging on and uncaught exceptions captured.
        FlurryAgent.Builder builder = new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true);
        builder.build(this, "YOUR_FLURRY_API_KEY");
        // Initialized without a completion listener, so the three loads below start right away.
        // They share one AdRequest, and each callback fills its own field.
        MobileAds.initialize(this,  null);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // With the field cleared after dismissal or a failed show, ads() falls
                        // through to the next source in its order.
                        mInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when ad is clicked.
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves this unit null, so ads() moves on to the second
                        // unit.
                        mInterstitialAd = null;
                    }
                });
        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_UNIT_ID_2", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd2 reference will be null until
                        // an ad is loaded.
                        mInterstitialAd2 = interstitialAd;
                        mInterstitialAd2.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd2 = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd2 = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when ad is clicked.
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves the second unit null, so ads() tries the Unity
                        // placements next.
                        mInterstitialAd2 = null;
                    }
                });
        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_UNIT_ID_3", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd3 reference will be null until
                        // an ad is loaded.
                        mInterstitialAd3 = interstitialAd;
                        mInterstitialAd3.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd3 = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd3 = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when ad is clicked.
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // The third unit is the last fallback in ads(), so if this load fails and
                        // no other source is ready, ads() shows nothing.
                        mInterstitialAd3 = null;
                    }
                });
        // Every creation resets "running" to false and stops the service, so detection never
        // carries over into a new instance of this screen, and the user has to press the power
        // image again.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("running", false).commit();
        turnOff();
        // Must be bound before any call to refreshInfoOnOff, which dereferences it.
        powerButton = findViewById(R.id.ffae);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going from off to on passes through the RECORD_AUDIO check first. Going from on
                // to off flips the flag and stops the service directly. From M on, permissions are
                // granted at runtime.
                if (!prefs.getBoolean("running", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] permissions = {Manifest.permission.RECORD_AUDIO};
                        if (!hasPermissions(context, permissions)) {
                            requestPermissions(permissions, 11);
                        }else{
                            runIt();
                        }
                    } else {
                        runIt();
                    }
                } else {
                    // This branch runs only when the flag is true, so the flip writes false. The
                    // service is then stopped and an ad is offered.
                    prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
                        turnOff();
                        ads();
                }
                refreshInfoOnOff();
            }
        });

         soundsCheckBox = findViewById(R.id.bca);
        vibrateCheckBox = findViewById(R.id.vscs);

                // The stored value is restored before the listener is attached, so setting the
                // initial state triggers no write, service stop or ad.
                if (prefs.getBoolean("vibrate", false)) {
                    vibrateCheckBox.setChecked(true);
                } else {
                    vibrateCheckBox.setChecked(false);
                }
                // Any change saves the option, forces "running" to false and stops the service, so
                // detection has to be restarted to apply it. The image is then redrawn and an ad
                // is offered.
                vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("vibrate", isChecked).commit();
                        prefs.edit().putBoolean("running", false).commit();
                        turnOff();

                    refreshInfoOnOff();
ads();
                       }
                });

                // Same restore-before-listening order as the vibrate checkbox, here for the
                // "sounds" key.
                if (prefs.getBoolean("sounds", false)) {
                    soundsCheckBox.setChecked(true);
                } else {
                    soundsCheckBox.setChecked(false);
                }
                // Same sequence as the vibrate listener, applied to the "sounds" key.
                soundsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("sounds", isChecked).commit();
                        prefs.edit().putBoolean("running", false).commit();
                        turnOff();

                        refreshInfoOnOff();

                                ads();


                    }
                });

       // Draws the power image for the reset state written above, which is always the off image
       // here.
       refreshInfoOnOff();

        deviceManger = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        compName = new ComponentName(this, LockAdminReceiver.class);

        // If the LockAdminReceiver component isn't an active device admin, opens the system screen
        // that asks the user to activate it, showing the given explanation, with request code 1.
        if(!deviceManger.isAdminActive(compName)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Please enable this permission to allow this app to lock the screen");
            startActivityForResult(intent, 1);
        }


    }

    /**
     * Posts an ongoing notification with id 5, so a repeat call replaces it instead of adding
     * another. Tapping it opens this activity through a TaskStackBuilder pending intent, where
     * FLAG_UPDATE_CURRENT reuses an existing PendingIntent for request code 0 and refreshes its
     * extras. A NoSuchMethodError is caught and ignored, and in that case no notification is
     * posted.
     */
    private void createNotification() {
        // prepare intent which is triggered if the
        // notification is selected

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Notification.Builder n = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentText("Listening");
                Intent intent = new Intent(this, SettingActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
stackBuilder.addNextIntent(intent);

                n.setContentIntent(
        stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ));
                NotificationManager notificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(5, n.build());
            } catch (NoSuchMethodError e) {

                }

        }
    }

}
