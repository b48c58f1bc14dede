/*
 * Provides an Activity base class that finishes itself after a period of no user input. A Handler
 * message carries the countdown. Every touch, key-up or returning result reposts it, and pause,
 * save-state, leaving or destroy cancels it.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

public class BaseActivity extends  Activity {
	
	protected GlobalTransData mApp;

	private static final int MSG_TIME_OUT = 0x1e;

	/**
	 * Zero disables the countdown because resetTimeOut only posts when this is positive.
	 */
	private long mTimeoutSec = 0 ;

	
	/**
	 * The no-argument Handler binds to the looper of the creating thread, which is the UI thread
	 * for an activity field.
	 */
	protected Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			   if(msg.what == MSG_TIME_OUT){
				   handlerTimeoutMsg();
			   }  
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = GlobalTransData.getInstance();

		// A 60-second default applies only when the shared data's mTerm is set, so otherwise no
		// timeout runs until setTimeoutSec is called.
		if (mApp.mTerm != null) {
            mTimeoutSec = 60;
        }

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

	}
	@Override
	protected void onDestroy() {
		LogUtil.si(this.getClass(), "onDestroy");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		LogUtil.si(BaseActivity.class, "onPause");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onPause();
	}
	@Override
	protected void onResume() {
		LogUtil.si(this.getClass(), "onResume");
		resetTimeOut();
		super.onResume();
	}

	// Restarts the inactivity countdown that finishes the activity
	public void resetTimeOut(){
		// Removing first keeps at most one pending timeout, so each call restarts the full wait.
		mHandler.removeMessages(MSG_TIME_OUT);
        if (mTimeoutSec > 0) {
            // For example, 60 seconds posts the message 60 000 ms later.
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, mTimeoutSec * 1000);
        }
	}
	
	/**
	 * Subclasses can override this to do something other than finish().
	 */
	protected void handlerTimeoutMsg(){
		finish();
	}

	/**
	 * This takes effect immediately because it restarts the countdown with the new value, and 0
	 * cancels it.
	 */
	public void setTimeoutSec(long timeoutSec){
		mTimeoutSec = timeoutSec;
		LogUtil.si(this.getClass(), "setTimeoutSec"+timeoutSec);
		resetTimeOut();
	}

	protected long getTimeoutSec(){
		return mTimeoutSec;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.si(this.getClass(), "onSaveInstanceState");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onUserLeaveHint() {
		LogUtil.si(this.getClass(), "onUserLeaveHint");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onUserLeaveHint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.si(this.getClass(), "onTouchEvent");
		resetTimeOut();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches this method before any view handles it, so the timer resets even
		// when a child view consumes the event.
		resetTimeOut();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LogUtil.si(this.getClass(), "onKeyUp"+keyCode);
		resetTimeOut();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		resetTimeOut();
		super.onActivityResult(requestCode, resultCode, data);
	}

	public Handler getHandler() {
		return mHandler;
	}
}
