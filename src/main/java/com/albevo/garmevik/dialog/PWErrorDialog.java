/*
 * Runs a dialog-style activity that takes a lock PIN, sends it with Garmevik.controlDevice, and
 * moves the screen through input, progress, success, error and register layouts as device
 * callbacks arrive. onClick starts an attempt: it sends command 8, arms an 8-second timeout
 * (message 200) and starts a one-second timer. onStatus and onError then react to the replies, and
 * DialogHandler turns delayed message codes into the final result and finish. isAwaiting,
 * isDisconnect, needRegister and isRetry are read by the timer thread and written by callbacks and
 * the handler, and together they decide whether the timer resends. On status 0 the accepted PIN is
 * written to paired_device_db and returned with RESULT_OK; every other ending returns
 * RESULT_CANCELED.
 */
package com.albevo.garmevik.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.activity.DeviceListActivity;
import com.albevo.garmevik.ble.BleServiceConnection;

import app.db.PairedDeviceDbHelper;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import app.callback.DeviceCallback;

import g0.ActivityStack;
import g0.AppConfig;
import g0.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Activity shown as a dialog that sends the PIN to the lock and shows the outcome. It puts a
 * password and an "isWrong" flag into the result for the caller. It registers itself as a Garmevik
 * listener in onResume and unregisters in cleanup().
 */
public class PWErrorDialog extends BaseActivity implements  OnClickListener, DeviceCallback {
	 private  EditText passwordInput;

	 /**
	  * Static handle to the live dialog: set in onCreate, cleared in cleanup, and used by
	  * onActivityResult to finish it. It is null when no dialog exists.
	  */
	 public  static PWErrorDialog instance = null;
	 private Button  submitButton;
	 private ImageView closeButton;
	 private ImageView progressBar;
	 
	 private RelativeLayout inputLayout;
	 private RelativeLayout progressLayout;
	 private RelativeLayout pairOkLayout;
	 private RelativeLayout pairErrorLayout;

	 
	 private RelativeLayout    registerLayout;
	 private Button btnRegisterOk;

	 
	 private TextView errorInfo;

	 
	 private TextView titleText;
	 
	 private  Animation loadingAnimation;
	 /**
	  * Starts as "1234" and is replaced on submit, or by the "password" extra when the dialog
	  * opens to register (null if that extra is absent). Every controlDevice call here sends it,
	  * and every result Intent carries it.
	  */
	 private  String    password = "1234";
	 private  String    address;
	 private  int   type = 0;
	 private Handler handler;
	 /**
	  * Counts timer runs. It is reset by status 8 and by messages 100 and 101, so the next timer
	  * action comes three ticks after a send.
	  */
	 private  int tickCount = 0;
	 private Timer timer;
	 private TimerTask timerTask;
     private boolean isFromList = false;
     /**
      * True while a reply to command 8 or 22 is expected. The timer resends command 8 only while
      * this is set.
      */
     private boolean isAwaiting = false;
     private boolean isDisconnect = false;
    
     /**
      * Set by status 23, by error -26, or by the isToRegister extra. While set, the timer does not
      * resend command 8.
      */
     private boolean needRegister = false;
     private boolean toRegister = false;
     /**
      * Set by status 8 when a password is present, and nothing in this class clears it. From then
      * on, every third timer tick posts message 101 instead of resending command 8.
      */
     private boolean isRetry = false;
     
     @Override
 	public void onFingers(String mac, String deviceName,List<DevicePacket> fingers) {
 	}
     
	@Override
	public void onStatus(String address, String deviceName, int status) {
		Log.d("PWErrorDialog", "onStatus: "+status);
		// Every status other than 22 and 23 ends the wait and stops the timer before its branch
		// runs, so no resend happens while the outcome is shown. Statuses 22 and 23 handle the
		// timer themselves.
		if(status != 22 && status != 23) {
			isAwaiting = false;
	         isDisconnect = true;
			stopTimer();
		}
		switch (status) {
		// Status 8 cancels the 8-second timeout. With no password it shows the error layout and
		// closes through message 203 after 2.5 s; otherwise it goes on to the type-dependent
		// retry.
		case 8:
			if (AppConfig.type != 2){
				titleText.setText(R.string.pairing);
			}else{
				titleText.setText(R.string.pair_title2);
			}
			handler.removeMessages(200);
			if(password == null || "".equals(password)) {
				setResult(RESULT_CANCELED);
				progressLayout.setVisibility(View.GONE);
	            pairOkLayout.setVisibility(View.GONE);
	            registerLayout.setVisibility(View.GONE);
	            pairErrorLayout.setVisibility(View.VISIBLE);
	            handler.sendEmptyMessageDelayed(203, 2500);
			} else {
				isRetry = true;
				tickCount = 0;
				// With type 0 or 1, message 101 sends command 0 after 200 ms, and the timer started
				// again posts it every third tick until a reply. With 2, the
				// reply is handled right away as a 0 reply, which saves the PIN and shows success.
				// Any other value only sets isRetry.
				switch(AppConfig.type) {
				case 0:
					isRetry = true;
					handler.sendEmptyMessageDelayed(101, 200);
					startTimer();
		    		break;
		    	case 1:
		    		isRetry = true;
		    		handler.sendEmptyMessageDelayed(101, 200);
		    		startTimer();
					break;
		    	case 2:
		    		// This recursion re-enters with status 0, which runs the 0 branch of the entry
		    		// check a second time. That is harmless because the wait has already ended.
		    		this.onStatus(address, deviceName, 0);
		    		break;
				}
				// isAwaiting is false on every path here, so the timer's resend branch stays off
				// and only isRetry drives it.
				isAwaiting = false;
			}
			break;				
		case 0:
			// Status 0 is the success path. The timeout is cancelled, the ok layout is shown, and
			// message 201 after 1.5 s leads through 204 to RESULT_OK.
			handler.removeMessages(200);
			System.out.println("对话框中输入密码后得到授权码了");
            progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.VISIBLE);
               registerLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.GONE);
            
	        handler.sendEmptyMessageDelayed(201, 1500);
			// Stores the accepted PIN for this address in the SQLCipher database, opened with the
			// Garmevik local key. Only an existing row is updated, so an address with no row gets
			// nothing written.
			PairedDeviceDbHelper dbHelper = new PairedDeviceDbHelper(this);
			SQLiteDatabase database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
	        Cursor c = database.query("paired_device_db", null, "mac=?", new String[]{this.address}, null, null, null);	
	        ContentValues cv = new ContentValues();
	        cv.put("password", this.password);
	        Log.e("layInput", "c.getCount()="+ c.getCount());
	        if (c.getCount()>0) {
				database.update("paired_device_db", cv, "mac=?", new String[]{this.address});
			}
	        c.close();
	        database.close();
	        dbHelper.close(); 
			break;		
		// Status 22 keeps the attempt alive: it clears needRegister, marks awaiting and restarts
		// the 8-second timeout. Example: a 22 at 5 s moves the deadline from 8 s to 13 s.
		case 22:
			if (AppConfig.type != 2){
				titleText.setText(R.string.pairing);
			}else{
				titleText.setText(R.string.pair_title2);
			}
			needRegister = false;
			isAwaiting = true;
			isDisconnect = false;
			stopTimer();
			handler.removeMessages(200);
			handler.sendEmptyMessageDelayed(200, 8000);
			break;
		// Status 23 switches to the register layout and cancels the timeout, so the screen waits
		// for btnRegisterOk or close with no deadline.
		case 23:
			stopTimer();
			needRegister = true;
			if (AppConfig.type != 2){
				titleText.setText(R.string.pairing);
			}else{
				titleText.setText(R.string.pair_title2);
			}
			handler.removeMessages(200);
			registerLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			pairOkLayout.setVisibility(View.GONE);
			pairErrorLayout.setVisibility(View.GONE);
			break;
		// Any other status shows the error layout. Message 203 is removed before it is posted
		// again, so repeated statuses leave one pending close 2.5 s after the last.
		default:
			handler.removeMessages(200);
			setResult(RESULT_CANCELED);
			progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
               registerLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.VISIBLE);
	        handler.removeMessages(203);
	        handler.sendEmptyMessageDelayed(203, 2500);
			break;
		}
	}
	@Override
	public void onSettings(String address, String deviceName, DeviceSettings settings) {
	}
	@Override
	public void onLogs(String address, String deviceName, List<DeviceStatus> logs) {
	}
	@Override
	public void onText(String address, String deviceName, String data) {
	}
	@Override
	public void onError(String address, String deviceName, int error) {
		Log.d("PWErrorDialog", "onError: "+error);
		// Every error ends the wait and stops the timer first, as statuses other than 22 and 23
		// do.
		isAwaiting = false;
        isDisconnect = true;
        stopTimer();
		switch (error) {
		// Errors -6, -14 and -15 show pw_error, and message 202 after 2.5 s returns
		// RESULT_CANCELED with isWrong true.
		case -6:
		case -14:
		case -15:
			handler.removeMessages(200);
			setResult(RESULT_CANCELED);
			progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
               registerLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.VISIBLE);
            errorInfo.setText(getResources().getString(R.string.pw_error));
	        handler.removeMessages(202);
	        handler.sendEmptyMessageDelayed(202, 2500);
			break;		
		// Error -26 shows the register layout and sets needRegister, like status 23.
		case -26:
			stopTimer();
			if (AppConfig.type != 2){
				titleText.setText(R.string.pairing);
			}else{
				titleText.setText(R.string.pair_title2);
			}
			needRegister = true;
			handler.removeMessages(200);

			registerLayout.setVisibility(View.VISIBLE);
			
			progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.GONE);
    		break;

		// Other errors close through message 203, which also disconnects the BLE service and
		// returns isWrong false.
		default:
			handler.removeMessages(200);
			setResult(RESULT_CANCELED);
			progressLayout.setVisibility(View.GONE);
			pairOkLayout.setVisibility(View.GONE);
			registerLayout.setVisibility(View.GONE);
			pairErrorLayout.setVisibility(View.VISIBLE);
	        handler.removeMessages(203);
	        handler.sendEmptyMessageDelayed(203, 2500);
			break;		
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_input_pw);
		// The handler must exist before any click or callback, since every branch posts to it. It
		// holds this activity only weakly.
		handler = new DialogHandler(this);
		instance = this;
		
		System.out.println("启动");
		
		// isFromList decides whether a GATT disconnect opens DisconnectDialog. isToRegister opens
		// the dialog straight into the register layout.
		isFromList = getIntent().getBooleanExtra("isFromList", false);
		toRegister = getIntent().getBooleanExtra("isToRegister", false);
		
		Log.d("PWErrorDialog", "onCreate: isToRegister="+toRegister);
		
		address    = getIntent().getStringExtra("address");
		type        = getIntent().getIntExtra("type", 0);
		titleText   = ((TextView)findViewById(R.id.txt_input_title)); 		
		errorInfo   = ((TextView)findViewById(R.id.error_info)); 
		passwordInput = ((EditText)findViewById(R.id.edt_pw));
        inputLayout = ((RelativeLayout)findViewById(R.id.input));	
        
        registerLayout = ((RelativeLayout)findViewById(R.id.register_lay));	
            
        progressLayout = ((RelativeLayout)findViewById(R.id.progress));	
        pairOkLayout = ((RelativeLayout)findViewById(R.id.pair_ok));	
        pairErrorLayout = ((RelativeLayout)findViewById(R.id.pair_error));	
        submitButton    = ((Button)findViewById(R.id.dialog_pw_btn));
    	progressBar     = ((ImageView)findViewById(R.id.progress_bar));
    	closeButton     = ((ImageView)findViewById(R.id.pw_close));
    	btnRegisterOk = ((Button)findViewById(R.id.btn_register_ok));	
    	
    	submitButton.setOnClickListener(this);
    	closeButton.setOnClickListener(this);
    	btnRegisterOk.setOnClickListener(this);
       
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loding);
     
        // Only the input layout shows at first. The plain RESULT_CANCELED set here stands until a
        // later step sets a result with data.
        inputLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        pairOkLayout.setVisibility(View.GONE);
        pairErrorLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        setResult(RESULT_CANCELED);
        
       	// With type 2 the title stays as set by the layout unless a later branch sets it.
       	if (AppConfig.type != 2){
    		titleText.setText(R.string.pairing);
    	}
        // Opening to register skips PIN entry. The title is pair_title2 whatever AppConfig.type
        // is, and btnRegisterOk then sends command 22 with the password taken from the extra.
        if (toRegister) {
			stopTimer();
			needRegister = true;
			titleText.setText(R.string.pair_title2);
			handler.removeMessages(200);
			
			registerLayout.setVisibility(View.VISIBLE);

            progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.GONE);

			password = getIntent().getStringExtra("password");
		}
	}
	
	@Override
	protected void onDestroy() {
		// cleanup may already have run from close, the disconnect receiver or the handler, and it
		// runs again here. stopTimer's null checks and the caught receiver exception let the
		// repeat pass.
		cleanup();
		super.onDestroy();
	}
	
    private void cleanup() {
        stopTimer();
        Garmevik.getInstance().removeGarmevikListener(this);
        // Dropping every pending message keeps delayed 200, 203 or 204 from acting after the
        // dialog is gone.
        handler.removeCallbacksAndMessages(null);
        try {
            // Throws IllegalArgumentException when the receiver is not registered, as on a second
            // cleanup; the exception is ignored.
            unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
        }
        instance = null;
    }


    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the current password with isWrong false under RESULT_CANCELED. Unlike the
		// close button it makes no disconnect, and the key still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent result = new Intent();
			result.putExtra("password", password);
			result.putExtra("isWrong", false);
			setResult(Activity.RESULT_CANCELED, result);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Creates the timer and its task only when absent, so calls while it runs keep a single task.
     * The task runs at once and then every 1000 ms on the timer's own thread.
     */
    private void startTimer() {
        if(timer == null) {
            timer = new Timer();
        }

        if(timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    // every third second: resend the challenge request, or retry when a retry is pending
                    if(tickCount%3 == 0) {
                        // A resend needs a pending reply, no disconnect, AppConfig.type above 0,
                        // no registration and no retry, so type 0 never resends. Example: with
                        // type 1 after submit, runs 3, 6 and 9 (about 2 s, 5 s and 8 s) send
                        // command 8 until a status arrives.
                        if(isAwaiting && !isDisconnect && AppConfig.type > 0 && !needRegister && !isRetry) {
                            Garmevik.getInstance().controlDevice(8, address, password, "");
                        }
                        else if(isRetry) {
                            // Posts to the main thread. Message 101 resets tickCount there and
                            // sends command 0.
                            handler.sendEmptyMessage(101);
                        }
                    }
                }
            };
            if(timer != null) {
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }
	
    /**
     * Cancels and nulls both objects so the next startTimer builds fresh ones; a cancelled
     * java.util.Timer cannot schedule again.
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
			// Sends command 22 and shows progress under the same 8-second timeout. The timer is
			// not started here, so nothing resends.
			case R.id.btn_register_ok : {
				Garmevik.getInstance().controlDevice(22, address, password, "");
				inputLayout.setVisibility(View.GONE);
				registerLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				progressBar.startAnimation(loadingAnimation);
				handler.sendEmptyMessageDelayed(200, 8000);
				isAwaiting = true;
				isDisconnect = false;
				break;
			}
	    	case R.id.dialog_pw_btn : {	    		
	    		password = passwordInput.getText().toString();
	            // The per-digit check runs only when the length is 4–8. Type 0 allows digits
	            // 1–5, so "1236" is rejected at '6'. Type 1 or 2 allows 1–8. Other values
	            // skip the digit check.
	            if(password != null && password.length() >= 4 && password.length() <= 8) {
	            	for(int i=0; i<password.length(); i++) {
	            		switch (AppConfig.type) {
	                	case 0:
							if((password.charAt(i) > '5') || (password.charAt(i) <= '0')) {
								Toast.makeText(this, getResources().getString(R.string.input_error2), Toast.LENGTH_SHORT).show();
								return;
							}
	                		break;
	                	case 1:
	                	case 2:
	                		if((password.charAt(i) > '8') || (password.charAt(i) <= '0')) {
	    						Toast.makeText(this, getResources().getString(R.string.input_error3), Toast.LENGTH_SHORT).show();
	    						return;
	    					}
	                		break;
	                	}
					}
	            }
	            
				// Lengths outside 4–8 skipped the digit loop and are caught here with
				// input_error1. Example: "123" fails length < 4.
				if(password == null 
				|| password.length() < 4 
				|| password.length() > 8 
				|| "".equals(password)) {
					Toast.makeText(this, getResources().getString(R.string.input_error1), Toast.LENGTH_SHORT).show();
				} else {
				    // A valid PIN starts one attempt: command 8, the loading animation, message
				    // 200 after 8 s, and the resend timer. isAwaiting is set so the timer may
				    // resend.
				    Garmevik.getInstance().controlDevice(8, address, password, "");
	            	inputLayout.setVisibility(View.GONE);
	            	progressLayout.setVisibility(View.VISIBLE);
	                registerLayout.setVisibility(View.GONE);
	                progressBar.startAnimation(loadingAnimation);
	                handler.sendEmptyMessageDelayed(200, 8000);
	                isAwaiting = true;
        		    isDisconnect = false;
        		    startTimer();
				}
	    		break;
	    	}
	    	case R.id.pw_close : {
                // Close disconnects when BleServiceConnection.service is set and returns the
                // password with isWrong false. It runs cleanup before finish so no queued message
                // or callback acts afterwards.
                if(BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }

				Intent result = new Intent();
				result.putExtra("password", password);
				result.putExtra("isWrong", false);
				setResult(Activity.RESULT_CANCELED, result);
				
				cleanup();
				finish();
	    		break;
	    	}
	    	default :
	    		break;
	    }
	}
	
	 @Override
	    protected void onPause() {
	    	super.onPause();
	    }	
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	// Registration happens on every resume, while unregistering happens only in cleanup.
	    	// onPause does nothing, so callbacks and the receiver stay active while the dialog is
	    	// covered.
	    	Garmevik.getInstance().addGarmevikListener(this);
	    	IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
	        registerReceiver(disconnectReceiver, intentFilter);    
	        passwordInput.setMaxEms(8);
	    }
	    
	    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction();
	            // A GATT disconnect ends the dialog at once. The timeout is cancelled, a toast is
	            // shown, and unless the dialog came from the list DisconnectDialog is started with
	            // request code 201 before this activity finishes.
	            if("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
	                handler.removeMessages(200);
	                Toast.makeText(PWErrorDialog.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();

	                if(!isFromList) {
	                    Intent disIntent = new Intent(PWErrorDialog.this, DisconnectDialog.class);
	                    disIntent.putExtra("address", address);
	                    startActivityForResult(disIntent, 201);
	                }
	                if(BleServiceConnection.service != null) {
	                    BleServiceConnection.service.disconnect();
	                }
			
	                isAwaiting = false;
	                isDisconnect = true;
	                cleanup();
	                finish();
	            }
	        }
	    };
	    
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    	super.onActivityResult(requestCode, resultCode, data); 
	    	// Request 201 finishes DeleteUserDialog and this dialog, clears ActivityStack and
	    	// reopens DeviceListActivity with isDisConnectBack true.
	    	switch(requestCode) {
				case 201: {
					if(DeleteUserDialog.instance != null) {
						DeleteUserDialog.instance.finish();
					}
				
					if(PWErrorDialog.instance != null) {
						PWErrorDialog.instance.finish();
					}
					if(PWErrorDialog.instance != null) {
						PWErrorDialog.instance.finish();
					}
					Intent intent = new Intent();
					intent.setClass(this, DeviceListActivity.class);
					intent.putExtra("isDisConnectBack", true);
					ActivityStack.getInstance().finishAll();
					startActivity(intent);
					cleanup();
					finish();
					break;
				} 
	    	}  
	    }
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds it, here onCreate's
	 * main thread. The weak reference lets a queued message skip a dialog that has been collected.
	 */
	private static class DialogHandler extends Handler {
        private final WeakReference<PWErrorDialog> dialogRef;
        private DialogHandler(PWErrorDialog dialog) {
            dialogRef = new WeakReference<PWErrorDialog>(dialog);
        }
        
	    @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            PWErrorDialog dialog = dialogRef.get();
            if(dialog != null) {
                Intent result;
    			// Cases that return keep the dialog open. Cases that break reach the shared tail,
    			// which clears the flags, runs cleanup and finishes.
    			switch(msg.what) {
    				case 0: {
    					dialog.inputLayout.setVisibility(View.GONE);
    					dialog.loadingAnimation.cancel();
    				}
    				// Message 201 keeps the ok layout and schedules 204 after 1.5 s. Success
    				// therefore shows for about 3 s: 1.5 s before 201 and 1.5 s before 204.
    				case 201: {
    					dialog.inputLayout.setVisibility(View.GONE);
                        dialog.progressLayout.setVisibility(View.GONE);
                        dialog.pairOkLayout.setVisibility(View.VISIBLE);
                        dialog.registerLayout.setVisibility(View.GONE);
                        dialog.pairErrorLayout.setVisibility(View.GONE);
                        sendEmptyMessageDelayed(204,1500);
                        dialog.isAwaiting = false;
                        dialog.isDisconnect = false;
                        dialog.stopTimer();
                        return;
    				}

                    // Message 204 is the only place that sets RESULT_OK. It carries just the
                    // password, with no isWrong extra.
                    case 204: {
                        Intent intent = new Intent();
                        intent.putExtra("password", dialog.password );
                        dialog.setResult(RESULT_OK, intent);

                        System.out.println("结束");
                        break;
                    }

    				// Message 100 resends command 8 to the dialog's address and restarts the tick
    				// count.
    				case 100: {
    					dialog.tickCount = 0;
    					Garmevik.getInstance().controlDevice(8, dialog.address, dialog.password, "");
    					return;
    				}
    				// Message 101 sends command 0 to AppConfig.deviceAddress rather than the
    				// dialog's address. Resetting tickCount makes the timer post again three ticks
    				// later.
    				case 101: {
    					dialog.tickCount = 0;
    					Garmevik.getInstance().controlDevice(0, AppConfig.deviceAddress, dialog.password, "");
    					return;
    				}
    				case 202: {
    					result = new Intent();
                        result.putExtra("password", dialog.password );
                        result.putExtra("isWrong", true);
                        dialog.setResult(Activity.RESULT_CANCELED, result);
                        
        				System.out.println("结束");
        				
                        // Clears any pending 200, 203 or 204 so this wrong-PIN result is the one
                        // left when the tail finishes the dialog.
                        removeCallbacksAndMessages(null);
    					break;
    				}
    				case 203: {
	                    if(BleServiceConnection.service != null) {
	                        // Disconnects only when BleServiceConnection.service is set, then
	                        // returns isWrong false and closes through the tail.
	                        BleServiceConnection.service.disconnect();
	                    }

						result = new Intent();
                        result.putExtra("password", dialog.password );
                        result.putExtra("isWrong", false);
                        dialog.setResult(Activity.RESULT_CANCELED, result);
                        
        				System.out.println("结束");

                        removeCallbacksAndMessages(null);
						break;
					}
    				case 200: { //对话框部份隐藏
    					// Eight seconds with no reply show the error layout, and 2.5 s later
    					// message 203 closes. Example: submit at 0 s with no status, error at 8 s,
    					// close at 10.5 s.
    					dialog.inputLayout.setVisibility(View.GONE);
    					dialog.progressLayout.setVisibility(View.GONE);
    					dialog.pairOkLayout.setVisibility(View.GONE);

    					dialog.registerLayout.setVisibility(View.GONE);
    		            dialog.pairErrorLayout.setVisibility(View.VISIBLE);
    		            sendEmptyMessageDelayed(203,  2500);  
                        dialog.isAwaiting = false;
                        dialog.isDisconnect = false;
                        dialog.stopTimer();
                        return;
                    }
    				default:
    					return;
    			}
    			// Shared exit for 202, 203 and 204.
    			dialog.isAwaiting = false;
    			dialog.isDisconnect = false;
    			dialog.cleanup();
                dialog.finish();
            }
		}
	}

}
