/*
 * Timer task, run every 500 ms after a top-edge touch, that hides the action bar once ten seconds
 * pass without such a touch. It then cancels itself and clears the detector's timer fields, so the
 * next touch starts a new timer.
 */
package com.norberex;

import java.util.TimerTask;

/**
 * Hide actionbar after idle period
 */
final class IdleCheckTask extends TimerTask 
{

  private CameraDetectorActivity detector;

  IdleCheckTask(final CameraDetectorActivity detector) 
  {

    this.detector = detector;
    
  }

  public final void run() 
  {
    
    final long tm = System.currentTimeMillis();
    
    if (detector.lastActionTime < 0 || tm - detector.lastActionTime > 10000) 
    {
        
      detector.activity.runOnUiThread(new HideActionBarTask(detector));
      detector.hideTask.cancel();
      detector.hideTimer = null;
      detector.hideTask = null;
      detector.lastActionTime = -1;
      
    }
    
  } // run by timeout
} // idle check
