/*
 * Launcher list activity that hands creation, resume, row clicks and results to an AuthManager. It
 * loads VIEngine so AuthManager can call EngineSetMode.
 */
package com.norberex;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class VIAppMain extends ListActivity {
	private AuthManager controller = null;

    // load the library using java core
    static {
        System.loadLibrary("VIEngine");
    }
    // init VIEngine
    public native void EngineSetMode(int m);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		controller.handleActivityResult( requestCode, resultCode );
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
		controller.rebuildMenuIfNeeded();
	}

    @Override
    protected void onCreate(Bundle icicle) {
		// The activity is attached before super.onCreate; init runs afterwards because it sets
		// window flags and list content.
		controller = new AuthManager();
		controller.activity = this;
        super.onCreate(icicle);
        controller.init();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// position is the row index, which selectMenuItem maps to an action.
    	controller.selectMenuItem(position);
    }

    
    @Override
    protected void onResume() {
		controller.setFullscreenLandscape( );
    	super.onResume();
    }
}
