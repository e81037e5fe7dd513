/*
 * Robolectric tests that run the real service against scripted microphone input. start enables the
 * chosen boxes and presses the power button on the real SettingActivity, then builds the service
 * from the intent the activity sent. Each scripted read hands out one buffer peak; once the script
 * is empty, reads return silence and release the heard latch. The listener thread handles each
 * buffer before it reads the next, so after awaitHeard every scripted buffer has been acted on and
 * the assertions can run.
 */
package us.CysaVik.ClapToLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ClapDetectionServiceTest {
    /**
     * LOUD sits exactly at the threshold and QUIET one below it, which pins the >= comparison in
     * the service.
     */
    private static final int LOUD = ClapDetectionService.CLAP_THRESHOLD;
    private static final int QUIET = ClapDetectionService.CLAP_THRESHOLD - 1;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An AtomicInteger, because the listener thread increments it while the test thread reads it.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private CountDownLatch heard;
    private ServiceController<ClapDetectionService> controller;

    /** Starts the service from the intent that the activity sends, with the boxes as given. */
    private void start(boolean vibrate, boolean sounds, int... peaks) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The boxes are clicked before the power button, because clicking a box stops detection
        // (see SettingActivityTest).
        if (vibrate) activity.findViewById(R.id.vscs).performClick();
        if (sounds) activity.findViewById(R.id.bca).performClick();
        activity.findViewById(R.id.ffae).performClick();

        // Each buffer carries its peak in one sample; once they are all read (and so handled), silence.
        ArrayDeque<Integer> script = new ArrayDeque<>();
        for (int peak : peaks) script.add(peak);
        // A new latch for each start, counted down by the first silent read.
        heard = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                Integer peak = script.poll();
                Arrays.fill(buffer, offset, offset + size, (short) 0);
                if (peak == null) {
                    heard.countDown();
                    // Sleeping 1 ms per silent read keeps the listener loop from spinning while
                    // the test asserts.
                    LockSupport.parkNanos(1_000_000);
                } else {
                    // The peak is stored negative, so the service's abs is exercised: LOUD becomes
                    // -25000, which abs turns back into 25000.
                    buffer[offset + size / 2] = (short) -peak;
                }
                // Returning the full size makes the service scan the whole buffer.
                return size;
            }
        });
        // The activity's queued intent carries action "start"; create and then startCommand with
        // flags 0 and startId 1.
        controller = Robolectric.buildService(ClapDetectionService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Stops the listening thread, so that it can't read the next test's samples. */
    @After
    public void destroy() {
        if (controller != null) controller.destroy();
    }

    private void awaitHeard() throws InterruptedException {
        assertTrue(heard.await(10, TimeUnit.SECONDS));
    }

    private void activateAdmin() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                new ComponentName(app, LockAdminReceiver.class));
    }

    private boolean locked() {
        return app.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void clapWithTheScreenOnLocksThePhone() throws InterruptedException {
        activateAdmin();
        // Robolectric reports the screen as interactive unless told otherwise, so one clap with an
        // active admin locks.
        start(false, false, 0, LOUD, 0);
        awaitHeard();
        assertTrue(locked());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void clapWithTheScreenOffWakesItInsteadOfLocking() throws InterruptedException {
        activateAdmin();
        // With the screen off, the clap takes the wake branch and must not lock.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        start(false, false, LOUD);
        awaitHeard();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(locked());
    }

    @Test
    public void boxesAddVibrationAndToneALongSoundIsOneClapAndNoAdminNoLock() throws InterruptedException {
        // LOUD, LOUD, LOUD, QUIET, LOUD is two claps, hence two tones; no admin was activated, so
        // nothing locks.
        start(true, true, LOUD, LOUD, LOUD, QUIET, LOUD);
        awaitHeard();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(locked());
    }

    @Test
    public void quietInputDoesNothing() throws InterruptedException {
        activateAdmin();
        // The tone generator exists because sounds is on, so zero tones shows that QUIET buffers
        // are never claps.
        start(false, true, QUIET, QUIET);
        awaitHeard();
        assertFalse(locked());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void afterDestroyNothingIsReadAndTheNotificationGoes() throws InterruptedException {
        // With no peaks, the first read already releases the latch.
        start(false, false);
        awaitHeard();
        controller.destroy();
        controller = null;
        int count = reads.get();
        // An unchanged read count after 50 ms shows that the listener thread has ended.
        Thread.sleep(50);
        assertEquals(count, reads.get());
        // stopForeground(true) in onDestroy removed notification 5.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5));
    }
}
