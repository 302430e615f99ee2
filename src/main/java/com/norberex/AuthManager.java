/*
 * Runs the launcher's licensing flow. It decides from stored preferences whether activation is
 * still needed. If it is, it shows a list menu of demo, account activation, help and exit rows; if
 * not, it starts the engine activity. An activation attempt hashes the device ID with the chosen
 * name, queries a server over HTTP on a worker thread while the caller waits, checks the reply
 * locally against an MD5 digest, and saves name, hash, reply and app type in the "auth"
 * preferences. The static url, response and errmsg fields carry data to and from UrlFetchTask, so
 * only one fetch can be in flight at a time.
 */
package com.norberex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class AuthManager {
	/**
	 * Host activity. It must be set before init or any other call, because every resource,
	 * preference and UI call goes through it.
	 */
	public VIAppMain activity;

    /**
     * One-shot poll started by init; PollTask cancels it on its first run.
     */
    TimerTask poll_task = null;  
    private Timer timer = null;  
    /**
     * Created on the thread that builds this manager (VIAppMain.onCreate), so runnables posted to
     * it run on that thread.
     */
    final Handler handler = new Handler();
    
    private String language;
    private ListView lst;
    private ArrayAdapter<String> adapter;
    
    /**
     * Set once control passes to another activity or the launcher finishes; PollTask and PollCheck
     * do nothing while it is true.
     */
    boolean exiting = false;

    // http request
    static String url = null;
    /**
     * Shared with UrlFetchTask: url is the input, response and errmsg are outputs, and fetchUrl
     * resets all three before each request.
     */
    static String response = null;
    static String errmsg = null;
    
    // auth and activation
    private boolean needs_activation = true;
    
    /**
     * Milliseconds when a stored DEMO activation was first seen in this process; -1 until then,
     * and the 12-hour grace period counts from it.
     */
    private long demo_start_time = -1;
    
    /**
     * Row-to-action table rebuilt by buildMenu: 2 enter, 3 help, 4 finish, 999 demo, 1000
     * no-account row, and 1001 + i for accounts[i].
     */
    private int[] do_menuItems = null;
    
    /**
     * Google accounts, cached for validation and refreshed by buildMenu so that row order matches
     * index order.
     */
    private Account[] accounts = null;
    
    
    
/*********************************************************************************
 * 
 * 
 * 
 * AuthManager
 * 
 * 
 * 
 **********************************************************************************/

    
    // authentification and message
    private void showAlert(String msg){ 
		// A null message is shown as the text "null" rather than passed to the builder.
		if(msg == null) msg = "null";
		
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setMessage(msg).setNeutralButton("OK", null); 
        AlertDialog alert = builder.create(); 
        alert.show();
    }

	/**
	 * Activates one account, or the demo when acc is null. It builds the check URL from the
	 * upper-cased name, the app type and a device hash, and validates the server reply locally. On
	 * success it saves the credentials and either enters at once or shows the refreshed menu, then
	 * returns true. On failure it rebuilds the menu, shows the auth_fail alert and returns false.
	 */
	private boolean checkAccount( Account acc ) {
		String simple_app_type = getStringResource( "app_type" );
		SharedPreferences sharedPref = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
		String name;
		if(acc != null) {
			name = acc.name.toUpperCase();
		} else {
			int demo_count = sharedPref.getInt("demo", 0);
			name = new String("DEMO");
		}
		String url = new String("http://auth.example/auth/viandroid/check.php?name=VIAndroid&code=" + name + "&lt=" + simple_app_type);
		String hardware = sharedPref.getString("hash", null);
		if(hardware != null) hardware = hardware.toUpperCase();
		// A stored hash made on another device or for another name fails verifyHash and is
		// recomputed and saved.
		if( hardware != null && !verifyHash(hardware, name) ) {
			hardware = null;
		}
		if(hardware == null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			hardware = computeDeviceHash(name);
			editor.putString("hash", hardware );
			editor.commit();
		}
		
		url += "&hard=" + hardware;
		
		String auth = truncateAtNull(fetchUrl(url));
		// A second request with "&commit" appended; its reply is not used.
		truncateAtNull(fetchUrl(url + "&commit"));
		
		// mark the demo as used up
		if( name.equals("DEMO") && auth.equals("error19") )
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			// 1000 is far above the limit of 5 in isDemoAvailable, so the demo row no longer
			// appears.
			editor.putInt("demo", 1000);  
			editor.commit();
		}
		
		if( validateAuth(name, hardware, auth, simple_app_type) ) // try to make client side validation
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("lt", simple_app_type);
			editor.putString("name", name);
			editor.putString("auth", auth);
			editor.commit();
			// Re-evaluated from the values just saved, so the grace-period check applies as well
			// as validation.
			needs_activation = isActivationNeeded();
			// Only app types with a nonzero code go straight to the engine; handleMenuAction(2)
			// may still fall back to the menu.
			if(!needs_activation && getAppTypeCode() > 0) {
				handleMenuAction(2); 
			} else {
				buildMenu();
				
			}
			return true;
		}
		
		buildMenu();
		showAlert( getStringResource("auth_fail") );
    	return false;
	}

	/**
	 * Recomputes the hash for this device and code and compares it with the given hash
	 * upper-cased, so a hash matches only the device and name it was made from.
	 */
	private boolean verifyHash(String hardwareHash, String code) {
		String hardware = computeDeviceHash( code );
		return hardware.equals(hardwareHash.toUpperCase());
	}

	/**
	 * Rejects the reply if the stored type differs from the current app_type resource, or if any
	 * value is null. It also rejects a code shorter than 4, a reply shorter than 10 or starting
	 * with "error", and a hash not made on this device. Otherwise the reply must equal the MD5 hex
	 * of "code <type> hash NORVEX" plus "A1D3FF". The code must also be DEMO while demo runs
	 * remain, or equal an upper-cased Google account name whose hash matches.
	 */
	private boolean validateAuth( String code, String hardware, String auth, String simple_app_type ) {
		if(simple_app_type == null || !simple_app_type.equals( getStringResource("app_type") )) return false;
		
        if( hardware == null || code == null || auth == null || code.length() < 4 || auth.length() < 10 || auth.substring(0, 5).equals("error") ) return false;    		
    	if(!verifyHash(hardware, code)) return false;

		boolean correct = false;
		boolean match = false;
		String check_code = code + " <" + simple_app_type + "> " + hardware + " NORVEX";
		// The 16-byte digest gives 32 hex characters, so should_be has 38 and only a 38-character
		// reply is compared.
		String md5_orig = md5Hex(check_code);
    	String should_be = md5_orig + "A1D3FF";
    	int len = should_be.length();
    	if( len == auth.length() )
    	{
    		if(accounts == null) {
    			AccountManager am = AccountManager.get( activity );
    			accounts = am.getAccountsByType("com.google");
    		}
    		// match starts true when accounts were fetched, and any differing character clears it;
    		// all 38 characters are always compared.
    		if(accounts != null) match = true;
    		char c1,c2;
    		String debug = "";
    		for(int i = 0; i < len; i++ ) {
    			c1 = should_be.charAt(i);
    			c2 = auth.charAt(i);
    			debug += (int)c1 + "/" + (int)c2 + "; ";
    			if( c1 != c2) match = false;
    		}
    		
    		if(isDemoAvailable() && code.equals("DEMO") ) {
    			if( hardware.equals( computeDeviceHash(code) ) && code.equals(code) )
    			{
    				correct = true; 
    				Date now = new Date();
					// Seconds since the epoch narrowed to int, passed to the engine on each
					// success.
					int check_code_num = (int)(now.getTime()/1000);
					activity.EngineSetMode( check_code_num );
    			}
    			
    		} else {
	    		int alen = accounts.length; 
	        	for(int i = 0; i < alen && !correct; i++ )
	    	    {
	        		String accName = accounts[i].name.toUpperCase();
	        		if( hardware.equals( computeDeviceHash(accName) ) && code.equals(accName) )
	        		{
	        			correct = true;
	        			Date now = new Date();
	        			int check_code_num = (int)(now.getTime()/1000);
	    				activity.EngineSetMode( check_code_num );
	        		}
	    	    }
    		}
    		
    		// Both the digest comparison and the demo or account check must pass.
    		return match && correct;
    	}

    	return false;
	}
		
	/**
	 * Connects and returns the HTTP status code. Runtime errors from a bad or restricted address
	 * or an unparsable status line are rethrown as IOException, so the caller needs one catch; the
	 * code itself is not checked here.
	 */
	static int fetchStatusCode(String urlString, HttpURLConnection urlConnection) throws IOException {
		try {
		  urlConnection.connect();
		} catch (NullPointerException e) {
		  Log.w("VIAppMainProc", "Bad URI? " + urlString);
		  throw new IOException(e.toString());
		} catch (IllegalArgumentException e) {
		  Log.w("VIAppMainProc", "Bad URI? " + urlString);
		  throw new IOException(e.toString());
		} catch (SecurityException e) {
		  Log.w("VIAppMainProc", "Restricted URI? " + urlString);
		  throw new IOException(e.toString());
		} catch (IndexOutOfBoundsException e) {
		  Log.w("VIAppMainProc", "Bad URI? " + urlString);
		  throw new IOException(e.toString());
		}
		try {
		  return urlConnection.getResponseCode();
		} catch (NullPointerException e) {
		  Log.w("VIAppMainProc", "Bad URI? " + urlString);
		  throw new IOException(e.toString());
		} catch (NumberFormatException e) {
		  Log.w("VIAppMainProc", "Bad server status? " + urlString);
		  throw new IOException(e.toString());
		}
	  }
	
	/**
	 * Upper-case hex MD5 of the message's default-charset bytes, high nibble first, so byte 0x3A
	 * becomes "3A". Returns null if MD5 is unavailable.
	 */
	private static String md5Hex (String message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        byte[] hash = md.digest(message.getBytes());
        if(hash != null)
        {
	        StringBuffer hex = new StringBuffer (hash.length * 2);
	        for (int i = 0; i < hash.length; i++) {
	                hex.append("0123456789ABCDEF".charAt((hash[i] & 0xf0) >> 4))
	                        .append("0123456789ABCDEF".charAt(hash[i] & 0x0f));
	        }
	        return hex.toString();
        }
        else return "";	  
	}
	
	/**
	 * Runs the action for an id and returns false for an unknown one. Ids 1001 to 2000 select
	 * accounts[id - 1001], so 1003 activates the third account. The row id 1000 and indexes past
	 * the array fall through to default.
	 */
	private boolean handleMenuAction( int id ) {
			boolean res = true;
			switch(id) {
			case 2:
				if(!isWithinGracePeriod()) needs_activation = false;
				if( !needs_activation ) {
					launchEngineActivity( );
				} else {
					buildMenu();
				}
				break;
			case 3:
				// Set before leaving so a pending poll does not also launch the engine.
				exiting = true;
				
				Intent helpIntent = new Intent(activity, VIHelp.class);
				activity.startActivity(helpIntent);
				break;
			case 4:
				exiting = true;
				activity.setResult(1);
				activity.finish();
				break;
			case 999:
				checkAccount( null );
				break;
			default:
				if( id >= 1001 && id < 2001 ) {
					int i = id - 1001;
					if( accounts != null && i >= 0 && i < accounts.length ) {
						checkAccount( accounts[i] );
						break;
					}
				}
				res = false;
				break;
			}
			return res;
	}
	
	// utils
	private static String truncateAtNull(String str) {
		// Cuts at the first NUL character. The body is decoded from whole 8192-byte buffers, so
		// zero bytes can follow the text.
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\0') {
				str = str.substring(0, i);
				break;
			}
		}
		return str;
	}
	
	// auth utils
    private String computeDeviceHash(String code) {
		String androidID = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String md5ID0 = md5Hex(androidID + "_NORVEX");
		String md5ID = md5ID0 + "*" + code;

		String hash = null;
		String md5;
		try {
			md5 = md5Hex("SALT_PLACEHOLDER" + md5ID);
		} catch (Exception e) {
			return hash;
		}
		hash = md5.toUpperCase();

		return hash;
	}
    
	/**
	 * Runs UrlFetchTask on a new thread and sleeps in 10 ms steps until it ends, so the caller
	 * waits for the whole request. Any error is shown in an alert. Returns a copy of the body, or
	 * "" when none was stored.
	 */
	private String fetchUrl(String url0) {
		response = null;
		errmsg = null;
		url = url0;
		
		Thread thread = new Thread(new UrlFetchTask());
		thread.start();
		while(thread.isAlive()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				
			}
		}
		
		if(errmsg != null) { showAlert(errmsg);	}
		
		url = null;
		return response != null ? new String(response) : "";
	}

	/**
	 * Matches the app_type resource case-insensitively to 1 to 4. Any other value gives 0, which
	 * means directory-age mode in isActivationNeeded and no activation rows in buildMenu.
	 */
	private int getAppTypeCode() {
		String app_type = getStringResource("app_type");  
		if( app_type.equalsIgnoreCase("ACMVS") ) return 4; 
		if( app_type.equalsIgnoreCase("ACMV3") ) return 3;
		if( app_type.equalsIgnoreCase("ACMV1") ) return 1;
		if( app_type.equalsIgnoreCase("ACMV2") ) return 2; 
		return 0;
	}

	/**
	 * Looks up a string by name at run time; an unknown name gives id 0, and getString then throws
	 * Resources.NotFoundException.
	 */
	private String getStringResource( String strID ) {
		String pack_name = activity.getPackageName();
		int tid = activity.getResources().getIdentifier(strID, "string", pack_name);
		return activity.getString( tid );
	}

	private boolean isWithinGracePeriod( ) {
		// check demo
		long now = System.currentTimeMillis();
		// 43,200,000 ms is 12 hours. While demo_start_time is -1 the period never ends.
		if( demo_start_time > 0 && now - demo_start_time > 1000 * 60 * 60 * 12 ) return false;
		return true;
	}
	
	private boolean isDemoAvailable() {
		int demo_amt = 0;
		SharedPreferences sharedPref = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
		demo_amt = sharedPref.getInt("demo", 0);
		// Demo runs remain while the stored count is below 5; checkAccount writes 1000 to end
		// them.
		return (demo_amt < 5);
	}
	
	/**
	 * Fills menuItems and do_menuItems in step, so row k runs action do_menuItems[k]. An activated
	 * app gets only the enter row. Otherwise, for a nonzero app type, it adds a demo row if
	 * available, then one row per Google account or a single no-account row. Help and finish
	 * always come last. The arrays hold 3000 entries, and copyOf trims the labels to k.
	 */
	private void buildMenu() {
		String demo_run_txt = null;

		needs_activation = isActivationNeeded();
		
		String[] menuItems = new String[3000];
		do_menuItems = new int[3000];
		
		int k = 0;
		if( !needs_activation ) {
			do_menuItems[k] = 2;
			menuItems[k] = new String( getStringResource("menu_enter") );
			k ++;
		} else if(getAppTypeCode() > 0) {
			if( isDemoAvailable() ) {
				int demo_amt = 0;
				SharedPreferences sharedPref = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
				demo_amt = sharedPref.getInt("demo", 0);
				// Shows the next run number, so a stored count of 0 reads "1/5".
				demo_amt++;

				do_menuItems[k] = 999;
				demo_run_txt = new String( getStringResource("menu_demo_run") + " " + demo_amt + "/5" );
				menuItems[k] = new String( demo_run_txt );
				k++;
			}
			AccountManager manager = AccountManager.get( activity );
			accounts = manager.getAccountsByType("com.google");
			int alen = accounts.length;
			for(int i = 0; i < alen; i++)
		    {
				do_menuItems[k] = i + 1001;
				String str = String.valueOf( accounts[i].name ) + " " + getStringResource("menu_activate"); 
				menuItems[k] = new String(str);
				k++;
		    }
			if( alen <= 0 ) {
				// 1000 matches no case in handleMenuAction and lies outside 1001 to 2000, so
				// tapping this row does nothing.
				do_menuItems[k] = 1000;
				String str = String.valueOf( getStringResource("menu_activate") + " " + getStringResource("menu_no_accounts") ); 
				menuItems[k] = new String(str);
				k++;
			}
		}
		
		do_menuItems[k] = 3;
		menuItems[k] = new String( getStringResource("menu_help") );
		k++;
		
		do_menuItems[k] = 4;
		menuItems[k] = new String( getStringResource("menu_finish") );
		k++;

		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.copyOf(menuItems, k));
		activity.setListAdapter(adapter);
	    lst = activity.getListView();  
	    lst.setClickable(true); 
	    lst.setTextFilterEnabled(true);
	    activity.setContentView(lst);
		
	}    
    
/*********************************************************************************
 * 
 * 
 * 
 * VIAppMain access
 * 
 * 
 * 
 **********************************************************************************/

	
	
	public final void init( ) {	
		String lang_full = getStringResource("lang");
		
		// Decided once at start: an activated app skips the menu and is launched by the poll.
		needs_activation = isActivationNeeded(); 
		if(!needs_activation) CameraDetectorActivity.appState = CameraDetectorActivity.authCode;
		
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Takes the first two characters of the locale, e.g. "ja_JP" gives "ja". "jp" is changed
		// to "ja", and anything else becomes "en".
		language = new String(  activity.getResources().getConfiguration().locale.toString().substring(0, 2) );
		if(!(language.startsWith("jp") || language.startsWith("ja")) ) language = "en";
		if(language.startsWith("jp")) language = "ja";
		
		if( !needs_activation ) {
			timer = new Timer();
	        poll_task = new PollTask( this );
	        // Starts after 1 ms; PollTask cancels itself on that first run, so the 100 ms period
	        // never repeats it.
	        timer.schedule(poll_task, 1, 100);
		} else {
			buildMenu();
		}
	}

	public final void selectMenuItem( int id ) {
		// Positions past the array are ignored; unused entries hold 0, which handleMenuAction
		// rejects.
		if(do_menuItems != null && do_menuItems.length > id )
		{
			handleMenuAction( do_menuItems[ id ] );
		}
	}
	
	/**
	 * Request 1 is the engine started by launchEngineActivity. Result 1 or less finishes. Result 2
	 * advances cameraId modulo the camera count and relaunches, e.g. with 2 cameras, 1 becomes 0.
	 * Result 3 relaunches. Any other request or result rebuilds the menu.
	 */
	public final void handleActivityResult( int requestCode, int resultCode ) {
		if(requestCode == 1 && resultCode <= 1) {
			activity.finish();
		} 
		else if(requestCode == 1 && resultCode == 2) {
			int n_cameras = Camera.getNumberOfCameras();
			CameraDetectorActivity.cameraId = (CameraDetectorActivity.cameraId + 1) % n_cameras;
			handleMenuAction(2);
		}
		else if(requestCode == 1 && resultCode == 3) {
			handleMenuAction(2);
		}
		else {
			buildMenu();
		}
	}

	public final void setFullscreenLandscape( ) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	public final void rebuildMenuIfNeeded() {
		if(needs_activation) {
			buildMenu();
		}
	}

	/**
	 * Recomputes activation before each launch and starts VIApp with request code 1, which
	 * handleActivityResult expects.
	 */
	protected final void launchEngineActivity( ) {  
		exiting = true;
		needs_activation = isActivationNeeded();
		if( !needs_activation ) CameraDetectorActivity.appState = CameraDetectorActivity.authCode;
  		final Intent i = new Intent(activity, VIApp.class);
 		activity.startActivityForResult(i, 1);
	}
	
	/**
	 * For app type code 0, activation is needed when the private "Vibraimage_<type>" directory is
	 * missing or was last modified more than 183 days (15,811,200 s) ago; getDir creates it when
	 * absent. For other types, it reads the stored values, starts the demo clock the first time
	 * DEMO is seen, and requires activation when the grace period has ended or validateAuth fails.
	 */
	public final boolean isActivationNeeded() {
		if( getAppTypeCode() == 0 ) {
			String simple_app_type = "Vibraimage_" + getStringResource( "app_type" );		
			File my_dir = activity.getDir(simple_app_type, Context.MODE_PRIVATE);
			if( my_dir == null ) return true;
			if( !my_dir.isDirectory() ) return true;

			Date now = new Date();
			long delay_in_seconds = (now.getTime() - my_dir.lastModified()) / 1000;
			
			return delay_in_seconds > ( 60 * 60 * 24 * 183 );
		}
		
		// get code from settings
		SharedPreferences sharedPref = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
		String name = null;
		String simple_app_type = null;
		String hash = null;
		String auth = null;
		if(sharedPref != null) {
			hash = sharedPref.getString("hash", null);
			if(hash != null) hash = hash.toUpperCase();
			
			name = sharedPref.getString("name", null);
			simple_app_type = sharedPref.getString("lt", null);
			auth = sharedPref.getString("auth", null);
			if( name != null && name.equals("DEMO") && demo_start_time < 0 ) demo_start_time = System.currentTimeMillis(); 
		}
		
		// The grace period is checked first, so an expired demo skips validation.
		boolean ret = !isWithinGracePeriod();
		if(!ret) {
			ret = !validateAuth(name, hash, auth, simple_app_type);
		}
		return ret;
	}

}
