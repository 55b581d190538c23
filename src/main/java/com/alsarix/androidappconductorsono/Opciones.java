/*
 * Shows the preference screen from R.xml.opciones, first applying the same "horizontal" and
 * "fullscreen" preferences as MiEstado. Back returns to Navegando.
 */
package com.alsarix.androidappconductorsono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;

public class Opciones extends PreferenceActivity {
	/**
	 * Set by onPause and cleared only by inicializaUI; while it is set, landscape configuration
	 * changes do not rebuild the screen.
	 */
	boolean paused =false;

	public boolean onKeyUp(int key, KeyEvent ev) {
		// super.onKeyUp runs first for every key, and false is returned whatever happened.
		super.onKeyUp(key, ev);
		if (key==KeyEvent.KEYCODE_BACK){
			Intent startupNavegando = new Intent(Opciones.this, Navegando.class);
			startActivity(startupNavegando);
			finish();
		}


		return false; //propagate keystroke
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused=true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			inicializaUI();
		}
	}

	private void inicializaUI(){
		paused =false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Opciones.this);
		// With "horizontal" on and portrait requested, the method asks for landscape and returns;
		// the preferences load only when it runs again.
		if (prefs.getBoolean("horizontal", false)) {
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return ;
			}
		}
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}


		addPreferencesFromResource(R.xml.opciones);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inicializaUI();
	}

}
