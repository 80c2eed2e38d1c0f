package com.jallevo.smartflashlight;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.hardware.Camera;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** What the tests need of their host beside Robolectric's own shadows. */
public class TestHost {
	/** A camera with a flash unit, which says "off" when opened, as a real one does. */
	@Implements(Camera.class)
	public static class CameraWithFlash extends ShadowCamera {
		static Camera last;

		@Implementation
		protected static Camera open() {
			last = ShadowCamera.open();
			Camera.Parameters params = last.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			last.setParameters(params);
			return last;
		}
	}

	/** Runs the main looper until the background task has brought the screen to the state. */
	static void idleUntil(BooleanSupplier state) throws InterruptedException {
		for (int i = 0; i < 300 && !state.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(state.getAsBoolean());
	}

	static boolean shows(Drawable drawable, int resId) {
		return drawable.getConstantState() == RuntimeEnvironment.getApplication()
				.getDrawable(resId).getConstantState();
	}
}
