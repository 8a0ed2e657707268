/*
 * Exercises MonitorService under Robolectric, both alone and through MainActivity's buttons, with
 * shadowed sensors, alarms, wake locks and vibrator. Settings go into SharedPreferences first;
 * then the service is created and sent start commands. Alarms it schedules are fired by replaying
 * their saved intents into the same service, and sensor events are pushed to its registered
 * listeners. Idling the main looper moves the shared clock, so each test reads as a timeline: an
 * idle wait ends in an alarm, a sample or a confirmation follows, and after 30 s of stillness
 * pulses begin until movement resets the cycle.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.vibrator.StepSegment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
// Instrumenting the app puts the service's System.currentTimeMillis, which sets its alarms, on
// Robolectric's clock, so idling the main looper moves alarm times and elapsedRealtime together.
@Config(instrumentedPackages = "com.example.vibrate5s")
public class MonitorServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private SensorManager sensorManager;
    private AlarmManager alarmManager;
    private Vibrator vibrator;
    private Sensor accelerometer;
    private Sensor orientation;
    private Sensor wrist;
    private ServiceController<MonitorService> controller;
    private int startId;

    @Before
    public void setUp() {
        // The flag is static, so it is reset here so that each test begins with the service
        // stopped, whatever ran before.
        MonitorService.RUNNING = false;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        sensorManager = app.getSystemService(SensorManager.class);
        alarmManager = app.getSystemService(AlarmManager.class);
        vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        // Sensors are added in setUp, before any service is built in a test, so every service sees
        // all three.
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        orientation = addSensor(27);
        wrist = addSensor(26);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private MonitorService start(int mode, int thresholdSec, int amplitude, int intervalSec) {
        prefs.edit().putInt("mode", mode).putInt("threshold_sec", thresholdSec)
                .putInt("amplitude", amplitude).putInt("interval_sec", intervalSec).commit();
        // Destroys any earlier instance first so that only one service holds alarms and listeners;
        // tests that call start twice rely on this.
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildService(MonitorService.class,
                new Intent(MonitorService.ACTION_START)).create().startCommand(0, ++startId);
        return controller.get();
    }

    private void deliver(PendingIntent operation) {
        // Replays the alarm's saved intent as a new start command on the same service, which is
        // how an alarm firing reaches the service in these tests.
        controller.withIntent(shadowOf(operation).getSavedIntent()).startCommand(0, ++startId);
    }

    private void send(Sensor sensor, float z) {
        // Only z is set and x and y stay zero, so the reading's magnitude equals z.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, z})
                        .setTimestamp(1).build(), sensor);
    }

    private static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    private boolean listening(Sensor sensor) {
        for (SensorEventListener l : shadowOf(sensorManager).getListeners()) {
            if (shadowOf(sensorManager).hasListener(l, sensor)) return true;
        }
        return false;
    }

    private static boolean wakeLockHeld() {
        // Only the most recently created wake lock is checked.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private boolean vibrating() {
        return shadowOf(vibrator).isVibrating();
    }

    /** Reads the last vibration's recorded segments, which Robolectric keeps protected. */
    private static final class VibrationLog extends ShadowVibrator {
        static float lastAmplitude() {
            // Only the first segment is read, so this assumes the vibration is a single step at
            // one amplitude.
            return ((StepSegment) vibrationEffectSegments.get(0)).getAmplitude();
        }
    }

    private ActivityController<MainActivity> openScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void click(ActivityController<MainActivity> screen, int id) {
        screen.get().findViewById(id).performClick();
    }

    private static String status(ActivityController<MainActivity> screen) {
        View start = screen.get().findViewById(MainActivity.ID_START);
        // Child 2 under the start button's parent is the status line.
        return ((TextView) ((ViewGroup) start.getParent()).getChildAt(2)).getText().toString();
    }

    /** Hands the service the intent that MainActivity last started it with. */
    private void deliverStarted() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.ACTION_START, sent.getAction());
        assertEquals(MonitorService.class.getName(), sent.getComponent().getClassName());
        // The first start creates the service from the sent intent; later starts reuse it, as a
        // running service receives further commands.
        if (controller == null) {
            controller = Robolectric.buildService(MonitorService.class, sent).create();
        }
        controller.withIntent(sent).startCommand(0, ++startId);
    }

    @Test
    public void startButtonStoresTheSettingsAndStartsTheService() {
        ActivityController<MainActivity> screen = openScreen();
        ((EditText) screen.get().findViewById(2001)).setText("42");
        click(screen, MainActivity.ID_START);
        assertEquals(42, prefs.getInt("threshold_sec", -1));
        assertTrue(MonitorService.RUNNING);
        assertTrue(prefs.getBoolean("running", false));
        assertEquals("已开启", status(screen));
        assertFalse(screen.get().findViewById(MainActivity.ID_START).isEnabled());
        assertTrue(screen.get().findViewById(MainActivity.ID_STOP).isEnabled());
        deliverStarted();
        // The service read the saved 42, which puts its alarm 42 000 ms ahead.
        assertEquals(now() + 42_000, nextAlarm().triggerAtTime);
    }

    /** Starts Eco with a one-second threshold from the start button and lets its alarm ring. */
    private ActivityController<MainActivity> ringEcoFromTheScreen() {
        // A 1 s threshold and 2 s interval keep the timeline short: the alarm fires at 1 s, then
        // 30 s of confirmation pass before the first pulse.
        prefs.edit().putInt("threshold_sec", 1).putInt("interval_sec", 2).commit();
        ActivityController<MainActivity> screen = openScreen();
        click(screen, MainActivity.ID_START);
        deliverStarted();
        idle(1000);
        deliver(nextAlarm().operation);
        idle(30_000);
        assertTrue(vibrating());
        assertTrue(wakeLockHeld());
        return screen;
    }

    @Test
    public void stopButtonStopsTheServiceWhichLeavesNothingBehind() {
        ActivityController<MainActivity> screen = ringEcoFromTheScreen();
        click(screen, MainActivity.ID_STOP);
        assertEquals(MonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MonitorService.RUNNING);
        assertFalse(prefs.getBoolean("running", true));
        assertEquals("已关闭", status(screen));
        assertTrue(screen.get().findViewById(MainActivity.ID_START).isEnabled());
        // Robolectric only records stopService, so the service's onDestroy is run here by hand
        // before checking that the alarms, listeners and wake lock are gone.
        controller.destroy();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertFalse(wakeLockHeld());
        // With a 2 s interval, a pulse would fall inside these 2 s if any timer had survived.
        idle(2000);
        assertFalse(vibrating());
    }

    /** Picks a mode on the screen and hands the service the restart that the auto-save sends. */
    private void switchMode(RadioGroup modes, int id) {
        modes.check(id);
        // 600 ms lets the screen's delayed save run, and that save restarts the service because it
        // is running.
        idle(600);
        deliverStarted();
    }

    @Test
    public void settingChangedWhileMonitoringRestartsTheServiceInTheNewMode() {
        ActivityController<MainActivity> screen = ringEcoFromTheScreen();
        // Radio 2020 behaves here like continuous monitoring: the accelerometer is on, orientation
        // is off and the wake lock is held.
        RadioGroup modes = (RadioGroup) screen.get().findViewById(2020).getParent();
        switchMode(modes, 2020);
        assertFalse(listening(orientation));
        assertTrue(listening(accelerometer));
        assertTrue(wakeLockHeld());
        // The switch stops the current pulses within 2 s. The new mode then needs its 1 s check
        // plus 30 s of confirmation, so pulses return at 31 s.
        idle(2000);
        assertFalse(vibrating());
        idle(29_000);
        assertTrue(vibrating());

        // Restarts during a sample and during a confirmation leave the next sample working.
        switchMode(modes, 2019);
        // Mode 2019 samples every 15 s. This alarm starts a sample, and the switch to 2018 lands
        // while that sample runs.
        idle(15_000);
        deliver(nextAlarm().operation);
        switchMode(modes, 2018);
        idle(30_000);
        // Under 2018 the first alarm is 30 s out, and the sample it starts must still register the
        // accelerometer.
        deliver(nextAlarm().operation);
        assertTrue(listening(accelerometer));
        idle(2000);
        // After 2 s the sample has ended in stillness, so this switch arrives during confirmation.
        switchMode(modes, 2019);
        idle(15_000);
        deliver(nextAlarm().operation);
        assertTrue(listening(accelerometer));
    }

    @Test
    public void serviceRunsInTheForegroundAndItsNotificationOpensTheScreen() {
        // The foreground notification has id 1, and its content intent opens MainActivity.
        MonitorService service = start(MonitorService.MODE_ECO, 180, 255, 3);
        assertTrue(MonitorService.RUNNING);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void ecoPushesTheAlarmBackThenConfirmsAndPulsesUntilMoved() {
        start(MonitorService.MODE_ECO, 60, 100, 5);
        ScheduledAlarm alarm = nextAlarm();
        // Eco sets an alarm-clock alarm and waits on orientation and wrist events, not on the
        // accelerometer.
        assertNotNull(alarm.getAlarmClockInfo());
        assertEquals(now() + 60_000, alarm.triggerAtTime);
        assertTrue(listening(orientation) && listening(wrist));
        assertFalse(listening(accelerometer));
        idle(20_000);
        // Each orientation or wrist event pushes the alarm back to a full 60 s from now.
        send(orientation, 0);
        assertEquals(now() + 60_000, nextAlarm().triggerAtTime);
        idle(20_000);
        send(wrist, 0);
        assertEquals(now() + 60_000, nextAlarm().triggerAtTime);

        idle(60_000);
        // After 60 s with no events, the alarm starts confirmation: the accelerometer replaces
        // orientation, and a wake lock keeps it running.
        deliver(nextAlarm().operation);
        assertTrue(listening(accelerometer));
        assertFalse(listening(orientation));
        assertTrue(wakeLockHeld());
        // Confirmation lasts exactly 30 s: there is nothing at 29 999 ms and a pulse at 30 000 ms.
        idle(29_999);
        assertFalse(vibrating());
        idle(1);
        assertTrue(vibrating());
        // Each pulse lasts 800 ms, and the stored amplitude 100 becomes 100/255, about 0.392 of
        // full strength.
        assertEquals(800, shadowOf(vibrator).getMilliseconds());
        assertEquals(100 / 255f, VibrationLog.lastAmplitude(), 0.001f);
        // The pulse has ended by 1 s, and the next one starts 5 s after the first, which is the
        // stored interval.
        idle(1000);
        assertFalse(vibrating());
        idle(4000);
        assertTrue(vibrating());

        idle(1500);
        // Movement 1.5 s into a pulse cycle ends the alarm: the wake lock is released, the 60 s
        // idle alarm returns, and the pulse due at 5 s never comes.
        send(orientation, 0);
        assertFalse(wakeLockHeld());
        assertEquals(now() + 60_000, nextAlarm().triggerAtTime);
        idle(3500);
        assertFalse(vibrating());
    }

    @Test
    public void ecoThresholdOfZeroOrLessIsOneSecond() {
        start(MonitorService.MODE_ECO, 0, 255, 3);
        // A stored threshold of 0 becomes 1000 ms.
        assertEquals(now() + 1000, nextAlarm().triggerAtTime);
    }

    @Test
    public void accelerometerCountsOnlyMagnitudesAwayFromGravityAsMovement() {
        start(MonitorService.MODE_ECO, 1, 255, 3);
        // Each pass uses one moving value, one above the still band and one below it.
        for (float moved : new float[] {10.6f, 8.8f}) {
            idle(1000);
            deliver(nextAlarm().operation);
            // 9.0, 9.8 and 10.4 count as still, so the sample keeps listening and schedules
            // nothing; 8.8 and 10.6 both count as movement.
            for (float still : new float[] {9.8f, 10.4f, 9.0f}) {
                send(accelerometer, still);
            }
            assertTrue(listening(accelerometer));
            assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
            send(accelerometer, moved);
            assertFalse(listening(accelerometer));
            assertTrue(listening(orientation));
            // Movement ends the sample and restores Eco's idle wait, with orientation on and the
            // alarm 1 s out.
            assertEquals(now() + 1000, nextAlarm().triggerAtTime);
        }
    }

    @Test
    public void samplingModesWakeForShortSamplesAndConfirmStillness() {
        // start destroys each previous service, so only the last one, MODE_HIGH with its 15 s
        // interval, is left for the rest of the test.
        int[] modes = {MonitorService.MODE_SIXTY, MonitorService.MODE_LOW, MonitorService.MODE_HIGH};
        long[] intervals = {60_000, 30_000, 15_000};
        for (int i = 0; i < modes.length; i++) {
            start(modes[i], 180, 255, 3);
            ScheduledAlarm alarm = nextAlarm();
            // Sampling alarms are exact RTC wakeups that are allowed while idle.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.isAllowWhileIdle());
            assertEquals(now() + intervals[i], alarm.triggerAtTime);
        }
        idle(15_000);
        deliver(nextAlarm().operation);
        assertTrue(listening(accelerometer));
        assertTrue(wakeLockHeld());
        idle(1000);
        // Movement arrives at 1 s into the sample. At 2 s the sample is over, and the next alarm
        // is 15 s from that point rather than from the movement.
        send(accelerometer, 11);
        idle(1000);
        assertFalse(listening(accelerometer));
        assertFalse(wakeLockHeld());
        assertEquals(now() + 15_000, nextAlarm().triggerAtTime);

        idle(15_000);
        deliver(nextAlarm().operation);
        // A sample with no movement goes on into confirmation: the accelerometer keeps listening
        // with no alarm set, and pulses follow 30 s later.
        idle(2000);
        assertTrue(listening(accelerometer));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        idle(30_000);
        assertTrue(vibrating());
    }

    @Test
    public void continuousModeConfirmsAfterTheOneSecondCheckAndResumesOnMovement() {
        // Continuous mode holds the wake lock and the accelerometer from the start.
        start(MonitorService.MODE_MAX, 180, 255, 3);
        assertTrue(wakeLockHeld());
        assertTrue(listening(accelerometer));
        idle(11_000);
        // Movement at 11 s restarts the wait, so there are still no pulses 20 s later; they begin
        // 31 s after the movement.
        send(accelerometer, 11);
        idle(20_000);
        assertFalse(vibrating());
        assertTrue(wakeLockHeld());
        idle(11_000);
        assertTrue(vibrating());
        assertTrue(wakeLockHeld());
    }

    @Test
    public void movementWithinTheGraceAfterAPulseIsIgnored() {
        // A 2 s interval puts pulses at 31, 33 and 35 s.
        start(MonitorService.MODE_MAX, 180, 255, 2);
        idle(31_000);
        assertTrue(vibrating());
        idle(1500);
        // Orientation arrives 1.5 s after the 31 s pulse and wrist 0.5 s after the 33 s pulse;
        // pulses still running at 33 and 35 s show that both events were ignored.
        send(orientation, 0);
        idle(500);
        assertTrue(vibrating());
        idle(500);
        send(wrist, 0);
        idle(1500);
        assertTrue(vibrating());
    }

    @Test
    public void stopActionMakesTheServiceStopItself() {
        MonitorService service = start(MonitorService.MODE_ECO, 180, 255, 3);
        // Sending ACTION_STOP as a command makes the service stop itself.
        controller.withIntent(new Intent(MonitorService.ACTION_STOP)).startCommand(0, ++startId);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stickyRestartWithANullIntentStartsMonitoring() {
        // Created without a start command, the service schedules nothing.
        controller = Robolectric.buildService(MonitorService.class).create();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // A null intent, as after a sticky restart, starts monitoring from what is stored; with
        // empty prefs that gives a 180 s alarm and orientation watching.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertEquals(now() + 180_000, nextAlarm().triggerAtTime);
        assertTrue(listening(orientation));
    }

    @Test
    public void sampleOrAlarmArrivingDuringConfirmationOrAlarmChangesNothing() {
        start(MonitorService.MODE_ECO, 1, 255, 3);
        idle(1000);
        PendingIntent alarm = nextAlarm().operation;
        // The same alarm intent is delivered again, first during confirmation at 20 s and then
        // while pulsing.
        deliver(alarm);
        idle(20_000);
        deliver(alarm);
        // Pulses still begin at 30 s, so the repeated alarm did not restart confirmation.
        idle(10_000);
        assertTrue(vibrating());
        deliver(alarm);
        // The accelerometer stays off during pulses, so the repeat did not start a sample.
        assertFalse(listening(accelerometer));

        // start replaces the Eco service with a new MODE_HIGH one.
        start(MonitorService.MODE_HIGH, 180, 255, 3);
        PendingIntent sample = nextAlarm().operation;
        idle(15_000);
        deliver(sample);
        idle(2000);
        // A repeat 2 s in, during confirmation, leaves the confirmation timed from the first
        // sample.
        deliver(sample);
        idle(2000);
        assertTrue(listening(accelerometer));
        idle(28_000);
        // Pulses are running 32 s after the sample: a 2 s sample plus 30 s of confirmation.
        assertTrue(vibrating());
        deliver(sample);
        assertFalse(listening(accelerometer));
        // A repeat during pulses starts no sample, and orientation is watched instead.
        assertTrue(listening(orientation));
    }
}
