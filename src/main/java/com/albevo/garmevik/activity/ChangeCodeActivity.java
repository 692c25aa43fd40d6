/*
 * Screen for turning a stored unlock pattern on or off, setting it the first time and replacing
 * it. A switch listener and a pattern-completion listener share the integer mode, which decides
 * what the next drawing means, and two error counters. The saved pattern and the on flag live in
 * the private preferences file under lock_psd and isLock, and the pattern view is primed from
 * them. While the screen is resumed, a once-per-second timer on a background thread asks the
 * device SDK for status and periodically clears its queues. onDestroy stops that timer.
 */
package com.albevo.garmevik.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.view.LocusPassWordView;
import com.albevo.garmevik.view.SlipButton;

import g0.ActivityStack;
import g0.AppConfig;
import g0.BaseActivity;
import util.DialogFactory;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeCodeActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferences prefs;
    private SlipButton codeSwitch;
    private LocusPassWordView patternView;
    private RelativeLayout mainLayout;
    private LinearLayout tipLayout;
    private TextView tipsText;
    private Button resetButton;
    /**
     * Meaning of the next drawing: 0 is the first entry of a new pattern (or idle), 1 confirms the
     * saved pattern to turn the lock off, 2 confirms the old pattern before a reset, 3 is the
     * first entry of the replacement, 4 confirms the replacement, and 5 confirms a first-time
     * pattern.
     */
    private int mode = 0;
    /**
     * Counts wrong drawings in modes 1, 2 and 5. The check after the error switch ends the current
     * attempt once it reaches 3.
     */
    private int errorCount = 0;
    /**
     * Counts wrong confirmations in mode 4, kept apart from errorCount. The third one closes the
     * screen.
     */
    private int failCount = 0;
    private ImageView backButton;
    /**
     * One Toast is reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast lastToast;

    private Timer timer;

    private TimerTask timerTask;

    /**
     * Ticks since the last status request. startTimer sets it to 0, so the initial 2 is
     * overwritten before the timer runs.
     */
    private int idleTicks = 2;
    /**
     * Ticks since the SDK queues were last cleared. Unlike idleTicks it is not reset by startTimer
     * or stopTimer, so a new timer continues the old count.
     */
    private int timeoutTicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏
        Window window = getWindow();
        // Translucent bars let the layout draw behind the status and navigation bars. The padding
        // set below keeps the content clear of them.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_change_pw);
        ActivityStack.getInstance().addActivity(this);
        // Uses the same preferences file and keys as CreateLockActivity, so a pattern saved there
        // is read here.
        prefs = getSharedPreferences("sp_garmevik_api", Context.MODE_PRIVATE);

        resetButton = (Button) findViewById(R.id.btn_pattern_reset);
        tipLayout = (LinearLayout) findViewById(R.id.lay_tip);
        codeSwitch = (SlipButton) findViewById(R.id.btn_code_switch);
        backButton = (ImageView) findViewById(R.id.pattern_title_back);


        mainLayout = (RelativeLayout) findViewById(R.id.lay_main);
        tipsText = (TextView) findViewById(R.id.txt_pattern_tips);
        patternView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);

        backButton.setOnClickListener(this);

        resetButton.setOnClickListener(this);

        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));

        // The switch starts from isLock, and the reset button appears only when the lock is on.
        // The pattern view stays hidden until the switch or the reset button asks for a drawing.
        codeSwitch.setCheck(prefs.getBoolean("isLock", false));
        if (prefs.getBoolean("isLock", false)) {
            codeSwitch.setCheck(true);
            patternView.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            codeSwitch.setCheck(false);
            patternView.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        }
        codeSwitch.setOnChangeListener(new SlipButton.OnChangeListener() {
            @Override
            public void onChanged(SlipButton button, boolean isOn) {
                SharedPreferences.Editor editor = prefs.edit();
                Log.d("CreateLockActivity", "OnChanged: CheckState=" + isOn + "  modelSet=" + mode);
                // Turning off when no pattern is saved or mode is not 1. With a saved pattern and
                // the lock on, this enters mode 1 and demands the saved pattern; otherwise it just
                // forces the switch off and hides the drawing area.
                if (!isOn && (prefs.getString("lock_psd", "").equals("") || mode != 1)) {
                    if (!prefs.getString("lock_psd", "").equals("") && prefs.getBoolean("isLock", false)) {
                        mode = 1;
                        tipsText.setText(getResources().getString(R.string.pattern_close_tips));
                        resetButton.setVisibility(View.GONE);
                        tipsText.setVisibility(View.VISIBLE);
                        patternView.setVisibility(View.VISIBLE);
                        // The view must hold the saved pattern so that verifyPassword checks the
                        // drawing against it.
                        patternView.setPassword(prefs.getString("lock_psd", ""));
                    } else {
                        // There is nothing to verify, so the switch is set back off and the view
                        // is emptied.
                        codeSwitch.setCheck(false);
                        patternView.setPassword("");
                        patternView.clearPassword();
                        patternView.setVisibility(View.GONE);
                        tipsText.setVisibility(View.GONE);
                        tipsText.setText(getResources().getString(R.string.pattern_set_tip));
                    }
                } else if (!prefs.getString("lock_psd", "").equals("") || mode == 1) {
                    mode = 0;
                    codeSwitch.setCheck(true);
                    patternView.setPassword(prefs.getString("lock_psd", ""));
                    patternView.clearPassword();
                    patternView.setVisibility(View.GONE);
                    tipsText.setVisibility(View.GONE);
                    resetButton.setVisibility(View.VISIBLE);
                    editor.putString("lock_psd", prefs.getString("lock_psd", ""));
                    editor.putBoolean("isLock", true);
                    editor.apply();
                    showToast(getResources().getString(R.string.pattern_open_succeed));
                } else if (mode == 0 || mode == 5) {
                    mode = 0;
                    resetButton.setVisibility(View.GONE);
                    tipsText.setVisibility(View.VISIBLE);
                    patternView.setVisibility(View.VISIBLE);
                    tipsText.setText(getResources().getString(R.string.lock_tips));
                } else {
                    patternView.setPassword(prefs.getString("lock_psd", ""));
                    patternView.clearPassword();
                    patternView.setVisibility(View.GONE);
                    tipsText.setVisibility(View.GONE);
                    resetButton.setVisibility(View.VISIBLE);
                }

            }
        });
        // Priming the view with the saved pattern, empty when none exists, is what lets the first
        // drawing in mode 0 succeed without a check.
        patternView.setPassword(prefs.getString("lock_psd", ""));
        patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                SharedPreferences.Editor editor = prefs.edit();
                // A drawing counts as wrong only if it fails verifyPassword while
                // isPasswordEmpty() is false. When the view was given an empty pattern, as in
                // modes 0 and 3, any drawing goes to the success branch and is taken as the new
                // pattern.
                if (!patternView.verifyPassword(password) && !patternView.isPasswordEmpty()) {
                    System.out.println("错误的模式=" + mode);
                    switch (mode) {

                        case 1:
                            //关闭密码
                            errorCount++;
                            showToast(getResources().getString(R.string.pattern_error));
                            patternView.clearPassword();
                            break;
                        case 2:
                            //重置第1步密码
                            errorCount++;
                            patternView.clearPassword();
                            showToast(getResources().getString(R.string.pattern_error));
                            break;
                        // Mode 4 uses its own counter and leaves errorCount alone. The errorCount
                        // check after the switch therefore sees the value left by the mode 2 and
                        // mode 3 successes, which both set it to 0.
                        case 4:
                            failCount++;
                            // On the third wrong confirmation (failCount going 1, 2, 3) the reset
                            // is dropped, the old pattern stays saved and the screen closes. Under
                            // three, the flow returns to mode 3 to draw the replacement again from
                            // scratch.
                            if (failCount > 2) {
                                mode = 0;
                                failCount = 0;
                                errorCount = 0;
                                patternView.setPassword(prefs.getString("lock_psd", ""));
                                patternView.clearPassword();
                                tipsText.setVisibility(View.GONE);
                                patternView.setVisibility(View.GONE);
                                resetButton.setVisibility(View.VISIBLE);
                                showToast(getResources().getString(R.string.pattern_reset_failed));
                                finish();
                                return;
                            } else {
                                mode = 3;
                                patternView.setPassword("");
                                patternView.clearPassword();
                                tipsText.setVisibility(View.VISIBLE);
                                tipLayout.setVisibility(View.VISIBLE);
                                tipsText.setText(getResources().getString(R.string.pattern_psd1));
                                showToast(getResources().getString(R.string.pattern_error2));
                                patternView.clearPassword();
                            }
                            break;
                        // A first-time confirmation that differs drops the candidate and returns
                        // to mode 0 with an empty view, so the next drawing is again accepted as
                        // the first entry.
                        case 5:
                            //首次设置密码 第二个错误
                            errorCount++;
                            mode = 0;
                            patternView.setPassword("");
                            tipsText.setText(getResources().getString(R.string.pattern_psd1));
                            showToast(getResources().getString(R.string.pattern_2password_error));
                            patternView.clearPassword();
                            tipLayout.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                            tipsText.setVisibility(View.VISIBLE);
                            patternView.setVisibility(View.VISIBLE);
                            break;
                    }
                    System.out.println("错误次数=" + errorCount);
                    System.out.println("modelSet=" + mode);
                    // With fewer than three errors the current mode is kept and the user may try
                    // again.
                    if (errorCount < 3) {
                        return;
                    }
                    // Only modes 2 and 1 get a failure message here, because mode 5 errors have
                    // already set mode to 0.
                    if (mode == 2) {
                        showToast(getResources().getString(R.string.pattern_reset_failed));
                    }
                    if (mode == 1) {
                        showToast(getResources().getString(R.string.pattern_close_failed));
                    }
                    // Mode 0 at this point means three failed first-time confirmations. Both keys
                    // are cleared, the switch goes off and the screen closes.
                    if (mode == 0) {
                        editor.putString("lock_psd", "");
                        editor.putBoolean("isLock", false);
                        editor.apply();
                        showToast(getResources().getString(R.string.pattern_open_failed));
                        codeSwitch.setCheck(false);
                        errorCount = 0;
                        failCount = 0;
                        mode = 0;
                        patternView.clearPassword();
                        tipsText.setVisibility(View.GONE);
                        patternView.setVisibility(View.GONE);
                        resetButton.setVisibility(View.GONE);
                        patternView.setPassword("");
                        finish();
                    } else {
                        codeSwitch.setCheck(true);
                        mode = 0;
                        errorCount = 0;
                        failCount = 0;
                        patternView.clearPassword();
                        tipsText.setVisibility(View.GONE);
                        patternView.setVisibility(View.GONE);
                        resetButton.setVisibility(View.VISIBLE);
                        patternView.setPassword(prefs.getString("lock_psd", ""));
                        return;
                    }

                } else {
                    System.out.println("成功的模式=" + mode);
                    switch (mode) {
                        // The first drawing becomes the view's expected pattern, so the next
                        // drawing in mode 5 is checked against it.
                        case 0:
                            //首次设置密码 第一个正确 进入第二个密码
                            mode = 5;
                            patternView.clearPassword();
                            patternView.setPassword(password);
                            tipsText.setVisibility(View.VISIBLE);
                            tipsText.setText(getResources().getString(R.string.pattern_set_tip2));
                            resetButton.setVisibility(View.GONE);
                            return;
                        // Turning off writes isLock false but keeps lock_psd. Turning the switch
                        // on later therefore re-enables the same pattern without drawing.
                        case 1:
                            //关闭密码 密码正确 关闭成功
                            errorCount = 0;
                            codeSwitch.setCheck(false);
                            patternView.setPassword("");
                            patternView.clearPassword();
                            patternView.setVisibility(View.GONE);
                            tipsText.setVisibility(View.GONE);
                            editor.putBoolean("isLock", false);
                            editor.apply();
                            showToast(getResources().getString(R.string.pattern_close_succeed));
                            resetButton.setVisibility(View.GONE);
                            break;
                        // Old pattern confirmed. Emptying the view lets the next drawing be taken
                        // as the replacement.
                        case 2:
                            //重置 旧密码正确 进入新密码
                            errorCount = 0;
                            mode = 3;
                            patternView.setPassword("");
                            patternView.clearPassword();
                            tipsText.setVisibility(View.VISIBLE);
                            tipLayout.setVisibility(View.VISIBLE);
                            tipsText.setText(getResources().getString(R.string.pattern_psd1));
                            return;
                        // The replacement becomes the expected pattern for the confirmation in
                        // mode 4.
                        case 3:
                            //重置 新密码第一次输入 进入第二次确认
                            errorCount = 0;
                            mode = 4;
                            patternView.clearPassword();
                            patternView.setPassword(password);
                            tipsText.setVisibility(View.VISIBLE);
                            tipLayout.setVisibility(View.INVISIBLE);
                            tipsText.setText(getResources().getString(R.string.pattern_psd2));
                            return;
                        // Both entries matched, so the replacement is saved, the lock is marked on
                        // and the screen closes.
                        case 4:
                            //重置第2步密码 最后2个密码正确 直接重置成功
                            errorCount = 0;
                            mode = 0;
                            failCount = 0;
                            patternView.clearPassword();
                            tipsText.setVisibility(View.GONE);
                            patternView.setVisibility(View.GONE);
                            resetButton.setVisibility(View.VISIBLE);
                            patternView.setPassword(password);
                            editor.putBoolean("isLock", true);
                            editor.putString("lock_psd", password);
                            editor.apply();
                            showToast(getResources().getString(R.string.pattern_reset_succeed));
                            finish();
                            return;
                        // Saves the confirmed first pattern and turns the lock on. The screen
                        // stays open, and mode falls to 0 after the switch.
                        case 5:
                            //首次设置密码 第二个正确 设置成功
                            errorCount = 0;
                            codeSwitch.setCheck(true);
                            patternView.setPassword(password);
                            patternView.clearPassword();
                            patternView.setVisibility(View.GONE);
                            tipsText.setVisibility(View.GONE);
                            resetButton.setVisibility(View.VISIBLE);
                            editor.putBoolean("isLock", true);
                            editor.putString("lock_psd", password);
                            editor.apply();
                            showToast(getResources().getString(R.string.pattern_open_succeed));
                            break;
                        // Any other mode leaves the state untouched.
                        default:
                            return;
                    }
                    // Only the mode 1 and mode 5 successes reach this line.
                    mode = 0;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped only here, so it keeps running while the activity is paused.
        stopTimer();
    }

    private void showToast(String msg) {
        if (lastToast == null) {
            lastToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            lastToast.setDuration(Toast.LENGTH_SHORT);
            lastToast.setText(msg);
        }
        lastToast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pattern_title_back:
                finish();
                break;
            // Starts a reset. In mode 2 the next drawing must pass verifyPassword against the
            // pattern the view currently holds.
            case R.id.btn_pattern_reset:
                mode = 2;
                resetButton.setVisibility(View.GONE);
                patternView.setVisibility(View.VISIBLE);
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.pattern_close_tips);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CreateLockActivity passes false to the BaseActivity flag, while this screen passes true.
        setCanLock(true);
        startTimer();
    }

    private void startTimer() {
        // Restarts the status countdown on every resume. The null checks keep a later resume from
        // scheduling a second task.
        idleTicks = 0;
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, so the SDK calls below come from
                    // there, not the main thread. While dataReceived stays false, idleTicks keeps
                    // rising, so the first tick after it turns true sends a request at once.
                    idleTicks++;
                    // With a 1000 ms period, a status request goes out every 6 ticks while
                    // BleService.dataReceived is true.
                    if (idleTicks > 5 && BleService.dataReceived) {
                        idleTicks = 0;
                        if (BleService.dataReceived) {
                            requestStatus();
                        }
                    }

                    timeoutTicks++;

                    // Clears the SDK queues every 7 ticks: the count reaches 7 on the seventh
                    // second, passes the > 6 test and restarts at 0.
                    if (timeoutTicks > 6) {
                        timeoutTicks = 0;
                        clearQueues();
                    }
                }
            };
            if (timer != null) {
                // With zero delay and a 1000 ms period, the first tick runs right away.
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Stopping the timer also drops whatever the SDK still has queued.
        clearQueues();

        idleTicks = 0;
    }

    private void requestStatus() {
        // No request is sent while AppConfig reports no connection. Otherwise command 6 goes out
        // with the stored device address and password and an empty final argument.
        if (!AppConfig.connected) return;
        Garmevik.getInstance().controlDevice(6, AppConfig.deviceAddress, AppConfig.devicePassword, "");
    }

    /**
     * Called both from the timer thread and from stopTimer.
     */
    protected void clearQueues() {
        Garmevik.getInstance().clearQueues();
    }

}
