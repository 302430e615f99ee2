/*
 * Stops a camera's smooth zoom once the camera reports the zoom has finished.
 */
package com.norberex;

import android.hardware.Camera;

/**
 * Listener class for zooming event
 */
final class ZoomStopListener implements Camera.OnZoomChangeListener {

	@Override
	public final void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
		// Intermediate zoom updates do nothing.
		if(stopped) {
			camera.stopSmoothZoom();
		}
	}

  }
