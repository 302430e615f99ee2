/*
 * Receives the camera's auto-focus result and writes it into the detector, clearing focusBusy so
 * that preview frames and new focus requests go ahead again.
 */
package com.norberex;

import android.hardware.Camera;

/**
 * Auto-focus listener
 *
 */
final class AutoFocusListener implements Camera.AutoFocusCallback 
{

  AutoFocusListener(final CameraDetectorActivity detector) 
  {
    
    this.detector = detector;
    
  }

  public final void onAutoFocus(final boolean success, final Camera camera)
  {
    
    this.detector.focusSuccess = success;
    this.detector.focusBusy = false;
    
  } // on auto focus
  
  private CameraDetectorActivity detector; 
  
} // listener class
