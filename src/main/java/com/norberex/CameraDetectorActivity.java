/*
 * Runs a camera measurement screen for a host activity. It builds the window with a camera preview
 * and an overlay, opens and stops the camera, and turns touches, keys and menu items into focus,
 * zoom and measurement actions. Preview frames arrive through PreviewFrameListener, which shares
 * frameLock, frameBusy, previewStopped and the last-frame fields with this class. A measurement
 * either runs a five-second timer or starts at once from the menu. The measure command stops the
 * preview, reads the engine's result and takes a still picture, which handlePicture scales, draws
 * the overlay onto and saves as a JPEG in DCIM. setupWindow must run before startCamera, because
 * startCamera does nothing until the overlay exists.
 */
package com.norberex;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class CameraDetectorActivity {
      
  /**
   * Host activity that supplies the window, resources, preferences and every Engine call; all
   * methods here go through it.
   */
  public VIApp activity;
  /**
   * Preview frames are processed only while this equals authCode; it starts at 0.
   */
  public static int appState = 0;
  public static int authCode = 1003455;
  private Uri ringtoneUri;
  OverlayView overlayView = null;
  private Camera camera;
  private CameraPreview cameraView;
  /**
   * Static, so it survives between instances; -1 means pick on the next start, which gives id 0
   * whenever a camera exists, e.g. (-1 + 1) % 2 = 0.
   */
  public static int cameraId = -1;
  /**
   * Set when a focus request is sent and cleared by AutoFocusListener; while set, preview frames
   * are ignored and no new focus request is sent.
   */
  boolean focusBusy = false;
  /**
   * Result of the last auto-focus; the camera key starts a measurement only when this is true.
   */
  boolean focusSuccess = false;
  
  /**
   * Guards the frame fields shared by the preview callback and the measure command.
   */
  public static SyncLock frameLock = new SyncLock();
  /**
   * True while the preview callback works on a frame; stopCamera polls it before stopping the
   * preview.
   */
  boolean frameBusy = false;
  /**
   * Once set, preview callbacks return at once; only startCamera clears it.
   */
  boolean previewStopped = false;  
  public Camera.PreviewCallback previewCallback = null;
  /**
   * firstMeasure keeps the first shot's value in the two-shot types; lastMeasure holds the latest
   * engine result, -1 when there is none.
   */
  private float firstMeasure = -1;
  private float lastMeasure = -1;
  int frameCount = 0;
  private int[] pixels = null;
  private int appType = -1;
  /**
   * Counts nested down events so that the tap logic in onTouch runs only at depth 0.
   */
  private int touchDepth = 0;
  private Bitmap bmpScaled = null;
  /**
   * Start of the timed measurement in milliseconds; -1 means no timer, which the preview callback
   * checks as "greater than 0".
   */
  long measureStartTime = -1;
  /**
   * Time of the last top-edge touch, read by IdleCheckTask to hide the action bar after ten
   * seconds; -1 when idle.
   */
  long lastActionTime = -1;
  TimerTask hideTask = null;
  Timer hideTimer = null;
  DecimalFormat fpsFormat = new DecimalFormat("##.#");
  /**
   * Both handlers bind to the looper of the thread that constructs this object, so posted work
   * runs on that thread.
   */
  final Handler uiHandler = new Handler(), cameraHandler = new Handler();
  private Ringtone ringtone;
  private Point downPoint = null, movePoint;
  /**
   * Latest preview frame and its size, written by the preview callback under frameLock and handed
   * to the engine again by the measure command.
   */
  public byte[] lastFrame = null;
  public int frameWidth = 0, frameHeight = 0, frameLength = 0;
  /**
   * Stays -1 unless the stored user name is "DEMO"; then it holds the saved use count shown in the
   * label.
   */
  public int demoCount = -1;
  private String lastFilePath;
  /**
   * First shot of a two-shot measurement, kept until the second shot is blended with it.
   */
  private Bitmap lastCapture;  
  /**
   * Show message to user.
   */
  private void showMessage(final CharSequence msg) {
    
    AlertDialog.Builder msgBuilder = new AlertDialog.Builder(activity);
    msgBuilder.setMessage(msg).setNeutralButton("OK", null);
    msgBuilder.create().show();
    
  }
  
  /**
   * Play the default notification sound
   */
  protected final void playBeep() {
    
    try {
      
      // The ringtone is looked up once and cached; any exception from lookup or playback is
      // swallowed, so the preview callback that calls this does not stop on a sound failure.
      if (ringtoneUri == null) {
        
        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), ringtoneUri);        
        
      }
      if (ringtone != null) {
         ringtone.play();        
      }
    } catch(Exception ignored) {} 

  } // play beep
  
  /**
   * Draw received frame with the overlay into a scaled bitmap.
   * @param frame source bitmap
   * @return true if the scaled bitmap was created
   */
  private boolean processFrame(final Bitmap frame) {
    
    if (overlayView == null) {
      return false;
    }
      
    // Caps the width at 1600 and keeps the aspect ratio, multiplying before dividing; e.g.
    // 3200x2400 gives 1600x1200, and narrower frames keep their size.
    int maxWidth = 1600, iWidth = frame.getWidth(), iHeight = frame.getHeight();

    if (iWidth < maxWidth) {
      maxWidth = iWidth;
    }

    int iNewHeight = iHeight * maxWidth / iWidth;
    
    this.bmpScaled = Bitmap.createBitmap(maxWidth, iNewHeight, Bitmap.Config.ARGB_8888);
    
    if (this.bmpScaled != null) {
      Canvas canvas = new Canvas(this.bmpScaled);
      Rect destRect = new Rect(0, 0, maxWidth, iNewHeight);      
      // The frame is the overlay's background only while drawFrame renders into bmpScaled; it is
      // set and cleared under OverlayView.lock.
      synchronized (OverlayView.lock) {
        if(!cameraView.frontFacing) {
          overlayView.background = Bitmap.createBitmap(frame);
        } else {
          // Front-camera frames are mirrored horizontally with an x scale of -1.
          Matrix matrix = new Matrix();
          matrix.preScale(-1, 1);
          overlayView.background = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false);
        }            
        overlayView.invalidate();
        overlayView.drawFrame(canvas, destRect);
        overlayView.background = null;
      }
    }

    return this.bmpScaled != null;

  }
  
  /**
   * Stop frame processing and the camera preview
   */
  private void stopCamera() {
    
    // Setting previewStopped first makes new callbacks return early. The loop then waits at most
    // 100 polls of 10 ms (about one second) for a frame in progress, and fixed 100 ms sleeps come
    // before and after stopPreview. Repeated calls just repeat the waits.
    this.previewStopped = true;
    SystemClock.sleep(100);
    
    if (camera != null) {
      int timeout = 0;
      while(this.frameBusy && timeout++ < 100) {
        SystemClock.sleep(10);
      }
      camera.stopPreview();        
      SystemClock.sleep(100);      
    }    
    
  } // stop    
  
  /**
   * Draw the overlay with the measured images onto the result bitmap.
   */
  private void blendBitmaps(final Bitmap bmpResult, final Bitmap bmpSkip, final boolean isLast) {

    // Draws on bmpResult in place; bmpSkip is the earlier shot or null, and isLast is passed to
    // the overlay unchanged.
    final int width = bmpResult.getWidth(), height = bmpResult.getHeight();
    final Canvas canvas = new Canvas(bmpResult);
    final Rect destRect = new Rect(0, 0, width, height);    
    
    overlayView.drawSplit(canvas, destRect, bmpResult, bmpSkip, isLast);
    
  }  
  
  /**
   * Finish measurement and close the activity with result 3.
   *
   */
  private void finishMeasure() {

    // Clears the timer, progress, shown value and frozen frame, and restarts the engine between
    // two stopCamera calls.
    stopCamera();
    activity.EngineSetMode(2);
    measureStartTime = -1; 
    overlayView.progress = -1f;
    overlayView.measurement = -1f;    
    lastMeasure = -1;
    overlayView.frame = null;
    
    activity.EngineMeasurementRestsart();
    stopCamera();
    activity.EngineReset();    

    // Result 3 sets this exit apart from the results 0 (finish or cancel) and 2 (MENU_CAMERA) that
    // handleMenuCommand uses.
    activity.setResult(3);
    activity.finish();
    
  }
  
  /**
   * Back button on screen pressed 
   * @return true if key processed
   */
  private boolean handleBackPress() {
    
    // In type 2, back first counts barCount down; it closes a shown result only when barCount is
    // 0. It returns false otherwise, so the caller can handle back itself.
    if (overlayView.barCount > 0 && appType == 2) {
      
      overlayView.barCount--;
      return true;
      
    }
    
    if (overlayView != null && overlayView.measurement >= 0) {
      
      finishMeasure();
      return true;
      
    }
    
    return false;
    
  } // back pressed
  
  /**
   * Start the timed measurement if no result is shown.
   * @param needFocus true if a successful auto-focus is required first
   */
  private void startMeasure(final Boolean needFocus) {
    
    // Starts only when no result is shown and the type is known (greater than 0). The camera key
    // also needs a successful focus first, but the on-screen button does not. measureStartTime
    // starts the countdown that PreviewFrameListener tracks.
    if (overlayView != null && overlayView.measurement < 0 && appType > 0 && (focusSuccess || !needFocus)) {
      
      measureStartTime = System.currentTimeMillis();
      overlayView.progress = 0f;
      
    }
    
  }
  
  /**
   * Handle a key press
   * @param keyCode key code
   * @return true if key processed
   */
  public final boolean onKeyPress(final int keyCode) {

    // The camera and focus keys are always consumed; back is consumed only when handleBackPress
    // acted.
    if (keyCode == KeyEvent.KEYCODE_CAMERA) {

      startMeasure(true);      
      return true;

    } else if (keyCode == KeyEvent.KEYCODE_FOCUS) {

      triggerAutoFocus();
      return true;

    } else if (keyCode == KeyEvent.KEYCODE_BACK) {

      return handleBackPress();
      
    }
    return false;
    
  } // key press  
  
  /**
   * Touch event -- tap starts measurement or focus, horizontal swipe zooms, vertical swipe runs the camera command
   * @param ev motion event
   */
  public final boolean onTouch(final MotionEvent ev) {
    
    if (ev != null && overlayView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
      
      // The post-increment tests the depth before entry and the decrement below restores it, so a
      // nested down event skips this block.
      if (this.touchDepth++ == 0) 
      {
        
        // show actionbar when the top of the screen is touched
        final float y = ev.getY();
        
        // Touches in the top sixth of the draw area show the action bar, e.g. y < 120 when the
        // area is 720 high. The first such touch starts an idle check every 500 ms, and later ones
        // only refresh lastActionTime.
        if (overlayView != null && overlayView.drawArea != null && y < (overlayView.drawArea.height() / 6)) 
        {
          final ActionBar bar = activity.getActionBar();
          if (bar != null) 
          {
            this.lastActionTime = System.currentTimeMillis();
            
            if (hideTimer == null)
            {
              bar.show();
              hideTimer = new Timer();
              hideTask = new IdleCheckTask(this);
              hideTimer.schedule(hideTask, 500, 500);
            }
            
          }
        }        
        
        // While a result is shown, a tap acts as back. A tap on the button starts a measurement
        // without focus. Anywhere else, the first down of a gesture records the start point and
        // requests focus.
        if (overlayView.measurement >= 0) {
          
          handleBackPress();          
          
        } else if (overlayView.isInsideButton(ev.getX(), y)) {
          
          startMeasure(false);
          
        } else {
          
          if (this.downPoint == null) {
              
            this.downPoint = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
            
            triggerAutoFocus();
            
          }
        
        }
        
      } // execute once
      
      this.touchDepth--;      
      
    } else if (ev != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
        
      // A move with no recorded down point starts the gesture here.
      if (this.downPoint == null) {
        
        this.downPoint = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
        
      }
      
      this.movePoint = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
      
      final Point delta = new Point(this.movePoint.x - this.downPoint.x, this.movePoint.y - this.downPoint.y);
     
      // A vertical drag longer than half the preview height issues MENU_CAMERA; otherwise a
      // horizontal drag longer than a tenth of the width changes the zoom.
      if (Math.abs(delta.y) > (this.cameraView.previewRect.height() / 2)) {
        
        this.handleMenuCommand(MENU_CAMERA);
        
      } else if (Math.abs(delta.x) > this.cameraView.previewRect.width() / 10) { 
        
        // The zoom step is drag / width / 5 added to the current zoom, then clamped to 0..1; e.g.
        // a 300 px drag on a 1500 px preview adds 0.04. The drag is measured from the down point,
        // so each further move event adds it again.
        float z = (float) delta.x / this.cameraView.previewRect.width() / 5;
               
        z += this.cameraView.getZoom();
        
        if (z < 0) {
          
          z = 0;
          
        }
        
        if (z > 1) {
          
          z = 1;
          
        } 
        
        this.cameraView.setZoom(z);
        
      }
      
    } else if (ev != null && ev.getAction() == MotionEvent.ACTION_UP) {
      
      // Lifting the finger ends the gesture, so the next touch records a new start point.
      this.downPoint = this.movePoint = null;
      
    }
    
    // Every event is reported as consumed.
    return true;
    
  } // touch(motion event)
  
  /**
   * Open the camera and attach it to the preview view
   */
  public final void startCamera() {
    
    if (this.overlayView == null) {
      
      return;
      
    }
        
    this.frameCount = 0;
    
    activity.EngineReset();
    
    // An id is chosen only when none is set yet.
    if (cameraId < 0) {
      
      final int cameraCount = Camera.getNumberOfCameras();
      cameraId = cameraCount > 0 ? (cameraId + 1) % cameraCount : 0;
      
    }

    this.previewStopped = false;
    camera = Camera.open(cameraId);
    cameraView.setCamera(camera);
    final Camera.Parameters parameters = camera.getParameters();
    parameters.setJpegQuality(100);
    camera.setParameters(parameters);
    measureStartTime = -1;
    // previewStopped was cleared above, so frames that reach PreviewFrameListener through this
    // callback are processed.
    camera.setPreviewCallback(this.previewCallback);

    // The screen stays on while the camera is open; releaseCamera clears the flag.
    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    

  } // start camera
  
  /**
   * Posts each picture to cameraHandler, so handlePicture runs on the thread that created this
   * object.
   */
  private Camera.PictureCallback pictureCallback = new PictureTakenListener(this);
  
  /**
   * Process the taken picture: combine measurements, save the image to DCIM and count demo use.
   */
  protected final void handlePicture(final byte[] data) 
  {
    
    if (data != null)
    {
      
      // phase is raised for the whole of the decode and save, and lowered again at the
      // end of this block.
      overlayView.phase++;
      
      // decodeByteArray returns null for data it cannot decode, which the else branch reports.
      Bitmap bmpResult = BitmapFactory.decodeByteArray(data, 0, data.length);
      
      if (bmpResult != null) 
      {
      
        final int iWidth = bmpResult.getWidth(), iHeight = bmpResult.getHeight();
        final int newWidth;
        
        // The same 1600 px width cap as processFrame, applied before it; e.g. 4000x3000 becomes
        // 1600x1200, so processFrame then keeps that size.
        if (iWidth < 1600) {
          newWidth = iWidth;
        } else {
          newWidth = 1600;
        }
        
        final int newHeight = iHeight * newWidth / iWidth;
    
        if (newWidth != iWidth) {
          
          bmpResult = Bitmap.createScaledBitmap(bmpResult, newWidth, newHeight, true);
          
        } 
        
        if (!processFrame(bmpResult)) {
          
          // skip if error
          
        } else 
        { 
          boolean imageSaved = true;
          
          // Two-shot types. On the first shot the scaled image and its value are kept, the screen
          // closes through finishMeasure, and nothing is saved. When barCount is above 1, the two
          // values are averaged (40 and 60 give 50) and the earlier image is blended in before
          // saving.
          if (appType == 2)
          {
            if (overlayView.barCount > 1) 
            {
              // combine with the previous measurement
              lastMeasure = (lastMeasure + firstMeasure) / 2;
              overlayView.barCount = 0;
              overlayView.measurement = -1; 

              blendBitmaps(bmpScaled, lastCapture, false);
              overlayView.backBuffer = null;
              overlayView.invalidate();
              lastCapture = null;
              
            } else
            {
              firstMeasure = lastMeasure;
              lastCapture = bmpScaled;
              finishMeasure();
              imageSaved = false;
              
            }
          }
          
          if (appType == 3)
          {
            if (overlayView.barCount > 1) 
            {
              // combine with the previous measurement
              lastMeasure = (lastMeasure + firstMeasure) / 2;
              overlayView.barCount = 0;
              overlayView.measurement = -1; 

              blendBitmaps(bmpScaled, lastCapture, false);
              overlayView.backBuffer = null;
              overlayView.invalidate();
              lastCapture = null;
              
            } else
            {
              firstMeasure = lastMeasure;
              lastCapture = bmpScaled;
              finishMeasure();
              imageSaved = false;
              
            }
          }
          
          // The final value is shown only when an image will be saved; -1 hides it.
          overlayView.measurement = imageSaved ? lastMeasure : -1;
          
          synchronized (OverlayView.lock) {
            
            if (imageSaved)
            {
              blendBitmaps(bmpScaled, null, true);
              
              Bitmap bitmap = bmpScaled;
              overlayView.phase++;

              if (bitmap == null || bitmap.getWidth() <= 0 ) {
    
                showMessage("photo_save_fail" + bitmap.toString());
                
              }
    
              try {
    
                // createTempFile appends a unique part to the timestamp prefix, so two saves in
                // the same second get different names.
                final String dateTimeLabel = "LD_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                
                String extPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                
                final String capturePath = extPath + "/LoveDetector/";
                final File dir = new File(capturePath);
                dir.mkdirs();                
                
                File file = File.createTempFile(dateTimeLabel, ".jpg", dir);
    
                lastFilePath = file.getAbsolutePath();
    
                // The stream is closed in finally even when compress throws; the catch below then
                // reports the failure.
                final OutputStream fileStream = new FileOutputStream(file);
                try {
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                  fileStream.flush();
                } finally {
                  fileStream.close();
                }
    
                // Registers the saved file with the media store by its path.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.DATA, lastFilePath);
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
              
              } catch (Exception e) {
                
                e.printStackTrace();
                showMessage(getStringByName("photo_save_fail"));
    
              } // file save
    
              overlayView.phase--;
              
              // A copy of the saved image becomes the overlay's frozen frame.
              overlayView.frame = Bitmap.createBitmap(bmpScaled);
              lastCapture = null;
              
              // increase demo counter
              final SharedPreferences prefs = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
              int demoCount = prefs.getInt("demo", 0);
              String username = prefs.getString("name", null);
              if (username != null && username.equals("DEMO"))
              {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("demo", ++demoCount);
                ed.commit();
              }              
              
            }
            
          }
          
                    
        } // process frame
        
      } else
      {
        showMessage("Capture error!");
      }        
     
      overlayView.phase--;
      
    } // data not null    
    
  } 
  
  public final boolean buildMenu(final Menu menu) 
  {
    
   // The menu is rebuilt on each call. It shows back or camera depending on whether a result is
   // shown, shows measure only for types 1 and 2 with no result, and always shows finish. The app
   // type is read again first.
   menu.clear();
   
   appType = getAppType();
   
   if (overlayView.measurement >= 0) {
      
      menu.add(0, MENU_CANCEL, 0, getStringByName("menu_back"));
      
    } else {
      
      menu.add(0, MENU_CAMERA, 0, getStringByName("menu_camera"));
      
    }
    
    if ((appType == 1 || appType == 2) && overlayView.measurement < 0) {
      
      menu.add(0, MENU_MEASURE, 0, getStringByName("menu_measure"));
      
    }
    
    menu.add(0, MENU_OK, 0, getStringByName("menu_finish"));        
    
    return true;
    
  } // build menu
  
  public final boolean onMenuItem(final MenuItem item) 
  {
    
    return handleMenuCommand(item.getItemId());
    
  } // on item selected

  /**
   * Item ids, also used as commands by the touch gestures and by AutoMeasureTask.
   */
  public static final int MENU_OK = 3, MENU_CANCEL = 2, MENU_CAMERA = 5;
  public static final int MENU_MEASURE = 4;  
  
  /**
   * Length of the timed measurement in milliseconds, read by PreviewFrameListener.
   */
  final static long MEASUREMENT_LENGTH = 5000;
  
  /**
   * Get application type from string resources. Pass it to the overlay view.
   * @return type code
   */
  final int getAppType() {
    
    // Maps app_type case-insensitively to 1, 2 or 4, and anything else to 0, then copies the
    // result into the overlay state.
    String value = getStringByName("app_type");
  
    if (value.equalsIgnoreCase("ACMV1")) {
      
      this.appType = 1;
      
    } else if (value.equalsIgnoreCase("ACMV2")) {
      
      this.appType = 2;
      
    } else if (value.equalsIgnoreCase("ACMVS")) {
      
      this.appType = 4;
      
    } else {
      
      this.appType = 0;
      
    }
    
    this.overlayView.state = this.appType;

    return this.appType;
    
  } // app type   
  
  /**
   * Fetch string from activity resource by name 
   * @param name resource name
   * @return resource string
   */
  protected final String getStringByName(final String name) { 
    
    final String packageName = activity.getPackageName();
    // getIdentifier returns 0 for an unknown name, and getString then throws
    // Resources.NotFoundException.
    final int resId = activity.getResources().getIdentifier(name, "string", packageName);
  
    return activity.getString(resId);
    
  }
  
  /**
   * Process menu command
   * @param code menu id
   * @return true if command processed
   */
  protected final boolean handleMenuCommand(final int code) {
    
    switch(code) {
      
      // Finish and cancel both stop the camera and close with result 0; cancel acts as back first
      // when a result is shown.
      case CameraDetectorActivity.MENU_OK: {
        
        stopCamera();          
        activity.setResult(0);
        activity.finish();
        return true;
        
      } 
      
      case CameraDetectorActivity.MENU_CANCEL: {
        
        if (overlayView != null && overlayView.measurement >= 0) {
          
          handleBackPress();
          return true;
          
        }
        
        stopCamera();          
        activity.setResult(0);
        activity.finish();
        return true;
        
      }       
      
      // Resets the engine and closes with result 2.
      case CameraDetectorActivity.MENU_CAMERA: {

        stopCamera();          
        activity.EngineReset();
        activity.setResult(2);
        activity.finish();

        return true;

      }
      
      case CameraDetectorActivity.MENU_MEASURE: {
       
        // The labelled block lets a missing overlay skip the capture with break measure.
        measure: {
          
          if (overlayView != null && overlayView.measurement >= 0) {
            
            handleBackPress();
            
          } else {
          
            // The preview is stopped first so that no frame callback changes lastFrame while the
            // engine result is read under frameLock.
            stopCamera();
            
            synchronized (CameraDetectorActivity.frameLock) {
              
              if (overlayView == null) {
                break measure;
              }
              
              measureStartTime = -1;
              
              // Reads the engine result, counts one more shot, feeds the latest preview frame to
              // the engine again and refreshes the overlay pixels.
              lastMeasure = activity.EngineMeasurement();
              
              overlayView.barCount++;
              
              if (lastFrame != null && frameLength > 0) {
                activity.EngineAddImage(lastFrame, frameLength, frameWidth, frameHeight);
              }
              loadPixels(frameWidth, frameHeight);
              
            }          
            
            // takePicture needs a running preview, so it is restarted. previewStopped stays set,
            // so frames are still ignored, and the JPEG arrives later in handlePicture.
            camera.startPreview();          
            camera.takePicture(null, null, pictureCallback);
            overlayView.useAltButton = false;  
            activity.invalidateOptionsMenu();
            
          }
          
        }
        
        activity.invalidateOptionsMenu();
        
        return true;
        
      }
      
    }
    
    // Unknown ids return false so the host can handle them.
    return false;
  
  } // handle menu
  
  /**
   * Stop preview and set result 0
   */
  public final void cancelCapture() {
  
    // Sets result 0 without finishing the activity.
    stopCamera();
    activity.setResult(0);
    
  }
  
  /**
   * Stop preview and release the camera
   */
  public final void releaseCamera() {
    
    stopCamera();

    if (camera != null) {
      
      // The callback and view are detached before release; the null field then makes
      // triggerAutoFocus and stopCamera skip the camera.
      camera.setPreviewCallback(null);
      cameraView.setCamera(null);
      camera.release();
      camera = null;
      
    }
    
    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
  }
  
  /**
   * Pause preview
   */
  public final void pausePreview() {
    
    stopCamera();
    
  }

  /**
   * Sends one auto-focus request at a time; focusBusy stays set until AutoFocusListener gets the
   * result.
   */
  private void triggerAutoFocus() 
  {
  
    if (!focusBusy && camera != null) 
    { 
      final AutoFocusListener autoFocusCallback = new AutoFocusListener(this); 
      camera.autoFocus(autoFocusCallback);
      focusBusy = true;
      
    } 
    
  }
  
  /**
   * Copies the engine's output row by row into the overlay's back buffer, which ensureBuffer sizes
   * to imageWidth x imageHeight. A null row leaves that buffer row as it was. drawArea is first
   * reset to the current preview rectangle.
   */
  protected final void loadPixels(final int imageWidth, final int imageHeight) {
    
    if (overlayView != null) { 
      
      this.overlayView.drawArea = new Rect(cameraView.previewRect);
    
      overlayView.ensureBuffer(imageWidth, imageHeight);

      for (int i = 0; i < imageHeight; i++) {

        pixels = activity.EngineGetVIData(imageWidth, imageHeight, i);

        if (pixels != null) {

          this.overlayView.backBuffer.setPixels(pixels, 0, imageWidth, 0, i, imageWidth, 1);

        }
      }
    }
    
  } // pixels fetched
  
  public final void setupWindow() {
    
    boolean needMenu = false;
    
    // The action bar overlay is used above API 10, unless an ICS or later device has a hardware
    // menu key; in that case the title bar is removed. requestWindowFeature must come before
    // setContentView below.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || 
          !ViewConfiguration.get(activity).hasPermanentMenuKey())
      needMenu = true;
    }
    
    if (needMenu)
    {
      
      activity.requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
      
      final ActionBar bar = activity.getActionBar();
      if (bar != null) {
        
        bar.hide();
        
      }
      
    } else
    {
      
      activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
      
    }

    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
    // Creates the overlay and preview views and links them back to this object; the preview
    // becomes the content and the overlay is layered on top.
    this.overlayView = new OverlayView(activity);
    this.overlayView.activity = this;
    this.frameCount = 0;
    
    this.cameraView = new CameraPreview(activity);
    this.cameraView.activity = this;

    // create listener if no previous request
    if (this.previewCallback == null) {
      
      this.previewCallback = new PreviewFrameListener(this);      
      
    }  
    
    // assign camera preview surface
    activity.setContentView(this.cameraView);  
    
    // assign overlay view if created
    if (this.overlayView != null) {

      activity.addContentView(this.overlayView, new ViewGroup.LayoutParams
              (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    } 
    
    Camera.getNumberOfCameras();
    
    // The app type is read here to set the engine's compatibility mode, and then mode 2 is set.
    activity.EngineSetModeCompat(getAppType());
    activity.EngineSetMode(2);
    
    // check demo count
    final SharedPreferences prefs = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
    final String username = prefs.getString("name", null);
    
    if (username != null && username.equals("DEMO"))
    {
      this.demoCount = prefs.getInt("demo", 0);
    }    
    
  } // setup window
  
} // class
