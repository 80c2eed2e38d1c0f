/*
 * Runs a flashlight screen where a toggle button either switches the camera torch directly or,
 * when the flashing checkbox is ticked, starts a background task that alternates torch and screen
 * between bright and dark phases sized by two seek bars. The camera comes from the hosting
 * MainActivity and is released in onStop. turnOnFlash and turnOffFlash share isFlashOn, so
 * repeated calls do nothing. flashingTask stays non-null until onCancelled or onPostExecute clears
 * it, and the click handler uses that to choose between starting and stopping.
 */
package com.jallevo.smartflashlight;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FragmentMain extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	ToggleButton btnSwitch;
	AsyncTask<int[], String, Void> flashingTask;
	/**
	 * Window attributes read once in onCreateView; the flashing task edits screenBrightness on
	 * this one object and writes it back with setAttributes, where -1 hands brightness back to the
	 * system setting.
	 */
	WindowManager.LayoutParams mainLayoutParams;
	CheckBox flashingCb;
	SeekBar onflashingPeriodSb, offflashingPeriodSb;
	/**
	 * Null while the fragment is stopped or after a failed fetch; both flash methods then return
	 * without acting.
	 */
	private Camera camera;
	Camera.Parameters params;
	/**
	 * hasFlash is false on devices without a camera flash; the flashing task then skips the torch
	 * and blinks only the screen.
	 */
	private boolean isFlashOn, hasFlash;
	LinearLayout mainView;
	private AdView adViewMain;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static FragmentMain newInstance(int sectionNumber) {
		FragmentMain fragment = new FragmentMain();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentMain() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_main,
				container, false);
		mainLayoutParams = getActivity().getWindow().getAttributes();
		btnSwitch = (ToggleButton) rootView.findViewById(R.id.flashLightSwitch);
		flashingCb = (CheckBox) rootView.findViewById(R.id.flashingCb);
		onflashingPeriodSb = (SeekBar) rootView
				.findViewById(R.id.onflashingPeriodSb);
		offflashingPeriodSb = (SeekBar) rootView
				.findViewById(R.id.offflashingPeriodSb);
		mainView = (LinearLayout) rootView.findViewById(R.id.mainView);
		hasFlash = getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		((TextView) rootView.findViewById(R.id.onflashingPeriodTimeTv))
				.setText(new StringBuilder(getString(R.string.onflashingPeriod))
						.append(" :")
						.append((onflashingPeriodSb.getProgress() * 0.5) + 0.5)
						.toString());
		((TextView) rootView.findViewById(R.id.offflashingPeriodTimeTv))
				.setText(new StringBuilder(
						getString(R.string.offflashingPeriod)).append(" :")
						.append(offflashingPeriodSb.getProgress() * 0.5)
						.toString());
		// Labels are in seconds: on time is progress × 0.5 + 0.5, so progress 0 still shows 0.5,
		// while off time is progress × 0.5 and can be 0.0.
		onflashingPeriodSb
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						((TextView) rootView
								.findViewById(R.id.onflashingPeriodTimeTv))
								.setText(new StringBuilder(
										getString(R.string.onflashingPeriod))
										.append(" :").append((progress * 0.5) + 0.5)
										.toString());
					}
				});
		offflashingPeriodSb
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						((TextView) rootView
								.findViewById(R.id.offflashingPeriodTimeTv))
								.setText(new StringBuilder(
										getString(R.string.offflashingPeriod))
										.append(" :").append(progress * 0.5)
										.toString());
					}
				});
		// getCamera does nothing while a camera is held, so this fetch and the one in onStart
		// never get it twice; onStart's call matters after onStop released it.
		getCamera();
		toggleButtonImage();
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In flashing mode a click starts a run when none exists, passing the raw seek-bar
				// progress; otherwise it cancels the current run, but only once onPreExecute has
				// disabled the checkbox.
				if (flashingCb.isChecked()) {
					if (flashingTask == null)
						flashing(onflashingPeriodSb.getProgress(),
								offflashingPeriodSb.getProgress());
					else {
						if (!flashingCb.isEnabled())
							flashingTask.cancel(true);
					}
				} else {
					if (isFlashOn)
						turnOffFlash(true);
					else
						turnOnFlash(true);
				}
			}
		});
		adViewMain = (AdView) rootView.findViewById(R.id.adViewMain);
		AdRequest adRequest = new AdRequest.Builder().build();
		adViewMain.loadAd(adRequest);
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (flashingTask != null)
			flashingTask.cancel(true);
		turnOffFlash(true);
		if (adViewMain != null) {
			adViewMain.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		turnOffFlash(true);
		if (adViewMain != null) {
			adViewMain.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		getCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releasing the camera lets other apps open it; clearing the field makes the next
		// getCamera fetch a new one.
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Asks the hosting activity, which must be a MainActivity, for its camera only when none is
	 * held; a RuntimeException from either step is only logged, so callers must check camera.
	 */
	private void getCamera() {
		if (camera == null) {
			try {
				camera = ((MainActivity) getActivity()).getCamera();
				params = camera.getParameters();
			} catch (RuntimeException e) {
				Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
			}
		}
	}

	/**
	 * isFlashOn is set only after setParameters accepts torch mode, so a rejected mode leaves the
	 * state off and a later call tries again. The flashing task passes false because it runs off
	 * the UI thread and must not touch the button.
	 */
	private void turnOnFlash(boolean isMainActivity) {
		if (!isFlashOn) {
			if (camera == null || params == null) {
				return;
			}
			params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(params);
			} catch (RuntimeException e) {
				return;
			}
			camera.startPreview();
			isFlashOn = true;
			if (isMainActivity)
				toggleButtonImage();
		}
	}

	/**
	 * Unlike turnOnFlash, a rejected setParameters is ignored: the preview is still stopped and
	 * isFlashOn cleared, so the flag reads off after any call that passes the null check.
	 */
	private void turnOffFlash(boolean isMainActivity) {
		if (isFlashOn) {
			if (camera == null || params == null) {
				return;
			}
			params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(params);
			} catch (RuntimeException e) {
			}
			camera.stopPreview();
			isFlashOn = false;
			if (isMainActivity)
				toggleButtonImage();
		}
	}

	/**
	 * Picks label and left drawable from isFlashOn; it touches views, so it must run on the UI
	 * thread.
	 */
	private void toggleButtonImage() {
		if (isFlashOn) {
			btnSwitch.setText(getString(R.string.enabledFlash));
			btnSwitch.setCompoundDrawablesWithIntrinsicBounds(getActivity()
					.getResources().getDrawable(R.drawable.botton_flash_on),
					null, null, null);
		} else {
			btnSwitch.setText(getString(R.string.disabledFlash));
			btnSwitch.setCompoundDrawablesWithIntrinsicBounds(getActivity()
					.getResources().getDrawable(R.drawable.botton_flash_off),
					null, null, null);
		}
	}

	@SuppressWarnings("unused")
	private void playSound() {
		MediaPlayer mp = null;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
	}

	/**
	 * Receives raw seek-bar progress values and packs them into one array, the task's only
	 * parameter, read as params[0] in doInBackground.
	 */
	private void flashing(int onflashingPeriod, int offflashingPeriod) {
		final int[] flashingParams = new int[] { onflashingPeriod,
				offflashingPeriod };

		flashingTask = new AsyncTask<int[], String, Void>() {
			// Runs on the UI thread before the loop: shows the on face and locks the checkbox and
			// both seek bars so periods cannot change mid-run; the click handler reads the
			// disabled checkbox as the sign to cancel.
			@Override
			protected void onPreExecute() {
				btnSwitch.setText(getString(R.string.enabledFlash));
				btnSwitch.setCompoundDrawablesWithIntrinsicBounds(
						getActivity().getResources().getDrawable(
								R.drawable.botton_flash_on), null, null, null);
				flashingCb.setEnabled(false);
				flashingCb.setClickable(false);
				onflashingPeriodSb.setEnabled(false);
				onflashingPeriodSb.setClickable(false);
				offflashingPeriodSb.setEnabled(false);
				offflashingPeriodSb.setClickable(false);
				super.onPreExecute();
			}

			protected Void doInBackground(int[]... params) {
				// The periods are the ones the labels show: progress * 0.5 + 0.5 s on and
				// progress * 0.5 s off, so progress 3 gives 2000 ms and 1500 ms.
				long onflashingPeriodTimeMs = params[0][0] * 500 + 500;
				long offflashingPeriodTimeMs = params[0][1] * 500;

				// Cancellation is checked once per on/off cycle, and an interrupt from
				// cancel(true) only cuts the current sleep short, so if it lands in the on phase
				// the torch is still turned off and the whole off period slept before the loop
				// ends.
				while (!flashingTask.isCancelled()) {
					if(hasFlash)
						turnOnFlash(false);
					// A non-empty value marks the bright phase for onProgressUpdate, an empty one
					// the dark phase; the text itself is never shown.
					publishProgress("1");
					try {
						Thread.sleep(onflashingPeriodTimeMs);
					} catch (InterruptedException e) {
					}
					if(hasFlash)
						turnOffFlash(false);
					publishProgress("");
					try {
						Thread.sleep(offflashingPeriodTimeMs);
					} catch (InterruptedException e) {
					}
				}
				return null;
			}

			protected void onProgressUpdate(String... values) {
				// A callback queued before the fragment was detached would otherwise get null from
				// getActivity.
				if (!isAdded())
					return;
				if (!values[0].equals("")) {
					mainLayoutParams.screenBrightness = 1f;
					mainView.setBackground(null);
				} else {
					mainView.setBackgroundResource(android.R.color.black);
					mainLayoutParams.screenBrightness = 0.01f;
				}
				getActivity().getWindow().setAttributes(mainLayoutParams);
				super.onProgressUpdate(values);
			}

			// Runs on the UI thread once a cancelled run's doInBackground returns. It must undo
			// everything onPreExecute changed and null flashingTask so the next click can start a
			// new run. After onDestroy cancelled the run, the fragment is gone and nothing is left
			// to undo.
			protected void onCancelled() {
				if (!isAdded())
					return;
				turnOffFlash(false);
				mainLayoutParams.screenBrightness = -1f;
				getActivity().getWindow().setAttributes(mainLayoutParams);
				btnSwitch.setText(getString(R.string.disabledFlash));
				btnSwitch.setCompoundDrawablesWithIntrinsicBounds(
						getActivity().getResources().getDrawable(
								R.drawable.botton_flash_off), null, null, null);
				flashingCb.setEnabled(true);
				flashingCb.setClickable(true);
				onflashingPeriodSb.setEnabled(true);
				onflashingPeriodSb.setClickable(true);
				offflashingPeriodSb.setEnabled(true);
				offflashingPeriodSb.setClickable(true);
				mainView.setBackground(null);
				flashingTask = null;
			}

			protected void onPostExecute(Void result) {
				mainLayoutParams.screenBrightness = -1f;
				getActivity().getWindow().setAttributes(mainLayoutParams);
				btnSwitch.setText(getString(R.string.disabledFlash));
				btnSwitch.setCompoundDrawablesWithIntrinsicBounds(
						getActivity().getResources().getDrawable(
								R.drawable.botton_flash_off), null, null, null);
				flashingCb.setEnabled(true);
				flashingCb.setClickable(true);
				onflashingPeriodSb.setEnabled(true);
				onflashingPeriodSb.setClickable(true);
				offflashingPeriodSb.setEnabled(true);
				offflashingPeriodSb.setClickable(true);
				mainView.setBackground(null);
				flashingTask = null;
			}

		};
		// The thread pool executor keeps this run from queueing behind other AsyncTasks on the
		// default serial executor.
		flashingTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				flashingParams);
	}
}
