/*
 * Robolectric tests for the Morse section. Each test builds MainActivity with a flash-capable
 * camera shadow, selects the second tab and picks up the text field and its button. assertIdle
 * waits until the button shows its start label again, then checks that the field is re-enabled and
 * the window brightness override is cleared. The tests cover flashing text under a Turkish locale,
 * the button's enabling and cancel rules, and ending a run when the activity is destroyed.
 */
package com.jallevo.smartflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.CameraWithFlash.class)
public class FragmentMorseTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private EditText flashText;
	private Button flashTextBtn;

	@Before
	public void startMorseSection() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Selecting the tab only queues the fragment replace; idling the main looper applies it,
		// so findViewById can then see the Morse views.
		activity.getActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		flashText = activity.findViewById(R.id.flashText);
		flashTextBtn = activity.findViewById(R.id.flashTextBtn);
	}

	private void assertIdle() throws InterruptedException {
		TestHost.idleUntil(() -> flashTextBtn.getText().toString()
				.equals(activity.getString(R.string.morseBtn)));
		assertTrue(flashText.isEnabled());
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
	}

	/**
	 * Under Turkish rules, locale-dependent upper-casing turns i into a dotted capital I. The test
	 * expects i to still flash as two dots, and # to add nothing.
	 */
	@Test
	@Config(qualifiers = "tr")
	public void flashesLowerCaseInATurkishLocaleAndSkipsCharactersWithoutCode()
			throws InterruptedException {
		TextView progress = activity.findViewById(R.id.flashTextProgress);
		flashText.setText("i#");
		flashTextBtn.performClick();
		assertEquals(activity.getString(R.string.stop), flashTextBtn.getText().toString());
		assertFalse(flashText.isEnabled());

		// The progress text grows one symbol at a time, so "." is seen while the first dot is lit
		// at full brightness.
		TestHost.idleUntil(() -> progress.getText().toString().equals("."));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
				TestHost.CameraWithFlash.last.getParameters().getFlashMode());
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertIdle();
		// The finished run shows both dots of i, nothing for #, and leaves the torch off.
		assertEquals("..", progress.getText().toString());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF,
				TestHost.CameraWithFlash.last.getParameters().getFlashMode());
	}

	@Test
	public void buttonNeedsTextAndASecondClickCancels() throws InterruptedException {
		// The button follows the text: disabled when empty, enabled when any character is left, as
		// after cutting "ET" down to "E".
		assertFalse(flashTextBtn.isEnabled());
		flashText.setText("ET");
		assertTrue(flashTextBtn.isEnabled());
		flashText.getText().delete(1, 2);
		assertTrue(flashTextBtn.isEnabled());
		flashText.setText("");
		assertFalse(flashTextBtn.isEnabled());

		flashText.setText("ET");
		flashTextBtn.performClick();
		// A second click while running cancels. E is one dot and T one dash, so no underscore in
		// the progress means the run stopped before T was shown.
		flashTextBtn.performClick();
		assertIdle();
		assertFalse(((TextView) activity.findViewById(R.id.flashTextProgress)).getText()
				.toString().contains("_"));
	}

	@Test
	public void destroyingTheScreenEndsARun() throws InterruptedException {
		flashText.setText("E");
		flashTextBtn.performClick();
		AsyncTask<?, ?, ?> run = ((FragmentMorse) activity.getFragmentManager()
				.findFragmentById(R.id.container)).flashingMorseTask;
		controller.pause().stop().destroy();
		TestHost.idleUntil(() -> run.getStatus() == AsyncTask.Status.FINISHED);
	}
}
