package com.norberex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a
 * centered preview of the Camera to the surface. We need to center
 * the SurfaceView because not all devices have cameras that 
 * support preview sizes at the same aspect ratio as the device's
 * display.
 */
final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	  /**
	   * Owning activity; it must be assigned before setZoom or setCamera run, since both read its
	   * preferences and setCamera also clears its focusBusy flag.
	   */
	  CameraDetectorActivity activity;
	  private SurfaceView surfaceView;
	  private SurfaceHolder surfaceHolder;
	  private Size previewSize;  
	  private List<Size> supportedSizes;
	  private Camera camera;
	  
	  /**
	   * Stays null until the first onLayout, and setCamera does nothing with the camera until
	   * then.
	   */
	  public Rect previewRect = null;
	  boolean frontFacing = false;
	  
	  /** Target width */ private int targetWidth = 640;
	  /** Target height */ private int targetHeight = 480;		
	  
	  /**
	   * Registers this view as the surface callback, so camera work follows the surface lifecycle
	   * and does not start in the constructor.
	   */
	  CameraPreview(Context context) {
		  super(context);
      
		  surfaceView = new SurfaceView(context); // Construct the SurfaceView
	      addView(surfaceView); // Add the SurfaceView to the layout
	      surfaceHolder = surfaceView.getHolder(); // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
	      surfaceHolder.addCallback(this);
	  }
	  
	  /**
	   *	getter for current zoom value (between 0.0 and 1.0)
	   *	@return current zoom value
	   */
	  public final float getZoom() {
		  // Dividing by getMaxZoom gives 0.0 to 1.0; with max 30 and zoom 15 the result is 0.5.
		  Camera.Parameters parameters = camera.getParameters();
		  if(parameters == null) {
			  return -1;	
		  } else {
		  int max = parameters.getMaxZoom();
		  return (float)parameters.getZoom() / max;
		  }
	  }
	  
	  /**
	   *	setter for current zoom value (between 0.0 and 1.0)
	   * @param zoom the value to set
	   * @return current zoom value
	   */
	  public final float setZoom(float zoom) {
		  Camera.Parameters parameters = camera.getParameters();
		  // A negative value reads the current zoom without changing the camera or the stored
		  // setting.
		  if(zoom < 0)
			  return getZoom();
		  if(parameters == null) {
			  return -1;	
		  } else {
			  int max = parameters.getMaxZoom();
			  // The fraction is mapped onto the device zoom range; 0.5 with max 30 rounds to level
			  // 15.
			  int zoomLvl = Math.round(max*zoom);
			  
			  if(parameters.isSmoothZoomSupported())
			  {
				  // Smooth zoom moves the lens in steps, and the listener stops it once the camera
				  // reports it has stopped.
				  camera.startSmoothZoom(zoomLvl);
				  camera.setZoomChangeListener(new ZoomStopListener());
			  } else {
				  parameters.setZoom(zoomLvl);
			  }
			  camera.setParameters(parameters);
			  
			  // The level is stored under "zoom" in the "camera" preferences, and setCamera
			  // applies it again the next time it runs.
			  SharedPreferences settings = activity.activity.getSharedPreferences("camera", 0);
			  SharedPreferences.Editor editor = settings.edit();
			  editor.putInt("zoom", zoomLvl);
			  editor.commit();
			  
			  return getZoom();
		  }
	  }

	  /**
	   *	Setter for currently used camera object. Adjusts parameters according to camera limits and previews
	   *	@param camera current camera object
	   */
	  public final void setCamera(Camera camera) {
		  this.camera = camera;
		  if (this.camera != null && previewRect != null) {
			  // Camera is open and we have a valid previewRect 

			  /*** STEP 1: Retrieve camera's parameters ***/
			  Camera.Parameters parameters = this.camera.getParameters();
			  if(parameters != null) {
				  supportedSizes = parameters.getSupportedPreviewSizes();
				  List<Size> pictureSizes = parameters.getSupportedPictureSizes();
				  
				  /*** STEP 2: Calculate optimal preview size and collect debug information ***/
				  
				  // Local copies are used so that halving never changes the configured 640x480
				  // target.
				  int targetWidth = this.targetWidth;
				  int targetHeight = this.targetHeight;
				  
				  // halve target resolution until it fits within 1000x600
				  while(targetWidth > 1000 || targetHeight > 600) {
					  targetWidth /= 2;
					  targetHeight /= 2;
				  }
				  if(supportedSizes != null) {
					  Size optimalSize = null;
					  double minDist = Double.MAX_VALUE;
					  String text = "";
					  for (Size size : supportedSizes) { // retrieve the preview size closest to the target resolution
						  text += size.width + "x" + size.height + "\n"; // add debug information about available video formats
						  // Squared distance to the target; against 640x480 a 720x480 size scores
						  // 6400 and 640x360 scores 14400, so 720x480 wins.
						  double dist = Math.pow(size.height - targetHeight, 2) + Math.pow(size.width - targetWidth, 2);
						  // The strict comparison keeps the first size listed when two sizes are
						  // equally close.
						  if(dist < minDist) { // choosing size that fits our target resolution best
							  minDist = dist;
							  optimalSize = size;
						  }
					  }
					  
					  previewSize = optimalSize;
				  } else {previewSize = null;}		  

				  /*** STEP 3: Apply optimal preview and picture size to camera's parameters ***/
				  parameters.setPreviewSize(previewSize.width,previewSize.height);
				  // The picture size is the supported one closest to twice the preview size in each
				  // dimension, for example 1280x960 for a 640x480 preview.
				  Size pictureSize = null;
				  double minPictureDist = Double.MAX_VALUE;
				  for (Size size : pictureSizes) {
					  double dist = Math.pow(size.height - previewSize.height*2, 2) + Math.pow(size.width - previewSize.width*2, 2);
					  if(dist < minPictureDist) {
						  minPictureDist = dist;
						  pictureSize = size;
					  }
				  }
				  parameters.setPictureSize(pictureSize.width,pictureSize.height);

				  /*** STEP 4: Request a new layout so the surface gets placed "centered"
				    according to the chosen preview size. ***/
				  requestLayout();
				  
				  // Load stored zoom level
				  int zoom = activity.activity.getSharedPreferences("camera", 0).getInt("zoom", -1);
				  // Stored levels of zero or below, including the -1 default, leave the camera's
				  // current zoom unchanged.
				  if(zoom > 0) {
					  parameters.setZoom(zoom);
				  }				  
				  
				  /*** STEP 5: Apply changes to camera object ***/
				this.camera.setParameters(parameters);
			  }
	      
			/*** Retrieve info on which camera we use ***/
			Camera.CameraInfo ci = new Camera.CameraInfo();
			// The facing direction is read from the static cameraId, not from the Camera object
			// passed in.
			Camera.getCameraInfo(CameraDetectorActivity.cameraId, ci);
			frontFacing = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	      
			/*** Apply changes ***/
			requestLayout();
			// Clears the activity's focusBusy flag once the camera has been configured.
			activity.focusBusy = false;
	     }
	  }
  
	  @Override
	  protected final void dispatchDraw(Canvas canvas) {
		  super.dispatchDraw(canvas);
	  }

	  /**
	   * Called from layout when this view should assign a size and position to each of its children. 
	   * This method is responsible for actually updating our surface's position on the screen once we know it.
	   */
	  @Override
	  protected final void onLayout(boolean changed, int l, int t, int r, int b)
	  {
		  // The preview rectangle is rebuilt from the full bounds on every layout and then
		  // narrowed to the preview aspect ratio.
		  previewRect = new Rect(l,t,r,b);
		
		  if (camera != null) {
		   
			  // Calling setCamera here needs previewRect to be set first, which the line above
			  // does, so that previewSize is chosen before it is read below.
			  setCamera(camera); // set camera to continue
		   
			  // Cross-multiplying avoids floating point. With a 640x480 preview in a 1000x600
			  // area, 384000 < 480000, so the width is scaled to 800, and left becomes 100.
			  int previewWidth = Math.abs(previewSize.width);
		      int previewHeight = Math.abs(previewSize.height);
		      int width = Math.abs(previewRect.width());
		      int height = Math.abs(previewRect.height());
		      
		      // Fit the preview rectangle to the preview size's aspect ratio
		      if(previewWidth*height < width*previewHeight) {
		    	  // Image is "higher" than space we have
		    	  // --> rescale horizontally
		    	  int scaledWidth = previewWidth*height/previewHeight;
		    	  // The offset is relative to the view, not to l or t, because children are
		    	  // positioned in the parent's coordinates.
		    	  previewRect.left = (width - scaledWidth)/2;
		    	  previewRect.right = previewRect.left + scaledWidth;
		      } else {
		    	  // Image is "wider" than the space we offer
		    	  // --> rescale vertically
		    	  int scaledHeight = previewHeight*width/previewWidth;
		    	  previewRect.top = (height - scaledHeight)/2;
		    	  previewRect.bottom = previewRect.top + scaledHeight;
		      }	      
		      
		  }
		  final int childCount = getChildCount();
		  // Children are positioned on every layout, so a layout that setCamera requests with
		  // unchanged bounds still centres them.
		  for (int i = 0; i < childCount; i++) {
			  getChildAt(i).layout(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
		  }
	  }

	  /**
	   * Called when the surface has been changed by the camera system.
	   */
	  @Override
	  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	  {
		  // The preview is stopped before the parameters change; it is restarted only once a
		  // layout has produced previewRect.
		  camera.stopPreview();
		  if(previewRect != null)
		  {
			  setCamera(camera);
			  // Frames go to the activity's callback for processing.
			  camera.setPreviewCallback(activity.previewCallback); // Pass in the function that processes each frame			  
			  camera.startPreview(); // Start showing the preview
		  }
	  }

	  /**
	   * Called when the surface is created by the camera system.
	   */
	  @Override
	  public final void surfaceCreated(SurfaceHolder holder)
	  {

		  try {
			  if (camera != null) {
				  camera.setPreviewDisplay(holder);
			  }
		  } catch (IOException exception) {
			  Log.e("VICameraView", "IOException caused by setPreviewDisplay()", exception);
		  }

	  }

	  /**
	   * Called when surface is to be destroyed.
	   */
	  @Override
	  public final void surfaceDestroyed(SurfaceHolder holder) {

		  if (camera != null) {
			  // The frame callback is cleared before stopping, so no frames arrive for a surface
			  // that is being destroyed.
			  camera.setPreviewCallback(null); // We can no longer listen for preview frames
			  camera.stopPreview(); // Call stopPreview() to stop updating the preview surface.
		  }
	  }
}
