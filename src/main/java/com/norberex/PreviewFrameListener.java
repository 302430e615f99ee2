/*
 * Preview callback that feeds each camera frame to the detector's engine and refreshes the
 * overlay. Under frameLock it skips the frame while the preview is stopped, the app state differs
 * from authCode, or focus is busy. Otherwise it records the frame for a later capture, pushes it
 * to the engine, copies the engine's rows into the overlay and builds the status label. Outside
 * the lock it advances the timed-measurement progress and, once time runs out, posts the measure
 * command to the UI thread.
 */
package com.norberex;

import android.hardware.Camera;

/**
 * Camera preview listener
 */
final class PreviewFrameListener implements Camera.PreviewCallback {

  CameraDetectorActivity detector;

  PreviewFrameListener(final CameraDetectorActivity detector) 
  {
    
    this.detector = detector;
    
  }

  /**
   * Handle onPreviewFrame() event and update screen overlay bitmap.
   */
  public final void onPreviewFrame(final byte[] data, final Camera camera)
  {

    long curTm = System.currentTimeMillis();

    synchronized (CameraDetectorActivity.frameLock) 
    {
      if (this.detector.previewStopped || CameraDetectorActivity.appState != CameraDetectorActivity.authCode || this.detector.focusBusy) 
      {
        return;
      }

      if (this.detector.overlayView == null) 
      {
        return;
      }

      // A positive start time means a timed measurement is running; while it runs, each frame
      // pushes showAfterMillis two seconds past the frame time.
      this.detector.overlayView.useAltButton = this.detector.measureStartTime > 0;

      if (this.detector.overlayView.useAltButton) 
      {
        this.detector.overlayView.showAfterMillis = (curTm + 2000);
      }

      // Set before the frame fields are written; stopCamera waits on this flag.
      this.detector.frameBusy = true;

      final Camera.Size size = camera.getParameters().getPreviewSize();
      final int imageWidth = size.width, imageHeight = size.height;
      final int imageLength = data.length;
      // The frame is stored even while a result is shown, so the measure command can pass the
      // latest frame to the engine.
      this.detector.lastFrame = data;
      this.detector.frameWidth = imageWidth;
      this.detector.frameHeight = imageHeight;
      this.detector.frameLength = imageLength;

      if (this.detector.overlayView.measurement >= 0) 
      {
        return;
      }

      this.detector.activity.EngineAddImage(this.detector.lastFrame, imageLength, imageWidth, imageHeight);
      this.detector.loadPixels(imageWidth, imageHeight);

      this.detector.overlayView.label = "";

      final int type = this.detector.getAppType();

      if (type == 4) 
      {
        this.detector.overlayView.label += this.detector.frameCount + "";
        this.detector.overlayView.label += "   " + this.detector.fpsFormat.format(this.detector.activity.EngineGetFPS());

        this.detector.overlayView.lastValue = this.detector.activity.EngineMeasurementCurrent();
        this.detector.overlayView.label += "   f3=" + this.detector.fpsFormat.format(this.detector.overlayView.lastValue);

        // In type 4, a current value below 20 after the first 50 frames highlights the overlay and
        // beeps on every such frame.
        if (this.detector.overlayView.lastValue < 20 && this.detector.frameCount > 50) 
        {
          this.detector.overlayView.highlighted = true;
          this.detector.playBeep();
        } else 
        {

          this.detector.overlayView.highlighted = false;

        }
      }

      if (this.detector.demoCount < 0)
      {
        this.detector.overlayView.label += " " + Math.round(this.detector.activity.EngineMeasurementCurrent());
      }

      // The first 30 frames show the preview size and frame rate, e.g. " 640x480 fps=29.5"; after
      // that, up to frame 200, a demo user with a positive count sees it as " 3/5".
      if (this.detector.frameCount < 30) 
      {
        this.detector.overlayView.label += " " + imageWidth + "x" + imageHeight + " fps=" + this.detector.fpsFormat.format(this.detector.activity.EngineGetFPS());
      } else if (this.detector.frameCount < 200 && this.detector.demoCount > 0) 
      {
        this.detector.overlayView.label += " " + this.detector.demoCount + "/5";
      }

      this.detector.overlayView.label += this.detector.focusBusy ? "*" : "";

      this.detector.overlayView.invalidate();

      this.detector.frameCount++;
      this.detector.frameBusy = false;

    } // synchronized

    if (this.detector.measureStartTime > 0) 
    {
      long ts = curTm - this.detector.measureStartTime;

      // Progress is elapsed time over 5000 ms, so 2500 ms gives 0.5; past 5000 ms it is clamped to
      // 1 and the measure command is posted.
      this.detector.overlayView.progress = (float) ts / CameraDetectorActivity.MEASUREMENT_LENGTH;

      if (ts > CameraDetectorActivity.MEASUREMENT_LENGTH) 
      {
        this.detector.overlayView.progress = 1f;
        this.detector.uiHandler.post(new AutoMeasureTask(this));
      }
    }

  } // preview frame

} // preview class
