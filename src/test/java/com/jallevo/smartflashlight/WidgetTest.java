/*
 * Robolectric tests for the simple home-screen widget. HomeScreen routes updates sent by provider
 * name to that provider's widget ids, so the view returned by getViewFor shows the icon the
 * provider sets. Each test creates a widget, clicks its ImageView and idles the main looper so the
 * click broadcast reaches the receiver. The test then checks the receiver's static cameraWidget
 * field, the camera's state and the icon. The two camera shadows cover a camera with a flash mode
 * and one without.
 */
package com.jallevo.smartflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {
	/** The home screen's part of updateAppWidget(ComponentName, RemoteViews), which Robolectric leaves out. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// This forwards to the id-array overload, which ShadowAppWidgetManager does apply to
			// the created widget views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = TestHost.CameraWithFlash.class)
	public void clicksTurnTheTorchOnAndOff() {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int widgetId = home.createWidget(WidgetProviderSimple.class, R.layout.widget_simple);
		ImageView button = (ImageView) home.getViewFor(widgetId);
		// A new widget starts with the off icon before any click.
		assertTrue(TestHost.shows(button.getDrawable(), R.drawable.ic_launcher2_off));

		button.performClick();
		ShadowLooper.idleMainLooper();
		// The receiver keeps the open camera in a static field between clicks, so the second click
		// can turn off and release the same camera.
		Camera camera = WidgetProviderSimpleIntentReceiver.cameraWidget;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(TestHost.shows(button.getDrawable(), R.drawable.ic_launcher2));

		button.performClick();
		ShadowLooper.idleMainLooper();
		// Turning the torch off clears the field and releases the camera, so the next click opens
		// a fresh camera.
		assertNull(WidgetProviderSimpleIntentReceiver.cameraWidget);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(TestHost.shows(button.getDrawable(), R.drawable.ic_launcher2_off));
	}

	/** A camera without a flash unit, which has no flash mode. */
	@Implements(Camera.class)
	public static class CameraWithoutFlash extends ShadowCamera {
		static Camera last;

		@Implementation
		protected static Camera open() {
			last = ShadowCamera.open();
			Camera.Parameters params = last.getParameters();
			// With the flash-mode key removed, getFlashMode on these parameters returns null,
			// which stands for a camera that has no flash.
			params.remove("flash-mode");
			last.setParameters(params);
			return last;
		}
	}

	@Test
	@Config(shadows = CameraWithoutFlash.class)
	public void aCameraWithoutFlashIsReleased() {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		ImageView button = (ImageView) home.getViewFor(
				home.createWidget(WidgetProviderSimple.class, R.layout.widget_simple));
		button.performClick();
		ShadowLooper.idleMainLooper();
		// With no flash mode the click does not keep the camera: the field stays null, the camera
		// is released and the icon stays off.
		assertNull(WidgetProviderSimpleIntentReceiver.cameraWidget);
		assertTrue(shadowOf(CameraWithoutFlash.last).isReleased());
		assertTrue(TestHost.shows(button.getDrawable(), R.drawable.ic_launcher2_off));
	}
}
