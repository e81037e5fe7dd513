/*
 * Robolectric tests of SettingActivity as seen from outside: the shared preferences it writes
 * ("running", "vibrate", "sounds"), the service intents it sends, the power image (bvcs on, gttg
 * off), permission request 11, notification 5 and its toasts. The ad SDKs are replaced by stubs
 * that log "show <unit>" instead of showing anything, so the tests check ads through ShadowLog.
 */
package us.CysaVik.ClapToLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName(app, ClapDetectionService.class);

    /**
     * The same file and mode that ClapDetectionService reads, so values here are what the service
     * sees.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private SettingActivity launch() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each launch sends a stop-service intent (see the first test); this call discards it, so
        // later checks see only stops caused by clicks.
        shadowOf(app).getNextStoppedService();
        return activity;
    }

    private static int image(SettingActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.ffae)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Matches the whole message exactly, so "show X" does not match "show XY".
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void launchShowsOffRestoresTheBoxesAndAsksForTheDeviceAdmin() {
        // Stored as running with vibrate on; launch must reset running to false and stop the
        // service, yet keep vibrate.
        prefs().edit().putBoolean("running", true).putBoolean("vibrate", true).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        assertFalse(prefs().getBoolean("running", true));
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(R.drawable.gttg, image(activity));
        assertTrue(((CheckBox) activity.findViewById(R.id.vscs)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.bca)).isChecked());
        // With the admin inactive, launch asks Android to add LockAdminReceiver as a device admin.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(new ComponentName(app, LockAdminReceiver.class),
                prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Once the admin is active, no prompt.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                new ComponentName(app, LockAdminReceiver.class));
        // After activating the admin, a second launch queues no activity at all.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void powerButtonWithTheMicrophoneStartsDetection() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingActivity activity = launch();
        activity.findViewById(R.id.ffae).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service, started.getComponent());
        assertEquals("start", started.getStringExtra("action"));
        assertTrue(prefs().getBoolean("running", false));
        assertEquals(R.drawable.bvcs, image(activity));
        assertEquals("Please clap to lock or unlock the phone", ShadowToast.getTextOfLatestToast());
        // Notification 5 is posted by the activity itself, since no service is built here; tapping
        // it reopens SettingActivity.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals(new ComponentName(app, SettingActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void powerButtonWithoutTheMicrophoneAsksAndStartsOnceGranted() {
        SettingActivity activity = launch();
        activity.findViewById(R.id.ffae).performClick();

        // With the permission missing, the click only requests it with code 11 and leaves the
        // image off.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.gttg, image(activity));

        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // A denied result starts nothing.
        activity.onRequestPermissionsResult(11, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        // The shadow grant is set before the granted result is reported, so the permission state
        // matches the result.
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(11, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
        assertTrue(prefs().getBoolean("running", false));
        assertEquals(R.drawable.bvcs, image(activity));
    }

    @Test
    public void powerButtonWhileRunningStopsDetectionAndShowsAnAd() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingActivity activity = launch();
        activity.findViewById(R.id.ffae).performClick();
        // Starting detection shows no interstitial; only the second click, which stops it, does.
        assertFalse(logged("show YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1"));
        activity.findViewById(R.id.ffae).performClick();

        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(prefs().getBoolean("running", true));
        assertEquals(R.drawable.gttg, image(activity));
        assertTrue(logged("show YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1"));
    }

    @Test
    public void eachCheckBoxStoresItsChoiceAndStopsDetection() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingActivity activity = launch();
        // Fresh preferences leave both boxes unchecked, so each click turns its box on after
        // detection has been started.
        for (int box : new int[] {R.id.vscs, R.id.bca}) {
            activity.findViewById(R.id.ffae).performClick();
            activity.findViewById(box).performClick();

            assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
            assertFalse(prefs().getBoolean("running", true));
            assertEquals(R.drawable.gttg, image(activity));
        }
        assertTrue(prefs().getBoolean("vibrate", false));
        assertTrue(prefs().getBoolean("sounds", false));
    }

    @Test
    public void backShowsTheUnityAdThenFinishes() {
        SettingActivity activity = launch();
        // Back shows the Unity placement "Interstitial_Android", whose stub reports completion at
        // once, and then the activity finishes.
        activity.onBackPressed();

        assertTrue(logged("show Interstitial_Android"));
        assertTrue(activity.isFinishing());
    }
}
