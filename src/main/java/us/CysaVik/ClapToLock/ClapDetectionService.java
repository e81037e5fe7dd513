/*
 * Runs a foreground service that reads 16-bit mono microphone audio at 44.1 kHz on its own thread
 * and counts the first loud buffer after a quiet one as a clap. onStartCommand posts the
 * notification, reads the vibrate and sounds preferences and calls startListening, which creates
 * the AudioRecord and the listener thread. That thread calls onClap for each clap, so locking or
 * waking and the feedback all run off the main thread. The listening flag and the recorder are
 * shared with onDestroy, which clears the flag and joins the thread before releasing the recorder,
 * so the thread never reads from a released recorder.
 */
package us.CysaVik.ClapToLock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

/**
 * Started by SettingActivity with the extra "action" = "start": listens to the microphone in the
 * foreground and, on each clap, locks the phone when its screen is on or wakes it when it is off.
 */
public class ClapDetectionService extends Service {
    /** The loudest sample of a buffer must reach this (of 32767) for the buffer to count as loud. */
    static final int CLAP_THRESHOLD = 25000;
    /**
     * Sets the buffer size with 16-bit mono input: getMinBufferSize returns bytes, and each sample
     * is one 2-byte short.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * The wake lock is acquired with this timeout, so it is released on its own after 5 seconds.
     */
    private static final long WAKE_MILLIS = 5000;
    private static final long VIBRATE_MILLIS = 200;
    private static final int TONE_MILLIS = 200;

    private AudioRecord recorder;
    private Thread listener;
    /**
     * Volatile because onDestroy writes it on the main thread while the listener loop reads it;
     * without it, the loop might never see false.
     */
    private volatile boolean listening;
    /**
     * Read only when the recorder is first created, so a later preference change takes effect only
     * in a new service instance.
     */
    private boolean vibrate;
    /**
     * Stays null when the sounds preference is off; onClap and onDestroy both check for null.
     */
    private ToneGenerator tones;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            // Id 5 is the activity's "Listening" notification too: this one replaces it, and
            // leaving the foreground removes it.
            startForeground(5, createNotification());
            // A repeated "start" to a running service only reposts the foreground notification; it
            // opens no second recorder or thread.
            if (recorder == null) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                vibrate = prefs.getBoolean("vibrate", false);
                if (prefs.getBoolean("sounds", false)) {
                    tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                }
                startListening();
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private Notification createNotification() {
        Notification.Builder builder;
        // Notification channels exist from API 26 on; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("listening",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, channel.getId());
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Listening")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SettingActivity.class), 0))
                .build();
    }

    private void startListening() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recorder.startRecording();
        listening = true;
        // Half the byte size, because each short is two bytes; only the listener thread touches
        // this buffer.
        final short[] buffer = new short[bufferSize / 2];
        listener = new Thread(new Runnable() {
            @Override
            public void run() {
                // A clap is the first loud buffer after a quiet one, so a sound that stays loud
                // across several buffers counts once.
                boolean wasLoud = false;
                while (listening) {
                    // Only the first read shorts are scanned, and a negative error result skips
                    // the loop, so such a buffer counts as quiet with peak 0.
                    int read = recorder.read(buffer, 0, buffer.length);
                    int peak = 0;
                    for (int i = 0; i < read; i++) {
                        // The short is widened to int before abs, so -32768 gives 32768 without
                        // overflow; a sample of -25000 gives a peak of 25000, which is loud.
                        peak = Math.max(peak, Math.abs(buffer[i]));
                    }
                    boolean loud = peak >= CLAP_THRESHOLD;
                    // Example: buffer peaks LOUD, LOUD, QUIET, LOUD give claps on the first and
                    // fourth buffers only.
                    if (loud && !wasLoud) {
                        // Runs on the listener thread, so the next read waits until locking and
                        // feedback return.
                        onClap();
                    }
                    wasLoud = loud;
                }
            }
        });
        listener.start();
    }

    private void onClap() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Interactive means the screen is on: lock it; otherwise wake it.
        if (power.isInteractive()) {
            DevicePolicyManager deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // lockNow needs the active LockAdminReceiver admin; without it, a clap with the screen
            // on locks nothing.
            if (deviceManger.isAdminActive(new ComponentName(this, LockAdminReceiver.class))) {
                deviceManger.lockNow();
            }
        } else {
            // The screen turns on and stays on for a while, so that the user can unlock it.
            power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "ClapToLock:wake").acquire(WAKE_MILLIS);
        }
        // Feedback follows every clap in both branches, even when no lock happened.
        if (vibrate) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MILLIS);
        }
        if (tones != null) {
            tones.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MILLIS);
        }
    }

    @Override
    public void onDestroy() {
        // A null recorder means the service was never started with "start", so there is no thread
        // to stop.
        if (recorder != null) {
            listening = false;
            recorder.stop();
            try {
                // Waiting for the thread to finish before release keeps it from calling read on a
                // released recorder.
                listener.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.release();
        }
        if (tones != null) {
            tones.release();
        }
        // Passing true removes notification 5 along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
