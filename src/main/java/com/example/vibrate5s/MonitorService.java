/*
 * Runs a foreground service that watches for the device staying still and, after a confirmation
 * window, vibrates in repeated pulses until movement is sensed again. The stored mode picks the
 * detection strategy: sensor events plus an alarm-clock alarm, periodic accelerometer samples
 * woken by exact alarms, or a continuous accelerometer with a wake lock and a once-a-second check.
 * All three paths meet in beginConfirmation, finishConfirmation, startAlarm and stopAlarm. Shared
 * flags and lastMovement are touched only from the main-looper handler, which also receives sensor
 * events. Settings are re-read from SharedPreferences on every start command.
 */
package com.example.vibrate5s;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.List;

public class MonitorService extends Service {
    /**
     * Actions sent back to this service by its own PendingIntents or by callers; an intent with no
     * matching action, including the null intent of a sticky restart, falls through to
     * startMonitoring.
     */
    public static final String ACTION_STOP = "com.example.vibrate5s.action.STOP";
    public static final String ACTION_ALARM = "com.example.vibrate5s.action.ALARM";
    public static final String ACTION_SAMPLE = "com.example.vibrate5s.action.SAMPLE";
    public static final String ACTION_START = "com.example.vibrate5s.action.START";
    /**
     * Volatile so other threads see the latest value; it is set true in onCreate and false in
     * onDestroy, mirroring the "running" preference.
     */
    public static volatile boolean RUNNING = false;

    // Sensor types not exposed as public constants in the SDK.
    private static final int TYPE_DEVICE_ORIENTATION = 27;
    private static final int TYPE_WRIST_TILT_GESTURE = 26;

    public static final int MODE_ECO = 0;
    public static final int MODE_LOW = 1;
    public static final int MODE_HIGH = 2;
    public static final int MODE_MAX = 3;
    public static final int MODE_SIXTY = 4;
    /**
     * VIBRATE_MS is one pulse's length, SAMPLE_MS how long the accelerometer listens per sample,
     * and CONFIRM_MS the stillness window needed before the alarm starts.
     */
    private static final long VIBRATE_MS = 800;
    private static final long SAMPLE_MS = 2000;
    private static final long CONFIRM_MS = 30000;

    private SensorManager sensorManager;
    private SensorEventListener listener;
    private Sensor accelerometer;
    private Sensor orientationSensor;
    private Sensor wristSensor;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private PendingIntent sampleIntent;
    private PendingIntent showIntent;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private Runnable sampleFinishRunnable;
    private Runnable confirmFinishRunnable;
    private Runnable maxCheckRunnable;
    private Runnable pulseRunnable;

    /**
     * These defaults match the defaults passed to prefs.getInt in reloadSettings, so the values
     * are the same before and after the first reload.
     */
    private int mode = MODE_ECO;
    private int thresholdSec = 180;
    private int amplitude = 255;
    private int intervalSec = 3;
    private long thresholdMs = 180_000;
    private long intervalMs = 3_000;
    private long sampleIntervalMs = 30_000;

    /**
     * At most one of confirming, alarmActive and sampling should be true; each entry point checks
     * the others before changing state.
     */
    private boolean confirming;
    private boolean alarmActive;
    private boolean sampling;
    private boolean baseLock;
    /**
     * Timestamps use elapsedRealtime, so they keep counting through deep sleep and are unaffected
     * by wall-clock changes.
     */
    private long lastMovement;
    private long alarmGraceUntil;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING = true;
        prefs = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        startInForeground();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Not reference-counted, so a single release drops the lock however many acquire calls
        // came before.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NDZ:Alarm");
        wakeLock.setReferenceCounted(false);

        // Sensor listeners are registered with this handler, so sensor callbacks and all Runnables
        // run on the main thread and the plain fields need no locking.
        handler = new Handler(Looper.getMainLooper());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationSensor = findSensor(TYPE_DEVICE_ORIENTATION);
        wristSensor = findSensor(TYPE_WRIST_TILT_GESTURE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = vm.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    // Example: lying flat gives about (0, 0, 9.8), so the sum is about 96 and
                    // nothing happens; a jolt to z=11 gives 121 (>110), and a free-fall dip to
                    // z=8.5 gives 72.25 (<80), and both count.
                    float sum = x * x + y * y + z * z;
                    // Squared magnitude away from gravity (~96) counts as movement.
                    if (sum > 110f || sum < 80f) {
                        onMovement();
                    }
                } else {
                    // Any event from the orientation or wrist-tilt sensor counts as movement, with
                    // no magnitude check.
                    onMovement();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        pulseRunnable = new Runnable() {
            @Override
            public void run() {
                if (!alarmActive) return;
                long now = SystemClock.elapsedRealtime();
                // Ignore sensor events caused by our own vibration.
                alarmGraceUntil = now + Math.min(1000, Math.max(300, intervalMs / 2));
                vibrateOnce();
                handler.postDelayed(this, intervalMs);
            }
        };

        sampleFinishRunnable = new Runnable() {
            @Override
            public void run() {
                finishSample();
            }
        };

        confirmFinishRunnable = new Runnable() {
            @Override
            public void run() {
                finishConfirmation();
            }
        };

        maxCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling itself once the mode changes or confirmation or the alarm
                // takes over; resumeDetection restarts it.
                if (mode != MODE_MAX || alarmActive || confirming) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // In MAX mode thresholdMs is 0, so this is always true on the first check and only
                // movement during the confirmation window keeps the alarm off.
                if (now - lastMovement >= thresholdMs) {
                    beginConfirmation();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        // Request codes 1 and 2 keep the two service intents separate, so cancelling one alarm
        // never cancels the other.
        alarmIntent = PendingIntent.getForegroundService(
                this,
                1,
                new Intent(this, MonitorService.class).setAction(ACTION_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        sampleIntent = PendingIntent.getForegroundService(
                this,
                2,
                new Intent(this, MonitorService.class).setAction(ACTION_SAMPLE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        showIntent = PendingIntent.getActivity(
                this,
                3,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The persisted flag lets other components see whether the service is alive without
        // binding to it.
        prefs.edit().putBoolean(MainActivity.KEY_RUNNING, true).apply();
        // Starts the stillness clock at creation so a fresh service does not count old time as
        // stillness.
        lastMovement = SystemClock.elapsedRealtime();
        reloadSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reloadSettings();
        // With START_STICKY the system may restart the service with a null intent, which lands in
        // startMonitoring.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SAMPLE.equals(action)) {
            handleSampleAlarm();
            return START_STICKY;
        }
        if (ACTION_ALARM.equals(action)) {
            handleAlarm();
            return START_STICKY;
        }
        // Any start without a known action, such as ACTION_START, resets all timers and sensors
        // for the current mode.
        startMonitoring();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called first in onCreate so the service is in the foreground before any other setup;
     * notification id 1 identifies this ongoing notification for stopForeground.
     */
    private void startInForeground() {
        NotificationChannel channel = new NotificationChannel(
                "ndz",
                "NDZ",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
        PendingIntent openIntent = PendingIntent.getActivity(
                this,
                3,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = new Notification.Builder(this, "ndz")
                .setContentTitle("NDZ \u00b7 \u76d1\u6d4b\u4e2d")
                .setContentText("\u9759\u6b62\u63d0\u9192\u6b63\u5728\u8fd0\u884c")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(openIntent)
                .setOngoing(true);
        startForeground(1, builder.build());
    }

    /**
     * Falls back to the first sensor in the list when the type has no default sensor; it returns
     * null when none exists, and register then skips it.
     */
    private Sensor findSensor(int type) {
        if (sensorManager == null) return null;
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) return sensor;
        List<Sensor> sensors = sensorManager.getSensorList(type);
        if (sensors != null && !sensors.isEmpty()) return sensors.get(0);
        return null;
    }

    /**
     * Fixed modes override threshold_sec; only ECO uses the stored value.
     */
    private void reloadSettings() {
        mode = prefs.getInt(MainActivity.KEY_MODE, MODE_ECO);
        thresholdSec = prefs.getInt(MainActivity.KEY_THRESHOLD, 180);
        amplitude = prefs.getInt(MainActivity.KEY_AMPLITUDE, 255);
        intervalSec = prefs.getInt(MainActivity.KEY_INTERVAL, 3);
        if (mode == MODE_LOW) {
            thresholdMs = 30_000;
        } else if (mode == MODE_HIGH) {
            thresholdMs = 15_000;
        } else if (mode == MODE_SIXTY) {
            thresholdMs = 60_000;
        } else if (mode == MODE_MAX) {
            thresholdMs = 0;
        } else {
            // Math.max keeps the threshold at least one second: threshold_sec 0 or negative gives
            // 1000 ms, and 180 gives 180000 ms.
            thresholdMs = Math.max(1, thresholdSec) * 1000L;
        }
        // Converts the stored pulse interval to milliseconds; the default 3 gives 3000.
        intervalMs = intervalSec * 1000L;
        if (mode == MODE_SIXTY) {
            sampleIntervalMs = 60_000;
        } else if (mode == MODE_LOW) {
            sampleIntervalMs = 30_000;
        } else {
            sampleIntervalMs = 15_000;
        }
    }

    /**
     * Clears every pending alarm, callback, sensor listener, state flag and wake lock, including
     * the base lock, before setting up the current mode, so repeated start commands never stack
     * schedules and a restart leaves nothing of the previous mode running.
     */
    private void startMonitoring() {
        reloadSettings();
        cancelAll();
        unregisterAll();
        confirming = false;
        alarmActive = false;
        sampling = false;
        releaseLock(true);
        baseLock = false;
        lastMovement = SystemClock.elapsedRealtime();
        if (mode == MODE_ECO) {
            register(orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            register(wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
            scheduleThresholdAlarm();
            return;
        }
        if (mode == MODE_LOW || mode == MODE_HIGH || mode == MODE_SIXTY) {
            scheduleSample(sampleIntervalMs);
            return;
        }
        // MAX mode holds an untimed lock for its whole run so the accelerometer and the one-second
        // check keep running while the screen is off.
        acquireLock();
        baseLock = true;
        register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(maxCheckRunnable, 1000);
    }

    /**
     * Wakes for a short accelerometer sample in the sampling modes; duplicate or late wakeups
     * during sampling, confirmation or alarm are ignored.
     */
    private void handleSampleAlarm() {
        if (mode != MODE_LOW && mode != MODE_HIGH && mode != MODE_SIXTY) return;
        if (sampling || confirming || alarmActive) return;
        sampling = true;
        // The timed lock outlasts the sample by three seconds, so the device stays awake until
        // finishSample runs, even if that is delayed.
        acquireLockFor(SAMPLE_MS + 3000);
        register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(sampleFinishRunnable, SAMPLE_MS);
    }

    /**
     * During sampling onMovement only updates lastMovement; this method compares it against the
     * threshold after the window closes.
     */
    private void finishSample() {
        if (!sampling) return;
        sampling = false;
        unregisterAll();
        releaseLock(false);
        long now = SystemClock.elapsedRealtime();
        // Example for MODE_HIGH: if the last jolt was 20 s ago, 20000 >= 15000 starts
        // confirmation; otherwise the next sample is 15 s away.
        if (now - lastMovement >= thresholdMs) {
            beginConfirmation();
        } else {
            scheduleSample(sampleIntervalMs);
        }
    }

    /**
     * The alarm-clock alarm fires only in ECO mode, after thresholdMs with no orientation or wrist
     * event rescheduling it.
     */
    private void handleAlarm() {
        if (mode != MODE_ECO || confirming || alarmActive) return;
        beginConfirmation();
    }

    /**
     * Cancels pending alarms and Runnables, then listens on the accelerometer for CONFIRM_MS; any
     * movement in that time cancels confirmation through onMovement.
     */
    private void beginConfirmation() {
        if (confirming || alarmActive) return;
        confirming = true;
        cancelAll();
        unregisterAll();
        // A timed lock is taken only when MAX mode's base lock is not already held, and it
        // outlasts the window by 10 s.
        if (!baseLock) {
            acquireLockFor(CONFIRM_MS + 10000);
        }
        register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(confirmFinishRunnable, CONFIRM_MS);
    }

    /**
     * Runs after the full window; a movement before then would already have cleared confirming and
     * removed this callback.
     */
    private void finishConfirmation() {
        if (!confirming) return;
        confirming = false;
        unregisterAll();
        if (!baseLock) {
            releaseLock(false);
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastMovement >= thresholdMs) {
            startAlarm();
        } else {
            resumeDetection();
        }
    }

    /**
     * Single sink for all sensor-driven movement; what it does depends on the current state,
     * checked alarm first, then confirming, then ECO.
     */
    private void onMovement() {
        long now = SystemClock.elapsedRealtime();
        // Drops events within the grace period after each pulse, so the vibration cannot silence
        // its own alarm.
        if (alarmActive && now < alarmGraceUntil) {
            return;
        }
        lastMovement = now;
        if (alarmActive) {
            stopAlarm();
            resumeDetection();
        } else if (confirming) {
            confirming = false;
            handler.removeCallbacks(confirmFinishRunnable);
            unregisterAll();
            if (!baseLock) {
                releaseLock(false);
            }
            resumeDetection();
        } else if (mode == MODE_ECO) {
            scheduleThresholdAlarm();
        }
    }

    /**
     * Restores the detection strategy for the current mode after an alarm or confirmation ends.
     */
    private void resumeDetection() {
        if (mode == MODE_ECO) {
            register(orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            register(wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
            scheduleThresholdAlarm();
            return;
        }
        if (mode == MODE_LOW || mode == MODE_HIGH || mode == MODE_SIXTY) {
            scheduleSample(sampleIntervalMs);
            return;
        }
        // Re-acquires the MAX-mode base lock if it is not held, then restarts the one-second check
        // after removing any queued copy.
        if (!baseLock) {
            acquireLock();
            baseLock = true;
        }
        register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.removeCallbacks(maxCheckRunnable);
        handler.postDelayed(maxCheckRunnable, 1000);
    }

    /**
     * Listens on the orientation and wrist sensors, not the accelerometer, to notice that the user
     * has picked up or moved the device.
     */
    private void startAlarm() {
        confirming = false;
        cancelAll();
        alarmActive = true;
        // A 2 s grace covers the first pulse below; later pulses set their own shorter grace in
        // pulseRunnable.
        alarmGraceUntil = SystemClock.elapsedRealtime() + 2000;
        acquireLock();
        register(orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        register(wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
        vibrateOnce();
        handler.removeCallbacks(pulseRunnable);
        handler.postDelayed(pulseRunnable, intervalMs);
    }

    /**
     * Keeps the lock in MAX mode so that continuous monitoring can resume; in the other modes it
     * is released.
     */
    private void stopAlarm() {
        alarmActive = false;
        alarmGraceUntil = 0;
        handler.removeCallbacks(pulseRunnable);
        unregisterAll();
        if (!baseLock) {
            releaseLock(false);
        }
    }

    /**
     * Uses an alarm-clock alarm so it fires on time even in idle; showIntent is what the system
     * offers as the alarm's display target.
     */
    private void scheduleThresholdAlarm() {
        if (alarmManager == null || alarmIntent == null) return;
        alarmManager.cancel(alarmIntent);
        // Alarm times use the wall clock while lastMovement uses elapsedRealtime; the two are
        // never compared with each other.
        long triggerAt = System.currentTimeMillis() + thresholdMs;
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAt, showIntent);
        alarmManager.setAlarmClock(info, alarmIntent);
    }

    private void scheduleSample(long delayMs) {
        if (alarmManager == null || sampleIntent == null) return;
        alarmManager.cancel(sampleIntent);
        long triggerAt = System.currentTimeMillis() + delayMs;
        // An exact alarm that may fire in idle; each sample schedules the next one only through
        // finishSample or resumeDetection.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, sampleIntent);
    }

    private void acquireLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Skips acquiring when the lock is already held, so a held untimed lock is never turned into a
     * timed one.
     */
    private void acquireLockFor(long timeoutMs) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(timeoutMs);
        }
    }

    /**
     * Without force, the lock stays held while baseLock is set; onDestroy and startMonitoring
     * clear it with force.
     */
    private void releaseLock(boolean force) {
        if (wakeLock != null && wakeLock.isHeld() && (force || !baseLock)) {
            wakeLock.release();
        }
    }

    private void register(Sensor sensor, int delay) {
        if (sensorManager != null && sensor != null && listener != null) {
            // Passing the handler delivers events on the main thread together with the other state
            // changes.
            sensorManager.registerListener(listener, sensor, delay, handler);
        }
    }

    private void unregisterAll() {
        if (sensorManager != null && listener != null) {
            // Removes this listener from every sensor it was registered on, whichever mode
            // registered them.
            sensorManager.unregisterListener(listener);
        }
    }

    /**
     * Cancels only scheduled work; sensor listeners and the wake lock are handled separately by
     * the callers.
     */
    private void cancelAll() {
        if (alarmManager != null) {
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }
            if (sampleIntent != null) {
                alarmManager.cancel(sampleIntent);
            }
        }
        if (handler != null) {
            handler.removeCallbacks(sampleFinishRunnable);
            handler.removeCallbacks(confirmFinishRunnable);
            handler.removeCallbacks(maxCheckRunnable);
            handler.removeCallbacks(pulseRunnable);
        }
    }

    private void vibrateOnce() {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // The amplitude comes straight from the "amplitude" setting, default 255.
        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, amplitude));
    }

    /**
     * Clears baseLock before the forced release, so the lock is dropped and no alarm or Runnable
     * outlives the service.
     */
    @Override
    public void onDestroy() {
        RUNNING = false;
        prefs.edit().putBoolean(MainActivity.KEY_RUNNING, false).apply();
        cancelAll();
        unregisterAll();
        baseLock = false;
        releaseLock(true);
        stopForeground(true);
        super.onDestroy();
    }
}
