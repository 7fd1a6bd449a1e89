/*
 * Checks that a server URL, account number, driver number and password are stored and that the
 * battery is above 10%. It then registers a GPS listener on the Handler's thread and sends each
 * reported fix to the server as an HTTP GET. queryLocationAndPost runs run() on a worker thread
 * and waits for it, but run() only posts the registration, so fixes keep arriving after it returns
 * until stopFetch removes the listener. Each fix is sent by httpPost on its own thread while the
 * listener's thread waits. parseResponse checks the XML reply and may change the update interval
 * and distance, then re-register. Outcomes go out as broadcasts through sendStatus.
 */
package com.pelvenia.mitgun.chandra.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class LocationDispatcher implements Runnable
{
	/**
	 * Used for the location service, the stored preferences and the status broadcasts.
	 */
	private Context 			caller		 	= null;
	private DriverLocationPrefs prefs  			= null;
	/**
	 * Bound to the Looper of the thread that constructs the dispatcher, so listener registration
	 * and every location callback happen on that thread.
	 */
	private Handler 			handler 		= null;
	
	/**
	 * Set only once the posted registration has run. Until then both are null, and stopFetch
	 * removes nothing.
	 */
	private LocationListener 	LocLis 			= null;
	private LocationManager		LocMan 			= null;
	/**
	 * Minimum time between updates in minutes and minimum distance in meters. The defaults give 3
	 * * 60 * 1000 = 180000 ms and 500 m, and a settings reply can replace both, for this instance
	 * only.
	 */
	private int 				gpsmins  		= 3;
	private int 				gpsmeters  		= 500;

	/**
	 * Must be called on a thread with a Looper, since new Handler() binds to the current thread's
	 * Looper.
	 */
	protected LocationDispatcher(Context caller)
	{
		super();
		this.caller = caller;
		prefs = DriverLocationPrefs.getPreferences(this.caller);
		handler = new Handler();
	}
	
	/**
	 * Blocks only until run() has posted the registration, not until any fix is sent. Because the
	 * method is synchronized, concurrent calls on one instance run one at a time. If interrupted,
	 * it logs and returns while the worker may still be running.
	 */
	protected synchronized void queryLocationAndPost()
	{
		Thread t = new Thread(this);
		t.start();
		try
		{
			t.join();
		}
		catch(InterruptedException ie)
		{
			Log.e("LocationDispatcher.queryLocationAndPost",	 (ie.getMessage() != null && ie.getMessage().trim().length() > 0) ? ie.getMessage() : ie.toString(), ie);
		}
	}
	
	public void run()
	{
		// All four values must be non-blank; if any is missing, nothing is registered and no
		// request is made.
		String url = prefs.getServerURL();
		String accountnumber = prefs.getAccountNumber();
		String drivernumber = prefs.getDriverNumber();
		String driverpassword = prefs.getDriverPassword();
		if (url == null || url.trim().length() == 0 ||
				accountnumber == null || accountnumber.trim().length() == 0 ||
						drivernumber == null || drivernumber.trim().length() == 0  ||
							driverpassword == null || driverpassword.trim().length() == 0)
		{
			return;
		}
		
		int batterylevel = BatteryInfoReceiver.getBatteryLevel();
		
		// At 10% or less nothing is queried; at 11% the fetch goes ahead.
		if (batterylevel <= 10)
		{
			Log.i("LocationDispatcher.run",	
					"Stopped querying for, and posting GPS location, since the battery level is at " + batterylevel + "%");			
			return;
		}
		
		fetchCurrentLocation();
	}
	
	/**
	 * Only removes the listener this instance registered, and only after that registration has
	 * run.
	 */
	protected synchronized void stopFetch()
	{
		if (LocLis != null && LocMan != null)
			LocMan.removeUpdates(LocLis);
	}
	
	private void newfetchCurrentLocation()
	{
		LocationManager locman = (LocationManager)caller.getSystemService(Context.LOCATION_SERVICE);
		String providername	= LocationManager.GPS_PROVIDER;
		
		LocationListener locationListener = new LocationListener()
		{
		    public void onLocationChanged(Location location)
		    {
				postGPSLocation(location);
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) {}

		    public void onProviderEnabled(String provider) {}

		    public void onProviderDisabled(String provider) {}
		};
		
		// TRANSFER TO THE FIELD
		this.LocLis = locationListener;
		this.LocMan = locman;
		
		locman.requestLocationUpdates(providername, gpsmins * 60 * 1000, gpsmeters, locationListener);	
	}
	
	private void fetchCurrentLocation()
	{
		// Posted rather than run here because this code executes on the worker thread from
		// queryLocationAndPost, which has no Looper to deliver listener callbacks.
		handler.post(new Runnable()
		{
			public void run()
			{
				LocationManager locman = (LocationManager)caller.getSystemService(Context.LOCATION_SERVICE);
				String providername = LocationManager.GPS_PROVIDER;
				if (providername == null || providername.trim().length() == 0)
				{
					Log.i("LocationDispatcher.fetchCurrentLocation.run",	
							"Stopped querying for, and posting GPS location, since the location manager did not return the best provider");
					return;
				}
				
				Log.i("LocationDispatcher.fetchCurrentLocation.run",	
					"Querying location using provider " + providername);
							
				// Only location changes are acted on; provider status and enable/disable events
				// are ignored.
				LocationListener locationListener = new LocationListener()
				{
				    public void onLocationChanged(Location location)
				    {
						postGPSLocation(location);
				    }

				    public void onStatusChanged(String provider, int status, Bundle extras) {}

				    public void onProviderEnabled(String provider) {}

				    public void onProviderDisabled(String provider) {}
				};
				
				// TRANSFER TO THE FIELD
				LocationDispatcher.this.LocLis = locationListener;
				LocationDispatcher.this.LocMan = locman;
				
				// With the defaults this requests updates at most every 180000 ms and after at
				// least 500 m of movement.
				locman.requestLocationUpdates(providername, gpsmins * 60 * 1000, gpsmeters, locationListener);
			}
		});
	}
	
	/**
	 * Runs the request on a separate thread and joins it, so the handler's thread stays blocked
	 * until the request, parsing and broadcasts have finished.
	 */
	private void postGPSLocation(final Location location)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				httpPost(location);
			}			
		};
	
		Thread t = new Thread(r);
		t.start();
		try
		{
			t.join();
		}
		catch(InterruptedException ie)
		{
			Log.e("LocationDispatcher.postGPSLocation",	 (ie.getMessage() != null && ie.getMessage().trim().length() > 0) ? ie.getMessage() : ie.toString(), ie);
		}
	}
	
	private void httpPost(Location location)
	{
		HttpURLConnection 	conn 			= null;
		InputStream 		in  			= null;
		try
		{
			// 361 marks a location without bearing
			float bearing = 361;
			if (location.hasBearing())
				bearing = location.getBearing();
			
			// The query string is appended to the stored URL, so that URL is expected to carry no
			// query of its own. Each value is URL-encoded as UTF-8; for example, a latitude of
			// 43.5 becomes latitude=43.5.
			String serverurl = prefs.getServerURL();
			serverurl += "?action=setlocation&";
			serverurl += "accountnumber=" +  URLEncoder.encode(prefs.getAccountNumber(), "UTF-8") + "&";
			serverurl += "drivernumber=" + URLEncoder.encode(prefs.getDriverNumber(), "UTF-8") + "&";
			serverurl += "latitude=" + URLEncoder.encode(location.getLatitude() + "", "UTF-8") + "&";
			serverurl += "longitude=" + URLEncoder.encode(location.getLongitude() + "", "UTF-8") + "&";
			serverurl += "speed=" + URLEncoder.encode(location.getSpeed() + "", "UTF-8") + "&";
			serverurl += "bearing=" + URLEncoder.encode(bearing + "", "UTF-8");
            URL url = new URL(serverurl);
            
            Log.i("LocationDispatcher.httpPost", "Opening URL " + serverurl);
            
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
            conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Language", "en-CA");            
            conn.setRequestProperty("Accept", "text/xml");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 5 * 60 * 1000 = 300000 ms, both for connection setup and for each read of the body.
            conn.setConnectTimeout(5*60*1000); // 5 minutes
            conn.setReadTimeout(5*60*1000);
            // get response
            int rc = conn.getResponseCode();
            if(rc != HttpURLConnection.HTTP_OK)
            	throw new IOException("HTTP Communication Error, LocationDispatcher.httpPost: " + rc);
     
    		ByteArrayOutputStream	output = new ByteArrayOutputStream();
    		int count = 0;
    		byte[] 	buffer = new byte[1024];
    		
    		in = conn.getInputStream();
    		// Reads in 1024-byte chunks until end of stream, holding the whole body in memory for
    		// parsing.
    		while ((count = in.read(buffer)) != -1) 
    			output.write(buffer, 0, count);
    		// Closed and nulled here so that finally does not release them again. If an exception
    		// occurs before this point, finally does the cleanup.
    		in.close();
    		in = null;
    		conn.disconnect();
    		conn = null;
    		
    		byte[] msgbytes = output.toByteArray();
    		output.close();
    		
    		// new String uses the platform default charset; the text is only logged, while parsing
    		// works on the raw bytes.
    		Log.i("LocationDispatcher.httpPost", "Got Server Response: " + new String(msgbytes));
    		parseResponse(msgbytes); 
    		Log.i("LocationDispatcher.httpPost", "Opening URL " + serverurl);
		}
		catch(UnsupportedEncodingException uee)
		{
			Log.e("LocationDispatcher.httpPost", (uee.getMessage() != null && uee.getMessage().trim().length() > 0) ? uee.getMessage() : uee.toString(), uee);
		}
		catch(MalformedURLException murle)
		{
			Log.e("LocationDispatcher.httpPost", (murle.getMessage() != null && murle.getMessage().trim().length() > 0) ? murle.getMessage() : murle.toString(), murle);
		}
		catch(IOException ioe)
		{
			// MalformedURLException is also an IOException but is caught above, so only this
			// branch reports to the screen.
			Log.e("LocationDispatcher.httpPost", (ioe.getMessage() != null && ioe.getMessage().trim().length() > 0) ? ioe.getMessage() : ioe.toString(), ioe);
			sendStatus("extra", ioe.getMessage() != null ? ioe.getMessage() : ioe.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (conn != null)
					conn.disconnect();
			}
			catch(IOException ioe1)
			{
				
			}
			in = null;
			conn = null;
		}
	}
	
	/**
	 * Tells the main screen's status receiver: "status" replaces its line, "extra" is appended.
	 */
	private void sendStatus(String name, String text)
	{
		Intent status = new Intent("driverLocationService.statusbroadcast");
		status.putExtra(name, text);
		caller.sendBroadcast(status);
	}
	
	private void parseResponse(byte[] bytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations and entity expansion where the parser supports it
			try
			{
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException unsupported)
			{
				
			}
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			Document dom = builder.parse(bais);
			
			// Only the first result element is examined. A reply without one is reported like any
			// other failure.
			NodeList resultlist = dom.getElementsByTagName("result");
			if (resultlist == null || resultlist.getLength() == 0)
				throw new IOException("Result node is null");

			Node resultnode = resultlist.item(0);
			
			// Child names are matched case-insensitively after trimming. Text and other nodes
			// match no branch and are skipped. An error child throws, so any later siblings are
			// not processed.
			NodeList children = resultnode.getChildNodes();
			int numchildren = children.getLength();
			for (int i = 0; i < numchildren; i++)
			{
				Node child = children.item(i);
				String childname = child.getNodeName();
				if (childname == null || childname.trim().length() == 0)
					continue;
				if (childname.trim().toLowerCase().equals("error"))
				{
					String error = child.getTextContent();
					throw new IOException(error);
				}
				else if (childname.trim().toLowerCase().equals("response"))
				{
					 Node code = child.getAttributes().getNamedItem("code");
					 String value = code != null ? code.getNodeValue() : null;
					 // Only a code of exactly 1 after trimming counts as success. For example,
					 // code="0" gives "Response code is 0", and a missing attribute gives
					 // "Response code is null".
					 if (value == null || !value.trim().equals("1"))
						 throw new IOException("Response code is " + value);
					 // The timestamp is epoch milliseconds.
					 String posted = "Location posted to server successfully at " + System.currentTimeMillis();
					 Log.i("LocationDispatcher.parseResponse", posted);
					 sendStatus("status", posted);
				}
				else if (childname.trim().toLowerCase().equals("settings"))
				{
					Node nodemins = child.getAttributes().getNamedItem("gpsmins");
					Node nodemeters = child.getAttributes().getNamedItem("gpsmeters");
					String sgpsmins  = nodemins != null ? nodemins.getNodeValue() : null;
					String sgpsmeters  = nodemeters != null ? nodemeters.getNodeValue() : null;
					
					// A settings element missing either attribute is ignored.
					if (sgpsmins == null || sgpsmeters == null)
						continue;
					
					Log.i("LocationDispatcher.parseResponse", "Received settings " + child.getTextContent());

					// Both attributes must be decimal integers for Integer.parseInt.
					int igpsmins = Integer.parseInt(sgpsmins);
					int igpsmeters = Integer.parseInt(sgpsmeters);
					
					// Re-registers only on a real change. For example, gpsmins=5 and gpsmeters=200
					// against 3/500 re-register at 300000 ms and 200 m, while 3/500 again does
					// nothing.
					if (igpsmins != gpsmins || igpsmeters != gpsmeters)
					{
						gpsmins = igpsmins;
						gpsmeters = igpsmeters;
						
						// Re-registered on the handler's thread: this HTTP worker thread has no Looper.
						handler.post(new Runnable()
						{
							public void run()
							{
								// Uses the listener and manager stored by fetchCurrentLocation and
								// reads gpsmins and gpsmeters when the runnable executes, not when
								// it is posted.
								LocMan.removeUpdates(LocLis);
								LocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsmins * 60 * 1000, gpsmeters, LocLis);
							}
						});
					}
				}
			}
		}
		catch(ParserConfigurationException pce)
		{
			Log.e("LocationDispatcher.parseResponse", (pce.getMessage() != null && pce.getMessage().trim().length() > 0) ? pce.getMessage() : pce.toString(), pce);
		}
		catch(SAXException se)
		{
			Log.e("LocationDispatcher.parseResponse", (se.getMessage() != null && se.getMessage().trim().length() > 0) ? se.getMessage() : se.toString(), se);
		}
		catch(IOException ioe)
		{
			Log.e("LocationDispatcher.parseResponse", (ioe.getMessage() != null && ioe.getMessage().trim().length() > 0) ? ioe.getMessage() : ioe.toString(), ioe);
			// Parse failures from a bad reply reach the screen as "extra"; parser configuration
			// and SAX errors are only logged.
			sendStatus("extra", ioe.getMessage() != null ? ioe.getMessage() : ioe.toString());
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch(IOException ioe)
				{
					
				}
			}
		}
	}
}
