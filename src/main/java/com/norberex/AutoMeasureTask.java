/*
 * Runnable posted to the UI handler once the timed measurement runs out; it issues the measure
 * menu command through the listener's detector.
 */
package com.norberex;

final class AutoMeasureTask implements Runnable {

  private PreviewFrameListener frameListener;

  AutoMeasureTask(final PreviewFrameListener listener) 
  {

    this.frameListener = listener;
    
  }

  public final void run() 
  {
    
    frameListener.detector.handleMenuCommand(CameraDetectorActivity.MENU_MEASURE);
    
  }
}
