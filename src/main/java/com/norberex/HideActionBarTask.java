/*
 * Hides the host activity's action bar when run; IdleCheckTask posts it to the UI thread because
 * its timer thread may not touch views.
 */
package com.norberex;

import android.app.ActionBar;

/**
 * Hide actionbar after timeout
 */
final class HideActionBarTask implements Runnable 
{
  
  private CameraDetectorActivity detector;

  HideActionBarTask(final CameraDetectorActivity detector) 
  {

    this.detector = detector;
    
  }

  public final void run()
  {
    final ActionBar bar = detector.activity.getActionBar();
    if (bar != null) 
    {
      
      bar.hide();
      
    }
  }
}
