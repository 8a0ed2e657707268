/*
 * Builds a settings screen entirely in code for a monitoring foreground service: a mode radio
 * group, three numeric fields and start/stop buttons. Stored preferences are read into fields at
 * creation and shown in the form. Whenever the form changes, the values are validated and written
 * back, debounced by 600 ms through a main-thread Handler. Start and stop send intents to
 * MonitorService and set its static RUNNING flag along with a stored running boolean. While that
 * flag is set, each auto-save sends the start intent again, and the status text and button states
 * are always derived from the flag.
 */
package com.example.vibrate5s;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Preference keys shared through public constants. KEY_RUNNING is written by this class but
     * never read back here.
     */
    public static final String KEY_RUNNING = "running";
    public static final String KEY_MODE = "mode";
    public static final String KEY_THRESHOLD = "threshold_sec";
    public static final String KEY_AMPLITUDE = "amplitude";
    public static final String KEY_INTERVAL = "interval_sec";
    public static final String PREFS = "settings";

    /**
     * View ids assigned in code. The click listener dispatches on ID_START and ID_STOP, and
     * selectedMode maps the radio ids back to mode codes.
     */
    public static final int ID_START = 1001;
    public static final int ID_STOP = 1002;
    private static final int ID_THRESHOLD = 2001;
    private static final int ID_AMPLITUDE = 2002;
    private static final int ID_INTERVAL = 2003;
    private static final int ID_MODE_ECO = 2017;
    private static final int ID_MODE_LOW = 2018;
    private static final int ID_MODE_HIGH = 2019;
    private static final int ID_MODE_MAX = 2020;
    private static final int ID_MODE_SIXTY = 2021;

    private SharedPreferences prefs;
    private EditText thresholdInput;
    private EditText amplitudeInput;
    private EditText intervalInput;
    private RadioGroup modeGroup;
    private Button startButton;
    private Button stopButton;
    private TextView statusView;
    private TextView thresholdLabel;
    private TextView modeHint;
    private Handler autoSaveHandler;
    private Runnable autoSaveRunnable;

    /**
     * These defaults match the fallbacks in loadSettings and saveSettings, and loadSettings
     * overwrites them before the form is built.
     */
    private int mode = MonitorService.MODE_ECO;
    private int thresholdSec = 180;
    private int amplitude = 255;
    private int intervalSec = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before loadSettings, and loadSettings must run before the inputs are
        // created, because makeInput uses these fields as the initial text.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        loadSettings();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.BLACK);
        scrollView.setFillViewport(true);
        scrollView.setPadding(30, 24, 30, 24);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = makeLabel("NDZ", 30, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        add(root, title);

        TextView subtitle = makeLabel("别睡 · 静止提醒", 15, Color.parseColor("#B0BEC5"));
        subtitle.setGravity(Gravity.CENTER);
        add(root, subtitle);

        statusView = makeLabel("已关闭", 20, Color.parseColor("#90A4AE"));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 14, 0, 8);
        add(root, statusView);

        TextView modeTitle = makeLabel("监测模式", 14, Color.parseColor("#B0BEC5"));
        modeTitle.setPadding(0, 8, 0, 2);
        add(root, modeTitle);

        modeGroup = new RadioGroup(this);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        // The display order is Eco, one minute, low, high, continuous, which differs from the
        // numeric mode codes. Selection always goes through ids, never list positions.
        modeGroup.addView(makeMode("Eco · 事件驱动", ID_MODE_ECO));
        modeGroup.addView(makeMode("一分钟 · 60 秒采样", ID_MODE_SIXTY));
        modeGroup.addView(makeMode("低功耗 · 30 秒采样", ID_MODE_LOW));
        modeGroup.addView(makeMode("高频 · 15 秒采样", ID_MODE_HIGH));
        modeGroup.addView(makeMode("持续 · 最灵敏", ID_MODE_MAX));
        add(root, modeGroup);

        modeHint = makeLabel("", 13, Color.parseColor("#90A4AE"));
        modeHint.setGravity(Gravity.CENTER);
        modeHint.setPadding(0, 4, 0, 4);
        add(root, modeHint);

        // makeInput adds both the label and the field to root itself, and remembers the label for
        // this id in thresholdLabel.
        thresholdInput = makeInput(root, "Eco 判定时间（秒，1-999）", thresholdSec, ID_THRESHOLD);

        TextView generalTitle = makeLabel("通用设置", 14, Color.parseColor("#B0BEC5"));
        generalTitle.setPadding(0, 10, 0, 2);
        add(root, generalTitle);

        amplitudeInput = makeInput(root, "震动强度（1-255）", amplitude, ID_AMPLITUDE);
        intervalInput = makeInput(root, "震动间隔（秒，1-30）", intervalSec, ID_INTERVAL);

        startButton = makeButton("开启监测", ID_START, Color.parseColor("#1565C0"));
        add(root, startButton);

        stopButton = makeButton("关闭监测", ID_STOP, Color.parseColor("#333333"));
        add(root, stopButton);

        scrollView.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);

        // One listener serves both buttons and branches on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == ID_START) {
                    startMonitor();
                } else if (id == ID_STOP) {
                    stopMonitor();
                }
            }
        };

        startButton.setOnClickListener(listener);
        stopButton.setOnClickListener(listener);
        // Posting to the main looper makes the delayed save run on the UI thread, where it reads
        // the views.
        autoSaveHandler = new Handler(Looper.getMainLooper());
        autoSaveRunnable = new Runnable() {
            @Override
            public void run() {
                autoSave();
            }
        };
        // The saved mode is checked before the change listener is attached, so restoring it
        // schedules no save; that is why updateModeUi is called explicitly below. The text
        // watchers are likewise attached only after the initial text is set.
        selectMode(mode);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateModeUi();
                scheduleAutoSave();
            }
        });
        addAutoSave(thresholdInput);
        addAutoSave(amplitudeInput);
        addAutoSave(intervalInput);
        updateModeUi();
        updateRunningUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the static flag each time the activity returns, so the status and buttons match
        // it.
        updateRunningUi();
    }

    @Override
    protected void onPause() {
        // Cancels a pending debounce and saves at once, so edits made less than 600 ms before
        // leaving are kept. This runs even with nothing pending, so while RUNNING is true every
        // pause also resends the start intent.
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
            autoSave();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only cancels here; onPause has already saved.
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
        }
        super.onDestroy();
    }

    /**
     * Reads the radio group rather than the mode field, so it reflects a selection not yet saved.
     * In Eco (code 0) the threshold label and field are shown; otherwise they are GONE and take no
     * space. Hint by code: 4 is 60 s, 1 is 30 s, 2 is 15 s, and anything else (3) is continuous.
     */
    private void updateModeUi() {
        boolean eco = selectedMode() == MonitorService.MODE_ECO;
        int visibility = eco ? View.VISIBLE : View.GONE;
        // Guards against being called before the views exist.
        if (thresholdLabel != null) {
            thresholdLabel.setVisibility(visibility);
        }
        if (thresholdInput != null) {
            thresholdInput.setVisibility(visibility);
        }
        if (modeHint != null) {
            if (eco) {
                modeHint.setText("事件驱动 · 判定时间可调 · 静止后 30 秒确认");
            } else if (selectedMode() == MonitorService.MODE_SIXTY) {
                modeHint.setText("固定策略 · 60 秒采样 → 30 秒确认（约 90 秒）");
            } else if (selectedMode() == MonitorService.MODE_LOW) {
                modeHint.setText("固定策略 · 30 秒采样 → 30 秒确认（约 60 秒）");
            } else if (selectedMode() == MonitorService.MODE_HIGH) {
                modeHint.setText("固定策略 · 15 秒采样 → 30 秒确认（约 45 秒）");
            } else {
                modeHint.setText("固定策略 · 连续监测 → 30 秒确认（约 30 秒）");
            }
        }
    }

    private void addAutoSave(EditText input) {
        if (input == null) {
            return;
        }
        // Every edit, including each keystroke, restarts the debounce.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scheduleAutoSave();
            }
        });
    }

    /**
     * Removing before posting means a burst of changes yields one save, 600 ms after the last one.
     * For example, typing "120" as three keystrokes 200 ms apart saves once, about 600 ms after
     * the "0".
     */
    private void scheduleAutoSave() {
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
            autoSaveHandler.postDelayed(autoSaveRunnable, 600);
        }
    }

    /**
     * Always stores first. The service is started again only when the flag says it is running;
     * otherwise the changes are only stored.
     */
    private void autoSave() {
        saveSettings();
        if (MonitorService.RUNNING) {
            restartMonitor();
        }
    }

    private void loadSettings() {
        // Defaults apply when a key is absent. Values are not re-clamped here, since saveSettings
        // clamps before writing.
        mode = prefs.getInt(KEY_MODE, MonitorService.MODE_ECO);
        thresholdSec = prefs.getInt(KEY_THRESHOLD, 180);
        amplitude = prefs.getInt(KEY_AMPLITUDE, 255);
        intervalSec = prefs.getInt(KEY_INTERVAL, 3);
    }

    // Mode codes: 0 Eco, 1 low power (30 s), 2 high frequency (15 s), 3 continuous, 4 one minute (60 s)
    private void selectMode(int selected) {
        // Any unknown code falls back to Eco.
        int id = ID_MODE_ECO;
        if (selected == MonitorService.MODE_LOW) {
            id = ID_MODE_LOW;
        } else if (selected == MonitorService.MODE_HIGH) {
            id = ID_MODE_HIGH;
        } else if (selected == MonitorService.MODE_MAX) {
            id = ID_MODE_MAX;
        } else if (selected == MonitorService.MODE_SIXTY) {
            id = ID_MODE_SIXTY;
        }
        modeGroup.check(id);
    }

    private int selectedMode() {
        // No selection (-1) or any unlisted id maps to 0.
        int checked = modeGroup.getCheckedRadioButtonId();
        if (checked == ID_MODE_LOW) {
            return MonitorService.MODE_LOW;
        } else if (checked == ID_MODE_HIGH) {
            return MonitorService.MODE_HIGH;
        } else if (checked == ID_MODE_MAX) {
            return MonitorService.MODE_MAX;
        } else if (checked == ID_MODE_SIXTY) {
            return MonitorService.MODE_SIXTY;
        }
        return MonitorService.MODE_ECO;
    }

    private void saveSettings() {
        // Each field is parsed, then clamped. For example, a threshold of "" becomes 180, an
        // amplitude of "0" becomes 1, and an interval of "45" becomes 30. The text fields are not
        // rewritten, so a field can show a value different from the stored one. The in-memory
        // fields are updated before the asynchronous apply.
        thresholdSec = clamp(readInt(thresholdInput, 180), 1, 999);
        amplitude = clamp(readInt(amplitudeInput, 255), 1, 255);
        intervalSec = clamp(readInt(intervalInput, 3), 1, 30);
        mode = selectedMode();
        prefs.edit()
                .putInt(KEY_MODE, mode)
                .putInt(KEY_THRESHOLD, thresholdSec)
                .putInt(KEY_AMPLITUDE, amplitude)
                .putInt(KEY_INTERVAL, intervalSec)
                .apply();
    }

    private void startMonitor() {
        // Saves first, so the stored settings match the form when the start intent goes out. The
        // flag and stored boolean are set right after the call, without waiting for the service.
        saveSettings();
        Intent intent = new Intent(this, MonitorService.class);
        intent.setAction(MonitorService.ACTION_START);
        startForegroundService(intent);
        MonitorService.RUNNING = true;
        prefs.edit().putBoolean(KEY_RUNNING, true).apply();
        updateRunningUi();
        Toast.makeText(this, "监测已开启", Toast.LENGTH_SHORT).show();
    }

    private void stopMonitor() {
        // The stop intent carries no action; the flag and the stored boolean are cleared right
        // away.
        stopService(new Intent(this, MonitorService.class));
        MonitorService.RUNNING = false;
        prefs.edit().putBoolean(KEY_RUNNING, false).apply();
        updateRunningUi();
        Toast.makeText(this, "监测已关闭", Toast.LENGTH_SHORT).show();
    }

    private void restartMonitor() {
        // Same as startMonitor, minus the save and the toast, because its only caller, autoSave,
        // has just saved.
        Intent intent = new Intent(this, MonitorService.class);
        intent.setAction(MonitorService.ACTION_START);
        startForegroundService(intent);
        MonitorService.RUNNING = true;
        prefs.edit().putBoolean(KEY_RUNNING, true).apply();
        updateRunningUi();
    }

    private void updateRunningUi() {
        // Start is disabled while the flag is set, and stop is disabled while it is clear, so each
        // button can only be pressed in the matching state.
        if (MonitorService.RUNNING) {
            statusView.setText("已开启");
            statusView.setTextColor(Color.parseColor("#69F0AE"));
            startButton.setText("已开启");
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
        } else {
            statusView.setText("已关闭");
            statusView.setTextColor(Color.parseColor("#90A4AE"));
            startButton.setText("开启监测");
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
        }
    }

    private RadioButton makeMode(String text, int id) {
        RadioButton button = new RadioButton(this);
        button.setText(text);
        button.setId(id);
        button.setTextSize(14);
        button.setTextColor(Color.WHITE);
        button.setPadding(6, 2, 6, 2);
        return button;
    }

    private TextView makeLabel(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private EditText makeInput(LinearLayout root, String label, int value, int id) {
        // The label and field are added to root in that order. The threshold label is kept so
        // updateModeUi can hide it together with its field.
        TextView labelView = makeLabel(label, 14, Color.parseColor("#B0BEC5"));
        labelView.setPadding(0, 10, 0, 2);
        add(root, labelView);
        if (id == ID_THRESHOLD) {
            thresholdLabel = labelView;
        }

        EditText input = new EditText(this);
        input.setId(id);
        input.setText(String.valueOf(value));
        // The numeric input type limits the keyboard, but readInt still handles any text that
        // reaches the field.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setTextSize(18);
        input.setTextColor(Color.WHITE);
        input.setGravity(Gravity.CENTER);
        input.setBackgroundColor(Color.parseColor("#1A1A1A"));
        input.setPadding(8, 6, 8, 6);
        add(root, input);
        return input;
    }

    private Button makeButton(String text, int id, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setId(id);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        // A rounded solid-colour drawable replaces the default button background.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(24);
        button.setBackground(drawable);
        button.setPadding(24, 10, 24, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 6, 0, 6);
        button.setLayoutParams(params);
        return button;
    }

    private void add(LinearLayout root, View view) {
        // Every child is laid out full width with its own height and a 2 px margin above and
        // below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 2, 0, 2);
        root.addView(view, params);
    }

    private int readInt(EditText input, int fallback) {
        try {
            // Surrounding spaces are trimmed. Empty text, non-digits or a number outside int
            // range, such as "99999999999", throws and returns the fallback.
            return Integer.parseInt(input.getText().toString().trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private int clamp(int value, int min, int max) {
        // Example: clamp(0, 1, 255) gives 1, clamp(300, 1, 255) gives 255, and clamp(128, 1, 255)
        // gives 128. Callers always pass min ≤ max.
        return value < min ? min : value > max ? max : value;
    }
}
