/*
 * Worker body for AuthManager.fetchUrl. It reads the address from the shared static url, connects,
 * and reads the body in 8192-byte chunks decoded as UTF-8. It stores the joined text in the static
 * response. A malformed address or I/O error is stored in errmsg instead and leaves response null.
 */
package com.norberex;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class UrlFetchTask implements Runnable {

	@Override
	public final void run() {
    	String responseS = "";
		try {
			URL url1 = new URL(AuthManager.url);
			HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
			// The returned status is not used; reading the input stream raises IOException for
			// error statuses.
			AuthManager.fetchStatusCode(AuthManager.url, urlConnection);
			InputStream in = urlConnection.getInputStream();
			if( in != null ) {
				InputStream bis = new BufferedInputStream(in);
				byte[] buffer = new byte[8192];
				while((bis.read(buffer)) != -1) {
					String responseS2 = new String(buffer, "UTF-8"); 
					responseS += responseS2;
				}
				
				AuthManager.response = new String(responseS);
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			AuthManager.errmsg = e.getLocalizedMessage();
		} catch (IOException e) {  
			AuthManager.errmsg = e.getLocalizedMessage();
		}

	}

}
