package com.jallevo.smartflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.CameraWithFlash.class)
public class FragmentMorseTest {
	private MainActivity activity;
	private EditText flashText;
	private Button flashTextBtn;

	@Before
	public void startMorseSection() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

	@Test
	public void flashesLowerCaseAndSkipsCharactersWithoutCode() throws InterruptedException {
		TextView progress = activity.findViewById(R.id.flashTextProgress);
		flashText.setText("e#");
		flashTextBtn.performClick();
		assertEquals(activity.getString(R.string.stop), flashTextBtn.getText().toString());
		assertFalse(flashText.isEnabled());

		TestHost.idleUntil(() -> progress.getText().toString().equals("."));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
				TestHost.CameraWithFlash.last.getParameters().getFlashMode());
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertIdle();
		assertEquals(".", progress.getText().toString());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF,
				TestHost.CameraWithFlash.last.getParameters().getFlashMode());
	}

	@Test
	public void buttonNeedsTextAndASecondClickCancels() throws InterruptedException {
		assertFalse(flashTextBtn.isEnabled());
		flashText.setText("E");
		assertTrue(flashTextBtn.isEnabled());
		flashText.setText("");
		assertFalse(flashTextBtn.isEnabled());

		flashText.setText("ET");
		flashTextBtn.performClick();
		flashTextBtn.performClick();
		assertIdle();
		assertFalse(((TextView) activity.findViewById(R.id.flashTextProgress)).getText()
				.toString().contains("_"));
	}
}
