/*
 * Shows an error dialog with a single exit button and, if left alone, sends the user to the home
 * screen. A one-second timer started in onCreate counts ticks and, once past five, launches the
 * home intent and finishes. Exit, the back key and onDestroy each call ActivityStack.finishAll, so
 * leaving by any route closes the activities that stack tracks.
 */
package com.albevo.garmevik.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.albevo.garmevik.R;

import g0.ActivityStack;
import g0.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PatternErrorDialog extends BaseActivity implements OnClickListener {
	public static PatternErrorDialog instance = null;
	private Button  exitButton;
	
	private Timer timer;
	private TimerTask timerTask;
	private int tickCount = 0;
	
	private void startTimer() {
        if(timer == null) {
            timer = new Timer();
        }

        if(timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    // after a few seconds, send the user back to the home screen
                    if(tickCount > 5) {
                    	Intent i = new Intent(Intent.ACTION_MAIN);    
                    	i.addCategory(Intent.CATEGORY_HOME);    
                    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	startActivity(i);
                    	finish();
                    }
                }
            };
            if(timer != null) {
                timer.schedule(timerTask, 0, 1000);
            }
        }
	}
	
    /**
     * Cancels and nulls the timer so ticks stop once the activity is destroyed; a cancelled Timer
     * cannot be reused.
     */
    private void stopTimer() {
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if(timer != null) {
            timer.cancel();
            timer = null;
        }
	}
    
	public void onClick(View v) {
		switch(v.getId()) {
	    	case R.id.error_exit_btn : {
	    		ActivityStack.getInstance().finishAll();
	    		finish();
	    		break;
	    	}	         
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_error);
		exitButton  = ((Button)findViewById(R.id.error_exit_btn));
		exitButton.setOnClickListener(this);
		instance = this;
		
		startTimer();
	}

	@Override
	protected void onDestroy() {
		stopTimer();
		instance = null;
		// finishAll also runs here, so a timeout finish clears the tracked activities too.
		ActivityStack.getInstance().finishAll();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityStack.getInstance().finishAll();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
