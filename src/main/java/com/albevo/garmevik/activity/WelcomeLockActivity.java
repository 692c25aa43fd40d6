/*
 * Shows the pattern lock when the app starts. Once the pattern passes, it forwards the launching
 * intent's password, address and type extras to the next screen. The expected pattern is read from
 * the lock_psd preference. Three wrong patterns in a row open PatternErrorDialog and reset the
 * count, while fewer show a toast. A complete set of extras leads to MainActivity, otherwise to
 * DeviceListActivity.
 */
package com.albevo.garmevik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.albevo.garmevik.R;
import com.albevo.garmevik.dialog.PatternErrorDialog;
import com.albevo.garmevik.view.LocusPassWordView;

import g0.ActivityStack;
import g0.BaseActivity;
import util.DialogFactory;

public class WelcomeLockActivity extends BaseActivity {
    private LocusPassWordView passwordView;
    private SharedPreferences preferences;
    private LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_lock);
        mainLayout = findViewById(R.id.lay_main);
        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));
        // The stored pattern is read once here, so a change to lock_psd while this screen is open
        // is not picked up.
        preferences = getSharedPreferences("sp_garmevik_api", MODE_PRIVATE);
        passwordView = findViewById(R.id.mLocusPassWordView);
        passwordView.setPassword(preferences.getString("lock_psd", ""));
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                // A wrong pattern counts as a failure only while isPasswordEmpty is false;
                // otherwise control falls through to the success branch.
                if (!passwordView.verifyPassword(password)&&!passwordView.isPasswordEmpty()) {
                    // after the third wrong pattern the error dialog is shown
                    errorCount++;
                    // Counts 1 and 2 show the toast. Count 3 clears the view, resets the count to
                    // 0 and opens the dialog, so the next attempt starts a fresh run of three.
                    if (errorCount > 2){
                        passwordView.clearPassword();
                        errorCount = 0;
                        startActivity(new Intent(WelcomeLockActivity.this, PatternErrorDialog.class));
                    }else {
                        Toast.makeText(WelcomeLockActivity.this, getResources().getString(R.string.pattern_error), Toast.LENGTH_SHORT).show();
                        passwordView.clearPassword();
                    }
                } else {
                    String psd = getIntent().getStringExtra("password");
                    String address = getIntent().getStringExtra("address");
                    // -1 marks a missing type extra and is checked below.
                    int type = getIntent().getIntExtra("type", -1);
                    Intent intent = new Intent();
                    intent.putExtra("password",psd);
                    intent.putExtra("address",address);
                    intent.putExtra("type",type);
                    intent.putExtra("isAuto", true);
                    intent.putExtra("isBoot", true);
                    // An empty address or password, or a type left at -1, sends the user to the
                    // device list; only a full set goes to MainActivity. isAuto and isBoot are set
                    // on both routes.
                    if (address.equals("")||type == -1||psd.equals("")){
                        intent.setClass(WelcomeLockActivity.this, DeviceListActivity.class);
                    }else{
                        intent.setClass(WelcomeLockActivity.this, MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
    /**
     * Counts consecutive wrong patterns. It is reset only when the error dialog opens and lasts
     * only as long as this activity instance.
     */
    private int errorCount = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            passwordView.clearPassword();
            // go to the home screen instead of leaving the lock screen
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        // The back key is still passed on to the default handling after the home screen is
        // started.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCanLock(false);
    }

    /**
     * Back runs ActivityStack's finishAll rather than the default behaviour of closing only this
     * screen.
     */
    @Override
    public void onBackPressed() {
        ActivityStack.getInstance().finishAll();
    }
}
