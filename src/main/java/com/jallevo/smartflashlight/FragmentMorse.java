/*
 * Flashes typed text as Morse code with the camera torch and screen: a button starts a background
 * task that splits the text on spaces, looks each character up in MorseAlphabet and blinks its
 * dots and dashes. Progress callbacks brighten the screen and append each symbol to a label, or
 * darken it between symbols. The camera comes from MainActivity in onStart and is released in
 * onStop, and a non-null flashingMorseTask tells the button to cancel rather than start.
 */
package com.jallevo.smartflashlight;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FragmentMorse extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	EditText flashTextToMorse;
	Button flashTextBtn;
	Locale locale;
	AsyncTask<String, String, Void> flashingMorseTask;
	private Camera camera;
	private boolean isFlashOn, hasFlash;
	Camera.Parameters params;
	/**
	 * Collects the dots and dashes flashed so far in the current run; cleared in onPreExecute.
	 */
	public TextView flashTextProgress;
	ScrollView morseMainView;
	WindowManager.LayoutParams morseLayoutParams;
	private AdView adViewMorse;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static FragmentMorse newInstance(int sectionNumber) {
		FragmentMorse fragment = new FragmentMorse();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentMorse() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		morseLayoutParams = getActivity().getWindow()
				.getAttributes();
		hasFlash = getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		final View rootView = inflater.inflate(R.layout.fragment_morse,
				container, false);
		locale = Locale.ENGLISH;
		flashTextBtn = (Button) rootView.findViewById(R.id.flashTextBtn);
		flashTextBtn.setEnabled(false);
		morseMainView = (ScrollView) rootView.findViewById(R.id.morseMainView);
		flashTextProgress = (TextView) rootView
				.findViewById(R.id.flashTextProgress);
		flashTextToMorse = (EditText) rootView.findViewById(R.id.flashText);
		flashTextToMorse.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The button is enabled only while the box holds at least one character.
				if (s.length() > 0)
					flashTextBtn.setEnabled(true);
				else
					flashTextBtn.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (count > 0)
					flashTextBtn.setEnabled(true);
				else
					flashTextBtn.setEnabled(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		flashTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a run with the current text or cancels the running one; until onCancelled
				// clears the field, further clicks only call cancel again.
				if (flashingMorseTask == null) {
					flashing(((EditText) rootView.findViewById(R.id.flashText))
							.getText().toString());
				} else {
					flashingMorseTask.cancel(true);
				}
			}
		});
		adViewMorse = (AdView) rootView.findViewById(R.id.adViewMorse);
		AdRequest adRequest = new AdRequest.Builder().build();
		adViewMorse.loadAd(adRequest);
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (flashingMorseTask != null)
			flashingMorseTask.cancel(true);
		turnOffFlash();
		if (adViewMorse != null) {
			adViewMorse.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		turnOffFlash();
		if (adViewMorse != null) {
			adViewMorse.pause();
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
		// Releases the camera for other apps; getCamera fetches it again on the next start or run.
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private void flashing(String flashingText) {
		flashingMorseTask = new AsyncTask<String, String, Void>() {
			@Override
			protected void onPreExecute() {
				// getCamera returns at once while a camera is held, so this call and the one in
				// doInBackground only act after onStop has released it.
				getCamera();
				flashTextToMorse.setEnabled(false);
				flashTextBtn.setText(getString(R.string.stop));
				flashTextProgress.setText("");
				super.onPreExecute();
			}

			protected Void doInBackground(String... params) {
				getCamera();
				// Splitting on single spaces turns double spaces into empty words, which flash
				// nothing but still add the word pause: "SOS  HI" gives "SOS", "", "HI".
				String[] flashTextWords = params[0].split(" ");
				for (int indexSP = 0; indexSP < flashTextWords.length
						&& !flashingMorseTask.isCancelled(); indexSP++) {
					char[] flashTextWord = flashTextWords[indexSP]
							.toCharArray();
					for (int indexWord = 0; !flashingMorseTask.isCancelled()
							&& indexWord < flashTextWord.length; indexWord++) {
						// Map keys are English capitals, so each character is upper-cased with
						// the English locale set in onCreateView, whatever the device's locale.
						String flashMorseChar = MorseAlphabet.morseAlphabetEN
								.get(
										Character
												.toString(
														flashTextWord[indexWord])
												.toUpperCase(locale));
						// characters without a Morse code are skipped
						if (flashMorseChar == null)
							continue;
						char[] flashMorseWord = flashMorseChar
								.replaceAll("\\s", "").toCharArray();
						// This loop has no cancellation check, and an interrupt only cuts the
						// current sleep short, so a cancelled run still finishes the current
						// character's symbols.
						for (int indexDL = 0; indexDL < flashMorseWord.length; indexDL++) {
							if(hasFlash)
								turnOnFlash();
							publishProgress(Character
									.toString(flashMorseWord[indexDL]));
							try {
								// A dot keeps the torch on for 1000 ms and a dash for 3000 ms,
								// each followed by 1000 ms dark; "A" (". _") takes 1000 + 1000 +
								// 3000 + 1000 = 6000 ms.
								Thread.sleep(flashMorseWord[indexDL] == '.' ? 1000 : 3000);
							} catch (InterruptedException e) {
							}
							if(hasFlash)
								turnOffFlash();
							publishProgress("");
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
					// Word pause: with the 1000 ms after the last symbol, 4000 ms of darkness
					// separate words.
					publishProgress("");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
				return null;
			}

			protected void onProgressUpdate(String... values) {
				// Skips updates that arrive after the fragment was detached, when getActivity has
				// no activity to return.
				if (!isAdded())
					return;
				String progress = values[0];
				// A symbol brightens the screen and is appended to the progress label; an empty
				// value paints the view black at 0.01 brightness.
				if (!progress.equals("")) {
					morseLayoutParams.screenBrightness = 1f;
					flashTextProgress.append(progress);
					morseMainView.setBackground(null);
				} else {
					morseMainView.setBackgroundResource(android.R.color.black);
					morseLayoutParams.screenBrightness = 0.01f;
				}
				getActivity().getWindow().setAttributes(
						morseLayoutParams);
				super.onProgressUpdate(values);
			}

			// Runs on the UI thread once a cancelled run's doInBackground returns. Nulling the
			// task lets the next click start a new run. After onDestroy cancelled the run, the
			// fragment is gone and nothing is left to undo.
			protected void onCancelled() {
				if (!isAdded())
					return;
				morseLayoutParams.screenBrightness = -1f;
				getActivity().getWindow().setAttributes(
						morseLayoutParams);
				flashingMorseTask = null;
				flashTextBtn.setText(getString(R.string.morseBtn));
				flashTextToMorse.setEnabled(true);
				morseMainView.setBackground(null);
			}

			// Reached when every word has been flashed without cancellation; restores system
			// brightness, the text field, button label and background, and clears the task so the
			// next click starts a new run.
			protected void onPostExecute(Void result) {
				morseLayoutParams.screenBrightness = -1f;
				getActivity().getWindow().setAttributes(
						morseLayoutParams);
				flashTextToMorse.setEnabled(true);
				flashTextBtn.setText(getString(R.string.morseBtn));
				morseMainView.setBackground(null);
				flashingMorseTask = null;
			}

		};
		// The thread pool executor keeps this run from waiting behind AsyncTasks on the default
		// serial executor.
		flashingMorseTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				flashingText);
	}

	/**
	 * isFlashOn is set only once setParameters accepts torch mode, so a rejected mode leaves the
	 * state off and the next symbol tries again; called from the background loop, it touches no
	 * views.
	 */
	private void turnOnFlash() {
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
		}
	}

	/**
	 * A rejected setParameters is ignored here: the preview still stops and isFlashOn is cleared
	 * once camera and params are present.
	 */
	private void turnOffFlash() {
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
		}
	}

	/**
	 * Fetches the camera from the hosting activity, which must be a MainActivity, only when none
	 * is held; a RuntimeException is logged and may leave camera null, which the flash methods
	 * check.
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
	 * The serial warning covers the anonymous HashMap subclass made by the double-brace
	 * initializer. Keys are single upper-case characters; values use '.' for a dot and '_' for a
	 * dash, separated by spaces, and characters with no key are skipped.
	 */
	@SuppressWarnings("serial")
	public static class MorseAlphabet {
		static final Map<String, String> morseAlphabetEN = new HashMap<String, String>() {
			{
				put("A", ". _");
				put("B", "_ . . .");
				put("C", "_ . _ .");
				put("D", "_ . .");
				put("E", ".");
				put("F", ". . _ .");
				put("G", "_ _ .");
				put("H", ". . . .");
				put("I", ". .");
				put("J", ". _ _ _");
				put("K", "_ . _");
				put("L", ". _ . .");
				put("M", "_ _");
				put("N", "_ .");
				put("O", "_ _ _");
				put("P", ". _ _ .");
				put("Q", "_ _ . _");
				put("R", ". _ .");
				put("S", ". . .");
				put("T", "_");
				put("U", ". . _");
				put("V", ". . . _");
				put("W", ". _ _");
				put("X", "_ . . _");
				put("Y", "_ . _ _");
				put("Z", "_ _ . .");
				put("0", "_ _ _ _ _");
				put("1", ". _ _ _ _");
				put("2", ". . _ _ _");
				put("3", ". . . _ _");
				put("3", ". . . _ _");
				put("4", ". . . . _");
				put("5", ". . . . .");
				put("6", "_ . . . .");
				put("7", "_ _ . . .");
				put("8", "_ _ _ . .");
				put("9", "_ _ _ _ .");
				put(".", ". _ . _ . _");
				put(",", "_ _ . . _ _");
				put("?", ". . _ _ . .");
				put("'", ". _ _ _ _ .");
				put("!", "_ . _ . _ _");
				put("/", "_ . . _ .");
				put("(", "_ . _ _ .");
				put(")", "_ . _ _ . _");
				put("&", ". _ . . .");
				put(":", "_ _ _ . . .");
				put(";", "_ . _ . _ .");
				put("=", "_ . . . _");
				put("+", ". _ . _ .");
				put("-", "_ . . . . _");
				put("_", ". . _ _ . _");
				put("\"", ". _ . . _ .");
				put("$", ". . . _ . . _");
				put("@", ". _ _ . _ .");
			}
		};
	}
}
