/*
 * Hosts two pages, built by ControlFragment and MoreFragment, in one container and switches
 * between them from a tab bar by showing one and hiding the other. Lock callbacks mirror the lock
 * state into AppConfig.connected before passing on to the base activity. A receiver registered in
 * onCreate and removed in onDestroy turns app broadcasts into lock-permission changes and tab-bar
 * visibility, and re-emits screen events under its own action names. Both pages must be added
 * before any show or hide transaction refers to them, which onCreate ensures.
 */
package com.albevo.garmevik.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.control.ControlFragment;
import app.control.MoreFragment;

import com.albevo.garmevik.R;

import g0.AppConfig;
import g0.BaseFragmentActivity;
import app.listener.LockListener;
import util.DialogFactory;

public class MainActivity extends BaseFragmentActivity implements
		View.OnClickListener, LockListener {
	/**
	 * Index 0 holds the Garmevik tab, index 1 the More tab, in both arrays.
	 */
	private LinearLayout[] tabButtons = new LinearLayout[2];
	private Fragment[] fragments = new Fragment[2];
	private RelativeLayout mainLayout;
	private LinearLayout tabBar, tabGarmevik, tabAlerts, tabVideo, tabShop, tabMore;
	/**
	 * The live page instances that onClick and onBackPressed show and hide; both are set in
	 * onCreate before any click can arrive.
	 */
	private Fragment garmevikFragment;
	private Fragment moreFragment;

	private void init() {
	}

	@Override
	protected void onLockRequired() {
		// Lock required marks the app as not connected; a pending lock marks it as connected.
		AppConfig.connected = false;
		super.onLockRequired();
	}

	@Override
	protected void onLockPending() {
		AppConfig.connected = true;
		super.onLockPending();
	}

	/**
	 * Called by MoreFragment, which receives this activity as its listener in onCreate.
	 */
	@Override
	public void onItemSelected(boolean canLock) {
		MainActivity.this.setCanLock(canLock);
	}

	@Override
	public void onBackPressed() {
		// With autoLock on, back from the More page returns to the Garmevik page instead of
		// leaving; from the Garmevik page it takes the default back action. With autoLock off,
		// back never leaves here and is only broadcast as "back".
		if (AppConfig.autoLock) {
			if (garmevikFragment.isHidden()) {
				onClick(tabGarmevik);
			} else {
				super.onBackPressed();
			}
		} else {
			sendBroadcast(new Intent("back"));
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Only the Garmevik and More ids switch pages; clicks on the alerts, video and shop
			// tabs match neither branch and do nothing.
			if (v.getId() == R.id.tab_garmevik) {
				if (tabGarmevik.isSelected()) return;
				if (garmevikFragment == null) garmevikFragment = new ControlFragment();
				getSupportFragmentManager().beginTransaction().show(garmevikFragment).hide(moreFragment).commit();
				// Returning to the Garmevik page also broadcasts "back".
				sendBroadcast(new Intent("back"));
			} else if (v.getId() == R.id.tab_more) {
				if (tabMore.isSelected()) return;
				if (moreFragment == null) moreFragment = new MoreFragment();
				getSupportFragmentManager().beginTransaction().hide(garmevikFragment).show(moreFragment).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		setContentView(R.layout.activity_main);

		if (savedInstanceState != null) {
			savedInstanceState.remove("Android:support:fragments");
		}
		SharedPreferences sp = getSharedPreferences("sp_garmevik_api", MODE_PRIVATE);
		// Written on every creation, so "isFirst" reads false after the first launch of this
		// screen.
		sp.edit().putBoolean("isFirst", false).apply();

		tabBar = findViewById(R.id.tab);
		mainLayout = findViewById(R.id.lay_main);
		// Keep content clear of the translucent status and navigation bars
		mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));
		tabGarmevik = findViewById(R.id.tab_garmevik);
		tabAlerts = findViewById(R.id.tab_alerts);
		tabVideo = findViewById(R.id.tab_video);
		tabShop = findViewById(R.id.tab_shop);
		tabMore = findViewById(R.id.tab_more);

		tabGarmevik.setOnClickListener(this);
		tabAlerts.setOnClickListener(this);
		tabVideo.setOnClickListener(this);
		tabShop.setOnClickListener(this);
		tabMore.setOnClickListener(this);

		tabButtons[0] = tabGarmevik;
		tabButtons[1] = tabMore;

		garmevikFragment = new ControlFragment().newInstance();
		moreFragment = new MoreFragment();
		((MoreFragment) moreFragment).setListener(this);

		// Both fragments share frame_main and stay attached; tab switches only toggle visibility,
		// and the next transaction hides the More page so the Garmevik page shows first.
		getSupportFragmentManager().beginTransaction().add(R.id.frame_main, garmevikFragment).add(R.id.frame_main, moreFragment).commit();

		fragments[0] = garmevikFragment;
		fragments[1] = moreFragment;

		// Runs after the add transaction, so the Garmevik page starts visible and the More page
		// hidden.
		getSupportFragmentManager().beginTransaction()
				.show(garmevikFragment).hide(moreFragment).commit();

		IntentFilter filter = new IntentFilter("unlock");
		filter.addAction("lock");
		filter.addAction("showBar");
		filter.addAction("hideBar");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Not exported, so broadcasts from other apps are not delivered; system screen and
		// user-present broadcasts still arrive.
		ContextCompat.registerReceiver(this, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		init();
	}

	/**
	 * Saves nothing, so no fragment state goes into the bundle for a later recreation.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(stateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Locking is allowed again whenever the activity returns to the foreground.
		setCanLock(true);
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("unlock".equals(action)) {
				// The action string is used as the log tag.
				Log.d(action, "unlock");
				MainActivity.this.setCanLock(false);
			} else if ("lock".equals(action)) {
				Log.d(action, "lock");
				MainActivity.this.setCanLock(true);
			} else if ("showBar".equals(action)) {
				tabBar.setVisibility(View.VISIBLE);
			} else if ("hideBar".equals(action)) {
				tabBar.setVisibility(View.GONE);
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				sendBroadcast(new Intent("screen_on"));
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				sendBroadcast(new Intent("screen_off"));
			}
		}
	};
}
