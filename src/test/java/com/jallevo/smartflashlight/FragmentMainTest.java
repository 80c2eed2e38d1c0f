/*
 * Robolectric tests that drive the torch section of MainActivity through its real views. Before
 * each test the package manager reports a camera flash, the activity is built and started, and the
 * torch switch is looked up. assertTorch checks that the flash mode and preview of the most
 * recently opened camera agree with the switch's text and left icon. brightness reads the window's
 * screen brightness, which marks the phases of a flashing run. Runs go on a background task, so
 * the tests wait with TestHost.idleUntil, which polls and idles the main looper in turn.
 */
package com.jallevo.smartflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.CameraWithFlash.class)
public class FragmentMainTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ToggleButton flashSwitch;

	@Before
	public void startTorchSection() {
		// The flash feature is registered before setup, so it is already reported when the
		// activity and its first tab are created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// setup() takes the activity through create, start and resume, so tab 0 has put
		// FragmentMain into the container.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		flashSwitch = activity.findViewById(R.id.flashLightSwitch);
	}

	/**
	 * The camera check reads TestHost.CameraWithFlash.last, so it needs the fragment to have
	 * opened a camera since the shadow was installed.
	 */
	private void assertTorch(boolean on) {
		Camera camera = TestHost.CameraWithFlash.last;
		assertEquals(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF,
				camera.getParameters().getFlashMode());
		assertEquals(on, shadowOf(camera).isPreviewing());
		assertEquals(activity.getString(on ? R.string.enabledFlash : R.string.disabledFlash),
				flashSwitch.getText().toString());
		assertTrue(TestHost.shows(flashSwitch.getCompoundDrawables()[0],
				on ? R.drawable.botton_flash_on : R.drawable.botton_flash_off));
	}

	/**
	 * A value of -1 means no override, so the window follows the system brightness.
	 */
	private float brightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void clicksTurnTheSteadyTorchOnAndOff() {
		assertTorch(false);
		flashSwitch.performClick();
		assertTorch(true);
		flashSwitch.performClick();
		assertTorch(false);
	}

	@Test
	public void periodLabelsFollowTheirSeekBars() {
		SeekBar on = activity.findViewById(R.id.onflashingPeriodSb);
		SeekBar off = activity.findViewById(R.id.offflashingPeriodSb);
		TextView onLabel = activity.findViewById(R.id.onflashingPeriodTimeTv);
		TextView offLabel = activity.findViewById(R.id.offflashingPeriodTimeTv);
		// Both labels join their string with " :" and a seconds value, which starts at 1.0 for on
		// and 0.5 for off.
		assertEquals(activity.getString(R.string.onflashingPeriod) + " :1.0", onLabel.getText().toString());
		assertEquals(activity.getString(R.string.offflashingPeriod) + " :0.5", offLabel.getText().toString());
		on.setProgress(3);
		off.setProgress(3);
		// At progress 3 the on label reads 2.0 s and the off label 1.5 s, so the two scales stay
		// 0.5 s apart.
		assertEquals(activity.getString(R.string.onflashingPeriod) + " :2.0", onLabel.getText().toString());
		assertEquals(activity.getString(R.string.offflashingPeriod) + " :1.5", offLabel.getText().toString());
	}

	@Test
	public void flashingRunAlternatesTorchAndScreenUntilStopped() throws InterruptedException {
		CheckBox flashingCb = activity.findViewById(R.id.flashingCb);
		SeekBar on = activity.findViewById(R.id.onflashingPeriodSb);
		((SeekBar) activity.findViewById(R.id.offflashingPeriodSb)).setProgress(2);
		flashingCb.setChecked(true);
		flashSwitch.performClick();
		// While a flashing run is going, its settings are locked, so they cannot change under the
		// task.
		assertFalse(flashingCb.isEnabled());
		assertFalse(on.isEnabled());
		assertEquals(activity.getString(R.string.enabledFlash), flashSwitch.getText().toString());

		// Brightness 1 marks an on phase with the torch lit, and 0.01 marks an off phase with the
		// torch dark.
		TestHost.idleUntil(() -> brightness() == 1f);
		Camera camera = TestHost.CameraWithFlash.last;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		TestHost.idleUntil(() -> brightness() == 0.01f);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		// The off label reads 1.0 s at progress 2.
		long offStart = System.currentTimeMillis();
		TestHost.idleUntil(() -> brightness() == 1f);
		// This leaves 500 ms over the 1.0 s off period for the 50 ms polling steps and looper
		// work.
		assertTrue(System.currentTimeMillis() - offStart < 1500);

		flashSwitch.performClick();
		// The stop is seen only once the task has finished and re-enabled the checkbox, so the
		// test waits for that before checking the torch.
		TestHost.idleUntil(() -> flashingCb.isEnabled());
		assertTorch(false);
		// The override is dropped again, so the window returns to system brightness.
		assertEquals(-1f, brightness(), 0f);
		assertTrue(on.isEnabled());
	}

	@Test
	public void leavingTheScreenTurnsTheTorchOffAndReleasesTheCamera() {
		flashSwitch.performClick();
		Camera camera = TestHost.CameraWithFlash.last;
		// Stopping the activity must darken the torch, end the preview and release the camera.
		controller.pause().stop();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());

		controller.start().resume();
		// After resuming, a new camera is opened rather than the released one being reused, and it
		// can still light the torch.
		assertNotSame(camera, TestHost.CameraWithFlash.last);
		flashSwitch.performClick();
		assertTorch(true);
	}

	@Test
	public void destroyingTheScreenEndsAFlashingRun() throws InterruptedException {
		((CheckBox) activity.findViewById(R.id.flashingCb)).setChecked(true);
		flashSwitch.performClick();
		AsyncTask<?, ?, ?> run = ((FragmentMain) activity.getFragmentManager()
				.findFragmentById(R.id.container)).flashingTask;
		controller.pause().stop().destroy();
		// The run has to end on its own after destroy; idleUntil gives it up to 300 polls of 50
		// ms, about 15 s.
		TestHost.idleUntil(() -> run.getStatus() == AsyncTask.Status.FINISHED);
	}
}
