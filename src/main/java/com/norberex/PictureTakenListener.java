package com.norberex;

import android.hardware.Camera;

/**
 * Picture data received, dispatch to the detector's handler 
 */
final class PictureTakenListener implements Camera.PictureCallback 
{
  CameraDetectorActivity detector;

  PictureTakenListener(final CameraDetectorActivity detector) 
  {
    
    this.detector = detector;
    
  }

  /**
   * Called by the camera; handling is posted to cameraHandler so it does not run inside the camera
   * callback.
   */
  public final void onPictureTaken(final byte[] data, final Camera camera) 
  {
   
    this.detector.cameraHandler.post(new PictureTakenTask(this, data));
    
  } // picture callback
} // picture taken
