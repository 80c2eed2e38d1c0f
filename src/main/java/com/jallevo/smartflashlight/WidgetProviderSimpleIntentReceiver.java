/*
 * Toggles the flash torch when the widget's click broadcast arrives and swaps the button icon to
 * match. A static camera handle carries the light's state between clicks: turning on opens the
 * camera, sets torch mode and leaves it open; turning off clears the mode, releases the camera and
 * nulls the handle, so the next click reopens it.
 */
package com.jallevo.smartflashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetProviderSimpleIntentReceiver extends BroadcastReceiver {


	/**
	 * Static so the open camera survives between separate receiver objects handling successive
	 * clicks.
	 */
	public static Camera cameraWidget;
	Camera.Parameters params;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.jallevo.smartflashlight.WIDGET_SIMPLE_ACTION_CLICK")) {
			updateWidgetPictureAndButtonListener(context);
		}
	}

	private void updateWidgetPictureAndButtonListener(Context context) {

		RemoteViews widgetSimpleView = new RemoteViews(context.getPackageName(), R.layout.widget_simple);

		// Reusing a held handle is what lets the next click read torch mode and turn the light
		// off.
		if (cameraWidget == null) 	
			try {
				cameraWidget = Camera.open();
		    } catch (RuntimeException e) {
		    	Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
		    }

		// camera could not be opened
		if (cameraWidget == null) {
			return;
		}
		
		params = cameraWidget.getParameters();

		// A camera without a flash unit has no flash mode: release it and leave the widget as it was.
		if (params.getFlashMode() == null) {
			cameraWidget.release();
			cameraWidget = null;
			return;
		}

		// Torch mode means the light is on and this click turns it off; any other mode turns it
		// on.
		if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			// Turn Light OFF
			widgetSimpleView.setImageViewResource(R.id.widgetSimpleOnOff, R.drawable.ic_launcher2_off);
			
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);			
			cameraWidget.setParameters(params);
			cameraWidget.stopPreview();
	
			cameraWidget.release();
			
			cameraWidget = null;
			
		} else { 
			// Turn Light ON

			widgetSimpleView.setImageViewResource(R.id.widgetSimpleOnOff, R.drawable.ic_launcher2);

			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

			cameraWidget.setParameters(params);
			cameraWidget.startPreview();

		}

		// handle click events on widget

		widgetSimpleView.setOnClickPendingIntent(R.id.widgetSimpleOnOff, WidgetProviderSimple.buildButtonPendingIntent(context));

		WidgetProviderSimple.pushWidgetUpdate(context.getApplicationContext(), widgetSimpleView);
	}

}
