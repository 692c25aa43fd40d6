/*
 * First-time pattern setup screen, where the user draws a pattern twice. When both drawings match,
 * it saves isLock true and the pattern under lock_psd in the same preferences file that
 * ChangeCodeActivity reads. It then opens DeviceListActivity with isBoot set and closes. The
 * integer step drives the completion listener, 0 for the first drawing and 2 for the confirmation,
 * and a mismatch goes back to step 0.
 */
package com.albevo.garmevik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albevo.garmevik.R;
import com.albevo.garmevik.view.LocusPassWordView;

import g0.ActivityStack;
import g0.BaseActivity;
import util.DialogFactory;

public class CreateLockActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferences prefs;
    private LocusPassWordView patternView;
    private LinearLayout mainLayout;
    private TextView tipsText;
    private TextView tip1Text;
    private TextView tip2Text;
    private Toast lastToast;
    /**
     * Only 0 and 2 are used, and the completion listener's switch ignores any other value.
     */
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_create_lock);
        ActivityStack.getInstance().addActivity(this);
        prefs = getSharedPreferences("sp_garmevik_api", Context.MODE_PRIVATE);


        mainLayout = (LinearLayout) findViewById(R.id.lay_main);
        tipsText = (TextView) findViewById(R.id.txt_tips);
        tip1Text = (TextView) findViewById(R.id.txt_create_tip1);
        tip2Text = (TextView) findViewById(R.id.txt_create_tip2);
        patternView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);

        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));

        // An empty expected pattern lets the first drawing reach the success branch, since a wrong
        // drawing also requires isPasswordEmpty() to be false.
        patternView.setPassword("");
        patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                System.out.println("成功的模式1=" + step);
                // Only a confirmation can land here, because step 0 runs with an empty expected
                // pattern. The candidate is dropped and all three tips are shown again.
                if (!patternView.verifyPassword(password) && !patternView.isPasswordEmpty()) {
                    //两次密码不一致 重新开始设置
                    step = 0;
                    tipsText.setVisibility(View.VISIBLE);
                    tip1Text.setVisibility(View.VISIBLE);
                    tip2Text.setVisibility(View.VISIBLE);
                    tipsText.setText(getResources().getString(R.string.lock_tips));
                    showMessage(getResources().getString(R.string.pattern_2password_error));
                    patternView.setPassword("");
                    patternView.clearPassword();
                } else {
                    System.out.println("成功的模式2=" + step);
                    switch (step) {
                        case 0:
                            //首次设置密码 第一个正确 进入第二个密码
                            step = 2;
                            patternView.clearPassword();
                            // The first drawing becomes the pattern that the confirmation is
                            // checked against.
                            patternView.setPassword(password);
                            tipsText.setVisibility(View.VISIBLE);
                            tipsText.setText(getResources().getString(R.string.pattern_set_tip2));
                            tip1Text.setVisibility(View.INVISIBLE);
                            tip2Text.setVisibility(View.INVISIBLE);
                            return;
                        case 2:
                            patternView.setPassword(password);
                            patternView.clearPassword();
                            tipsText.setVisibility(View.GONE);
                            // commit() writes synchronously, so both keys are stored before the
                            // next screen starts. They go through two separate editors.
                            prefs.edit().putBoolean("isLock", true).commit();
                            prefs.edit().putString("lock_psd", password).commit();
                            showMessage(getResources().getString(R.string.pattern_open_succeed));
                            step = 0;

                            Intent intent = new Intent(CreateLockActivity.this, DeviceListActivity.class);
                            intent.putExtra("isBoot", true);
                            startActivity(intent);
                            finish();
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes false, the reverse of ChangeCodeActivity.
        setCanLock(false);
    }

    private void showMessage(String msg) {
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
        // The switch has only a default case, so a click does nothing.
        switch (v.getId()) {

            default:
                break;
        }
    }
}
