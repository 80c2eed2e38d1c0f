package com.jallevo.smartflashlight;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.hardware.Camera;
import android.os.Bundle;

/**
 * Shows one section at a time, switched with the action bar's tabs: the torch (section 1) and
 * Morse (section 2).
 */
public class MainActivity extends Activity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section1)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section2)
				.setTabListener(this));
	}

	/**
	 * Opens the camera for the fragment that asks; the fragment releases it in its onStop.
	 */
	public Camera getCamera() {
		return Camera.open();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getPosition() == 0)
			ft.replace(R.id.container, FragmentMain.newInstance(1));
		else
			ft.replace(R.id.container, FragmentMorse.newInstance(2));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
