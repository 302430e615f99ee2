/*
 * Carries the picture bytes from PictureTakenListener to the detector's handlePicture, running on
 * the thread of the handler it is posted to.
 */
package com.norberex;

/**
 * Process picture data on the handler's thread  
 */
final class PictureTakenTask implements Runnable 
{
  
  private final byte[] data;
  private PictureTakenListener callback;

  PictureTakenTask(final PictureTakenListener callback, final byte[] data) 
  {
    
    this.callback = callback;
    this.data = data;

  }

  public final void run() 
  {
    
    this.callback.detector.handlePicture(this.data);
    
  } 
}
