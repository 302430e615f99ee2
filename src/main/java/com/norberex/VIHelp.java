/*
 * Shows bundled help in a WebView, choosing the Japanese page when the locale starts with "jp" or
 * "ja" or ends with "JP", otherwise English.
 */
package com.norberex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class VIHelp extends Activity {

	private WebView webView;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lang = getResources().getConfiguration().locale.toString();
	    
        webView = new WebView(this);
        
		// For example, both "ja_JP" and "en_JP" select the Japanese page.
		if( lang.startsWith("jp") || lang.startsWith("ja") || lang.endsWith("JP") ) 
		{
			 webView.loadUrl("file:///android_asset/help_text_ja.html");
		} else {
			 webView.loadUrl("file:///android_asset/help_text_en.html");
		} 
		  
		setContentView( webView );
    }
}
