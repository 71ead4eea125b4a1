/*
 * Shows a splash layout, waits on a background thread, then closes itself and opens either the
 * dashboard or the login screen, depending on the "is_logged" flag stored in TinyDB.
 */
package com.qualatix.hellowchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualatix.hellowchat.util.TinyDB;

public class MainActivity extends Activity {
	// Splash screen timer
	protected boolean _active = true;
	/**
	 * Total wait in milliseconds. The loop counts it in 100 ms steps, so 3000 means up to 30
	 * sleeps.
	 */
	protected int _splashTime = 3000;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (_active && waited < _splashTime) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// interrupted: move on to the next screen right away
				} finally {
					// Runs whether the wait ends normally or by interrupt, so the next screen
					// opens in both cases.
					finish();
					if (new TinyDB(MainActivity.this)
							.getBoolean("is_logged")) {
						startActivity(new Intent(getApplicationContext(),
								DashbordActivity.class));
					} else {
						startActivity(new Intent(getApplicationContext(),
								Login.class));
					}
				}
			}
		};
		splashThread.start();
	}

	public void login(View v) {
		startActivity(new Intent(this, Login.class));
	}

	public void regist(View v) {

		startActivity(new Intent(this, Regist.class));
	}
}
