/*
 * Drives MainActivity under Robolectric and checks how settings move between the screen and
 * SharedPreferences. Values stored before launch fill the fields, the mode radio and the hint.
 * Edits are written after a quiet period, or at once on pause, and unreadable or out-of-range text
 * falls back or is clamped. Each test launches through the package's launcher intent, reads views
 * by id or by position beside the start button, and reads prefs back with -1 defaults so that an
 * absent key fails the assertion.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Positions in the screen's column: the status line, the mode hint and the threshold label.
    private static final int STATUS = 2;
    private static final int HINT = 5;
    private static final int THRESHOLD_LABEL = 6;

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The flag is static, so it is reset here so that each test begins with the service
        // stopped, whatever ran before.
        MonitorService.RUNNING = false;
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    private ActivityController<MainActivity> launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the launcher entry resolves to MainActivity before building it; setup() then
        // takes the activity through create, start and resume.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static View child(MainActivity activity, int position) {
        // Positions count among the children of the start button's parent, so the STATUS, HINT and
        // THRESHOLD_LABEL constants hold only while that layout order holds.
        return ((ViewGroup) activity.findViewById(MainActivity.ID_START).getParent()).getChildAt(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs any posted callbacks that come due,
        // which is how the delayed save gets triggered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertStored(int thresholdSec, int amplitude, int intervalSec) {
        assertEquals(thresholdSec, prefs.getInt("threshold_sec", -1));
        assertEquals(amplitude, prefs.getInt("amplitude", -1));
        assertEquals(intervalSec, prefs.getInt("interval_sec", -1));
    }

    @Test
    public void launcherIntentOpensTheScreenWithTheStoredSettings() {
        assertEquals("com.example.vibrate5s", context.getPackageName());
        prefs.edit().putInt("mode", 0).putInt("threshold_sec", 90).putInt("amplitude", 100)
                .putInt("interval_sec", 7).commit();
        MainActivity activity = launch().get();
        assertEquals("90", text(activity.findViewById(2001)));
        assertEquals("100", text(activity.findViewById(2002)));
        assertEquals("7", text(activity.findViewById(2003)));
        // Stored mode 0 checks radio 2017, and the threshold label and field are visible with it.
        assertEquals(2017, ((RadioGroup) activity.findViewById(2017).getParent()).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, child(activity, THRESHOLD_LABEL).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(2001).getVisibility());
        assertTrue(text(child(activity, HINT)).startsWith("事件驱动"));
        assertEquals("已关闭", text(child(activity, STATUS)));
        assertTrue(activity.findViewById(MainActivity.ID_START).isEnabled());
        assertFalse(activity.findViewById(MainActivity.ID_STOP).isEnabled());
    }

    @Test
    public void storedModeCodeMapsToItsRadioButtonHintAndBack() {
        // Codes 1 to 4 map to radios 2018 to 2021. Code 7 is not among them, so it falls back to
        // radio 2017, which pause then stores as 0, as storedBack shows.
        int[] codes = {1, 2, 3, 4, 7};
        int[] radios = {2018, 2019, 2020, 2021, 2017};
        String[] hints = {"30 秒采样", "15 秒采样", "连续监测", "60 秒采样", "事件驱动"};
        int[] storedBack = {1, 2, 3, 4, 0};
        for (int i = 0; i < codes.length; i++) {
            prefs.edit().putInt("mode", codes[i]).commit();
            ActivityController<MainActivity> controller = launch();
            MainActivity activity = controller.get();
            RadioGroup group = (RadioGroup) activity.findViewById(2017).getParent();
            assertEquals(radios[i], group.getCheckedRadioButtonId());
            assertTrue(text(child(activity, HINT)), text(child(activity, HINT)).contains(hints[i]));
            // Only the case that ends on radio 2017 shows the threshold; every other mode hides
            // both the label and the field.
            int visibility = codes[i] == 7 ? View.VISIBLE : View.GONE;
            assertEquals(visibility, child(activity, THRESHOLD_LABEL).getVisibility());
            assertEquals(visibility, activity.findViewById(2001).getVisibility());
            // Pausing writes the checked radio's code back, so an unknown stored code is replaced
            // by 0.
            controller.pause();
            assertEquals(storedBack[i], prefs.getInt("mode", -1));
            controller.stop().destroy();
        }
    }

    @Test
    public void editsAreStoredParsedAndClampedAfter600MsOfQuiet() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        type(activity, 2001, "");
        type(activity, 2002, "0");
        // Edits land at 0 ms and 400 ms, and the radio change at 400 ms restarts the 600 ms wait,
        // so nothing is stored at 999 ms and everything is stored at 1000 ms.
        idle(400);
        type(activity, 2003, "45");
        ((RadioGroup) activity.findViewById(2017).getParent()).check(2021);
        idle(599);
        assertFalse(prefs.contains("mode"));
        idle(1);
        // The empty threshold falls back to 180, amplitude 0 clamps up to 1, interval 45 clamps
        // down to 30, and radio 2021 stores as 4.
        assertStored(180, 1, 30);
        assertEquals(4, prefs.getInt("mode", -1));
        assertFalse(MonitorService.RUNNING);
        // The save does not start the service when it is not already running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        type(activity, 2001, "12");
        // Pausing saves at once, without waiting for the quiet period.
        controller.pause();
        assertEquals(12, prefs.getInt("threshold_sec", -1));
    }

    @Test
    public void fieldsFallBackOnUnreadableTextAndClampToTheirRange() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        type(activity, 2001, " 42 ");
        type(activity, 2002, "300");
        type(activity, 2003, "abc");
        controller.pause();
        // Surrounding spaces are trimmed to 42, 300 clamps to 255, and unparsable text falls back
        // to 3.
        assertStored(42, 255, 3);

        // The 11-digit threshold ends as 180, -5 clamps up to 1, and 1000 clamps down to 30.
        type(activity, 2001, "99999999999");
        type(activity, 2002, "-5");
        type(activity, 2003, "1000");
        // Resuming first lets pause run again, and that pause saves the new text.
        controller.resume().pause();
        assertStored(180, 1, 30);
    }
}
