/*
 * Engine activity started by the launcher. It loads the VIEngine native library, declares its
 * native entry points, and forwards lifecycle, key, touch and options-menu events to a
 * CameraDetectorActivity controller created in onCreate.
 */
package com.norberex;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public class VIApp extends Activity{
	/**
	 * Created in onCreate; every callback below dereferences it.
	 */
	private CameraDetectorActivity controller = null;

    // load the library using java core
    static {

        // Runs once on class load, before any native method can be called; a missing library
        // throws UnsatisfiedLinkError.
        System.loadLibrary("VIEngine");
    }
    
    // init VIEngine
    public native int EngineTest();
    public native void EngineReset();
    
    public native int EngineAddImage(byte[] img, int imgSize, int imgWidth, int imgHeight);
    public native float EngineMeasurement();
    public native float EngineMeasurementCurrent();
    public native float EngineGetFPS();
    public native void EngineMeasurementRestsart();
    
    public native void EngineSetModeCompat(int compat);
    public native void EngineSetMode(int m);
    public native int EngineGetMode();
    public native void EngineSetModeAF(int m);
    public native int EngineGetModeAF();
    
    public native void EngineSetResultPnt(int num, int x, int y, int size);
    public native int EngineGetResultPnt(int num, int what);
    
    public native byte EngineGetVI(int num, int index);
    public native int[] EngineGetVIData(int width, int height, int row);

    /** Called when the back key is pressed. */
    @Override
	public void onBackPressed() {
    	// Capture is cancelled before the default handling finishes the activity.
    	controller.cancelCapture();
		super.onBackPressed();
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

		controller = new CameraDetectorActivity();
		// The controller gets its activity before setupWindow uses it.
		controller.activity = this;
		controller.setupWindow();

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return controller.buildMenu(menu);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( controller.onKeyPress( keyCode ) ) return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(controller.onMenuItem(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause( ) {
        super.onPause();
		// The camera is released on pause and restarted in onResume, so it is held only while the
		// activity is in the foreground.
		controller.releaseCamera();
    }
    
    @Override
    protected void onResume( ) {
        super.onResume();
		controller.startCamera( );
    }

	@Override
	protected void onStop( ) {
		// The preview is paused before the framework stops the activity.
		controller.pausePreview( );
		super.onStop();
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return controller.onTouch(event);
	}

}
