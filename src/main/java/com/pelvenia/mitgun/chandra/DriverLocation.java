/*
 * An Android settings screen that lets a driver edit the server URL, account number, driver number
 * and password, checks them against the server, and only when the server accepts them stores them
 * and restarts DriverLocationService. A save from the button or the menu runs savePrefs, which
 * rejects blank fields and builds a DriverLocationPrefs. checkPreferenceValues then shows a
 * progress dialog and starts a worker thread that sends a login GET request and parses the XML
 * reply. The worker never touches views; it posts Messages to the handler created in init, and
 * handleMessage, on the main thread, updates the dialog, reports errors, or saves and restarts the
 * service.
 */
package com.pelvenia.mitgun.chandra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;
import com.pelvenia.mitgun.chandra.service.DriverLocationService;
import com.pelvenia.mitgun.chandra.utils.DriverLocationUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * The activity is its own click listener, menu handler and Handler.Callback, so messages posted by
 * the worker thread come back to handleMessage on the UI thread.
 */
public class DriverLocation extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, Handler.Callback {
	private EditText prefsScreenURLField = null;
	private EditText prefsScreenAccountNumberField = null;
	private EditText prefsScreenDriverNumberField = null;
	private EditText prefsScreenDriverPasswordField = null;
	private Button prefsScreenSavePreferencesButton = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Message.what value for status-text updates. The other codes exchanged with handleMessage are
	 * -1 for any failure and 2320 for credentials the server accepted.
	 */
	private final int PROGRESS_MESSAGE = 100;
	/**
	 * Created in init on the main thread, so it is bound to the main looper and handleMessage can
	 * safely change views even when messages are sent from the worker thread.
	 */
	private Handler handler = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    init();
	}
	
	/**
	 * Creates the handler, looks up the form views and sizes them all to 16sp, and fills the
	 * fields with the stored preferences. It then wires the save button and finally checks GPS, so
	 * the GPS prompt appears over an already filled form.
	 */
	private void init() {
		handler = new Handler(this);
		
		DriverLocationPrefs aPrefs = DriverLocationPrefs.getPreferences(this);
		int screenFontSize = 16;
		
		TextView prefsScreenURLLabel = (TextView) findViewById(R.id.prefsScreenURLLabel);
		prefsScreenURLLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenURLField = (EditText) findViewById(R.id.prefsScreenURLField);
		prefsScreenURLField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenAccountNumberField = (EditText) findViewById(R.id.prefsScreenAccountNumberField);
		prefsScreenAccountNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		TextView prefsScreenAccountNumberLabel = (TextView) findViewById(R.id.prefsScreenAccountNumberLabel);
		prefsScreenAccountNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		TextView prefsScreenDriverNumberLabel = (TextView) findViewById(R.id.prefsScreenDriverNumberLabel);
		prefsScreenDriverNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenDriverNumberField = (EditText) findViewById(R.id.prefsScreenDriverNumberField);
		prefsScreenDriverNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		TextView prefsScreenDriverPasswordLabel = (TextView) findViewById(R.id.prefsScreenDriverPasswordLabel);
		prefsScreenDriverPasswordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenDriverPasswordField = (EditText) findViewById(R.id.prefsScreenDriverPasswordField);
		prefsScreenDriverPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		
		prefsScreenURLField.setText(aPrefs.getServerURL());
		prefsScreenAccountNumberField.setText(aPrefs.getAccountNumber());
		prefsScreenDriverNumberField.setText(aPrefs.getDriverNumber());
		prefsScreenDriverPasswordField.setText(aPrefs.getDriverPassword());
		
		prefsScreenSavePreferencesButton = (Button) findViewById(R.id.prefsScreenSavePreferencesButton);
		prefsScreenSavePreferencesButton.setOnClickListener(this);
		
		checkGPS();
	}
	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		 MenuItem startService = menu.findItem(R.id.preferencesScreenStartServiceMenu);
		 MenuItem stopService = menu.findItem(R.id.preferencesScreenStopServiceMenu);
		 boolean serviceRunning = DriverLocationUtility.isServiceRunning(this);
		 if (serviceRunning) {
			 startService.setEnabled(false);
			 stopService.setEnabled(true);
		 } else {
			 startService.setEnabled(true);
			 stopService.setEnabled(false);
		 }
		 return true;
	 }
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.preferencesmenu, menu);
	    return true;
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.prefsScreenSavePreferencesButton:
			savePrefs();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int selectedItemId = item.getItemId();
	    switch (selectedItemId) { 
	        case R.id.preferencesScreenSaveMenu:
	            savePrefs();
	            break;
	        case R.id.preferencesScreenGPSSettingsMenuItem:
	        	// Opens the system location settings so the user can turn GPS on from the menu, as
	        	// well as from the prompt shown by checkGPS.
	        	Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        	startActivityForResult(intent,0);
	            break;
	        case R.id.preferencesScreenStartServiceMenu:
	        	Intent startIntent = new Intent(this, DriverLocationService.class);
        		startService(startIntent);
        		Toast.makeText(this, "Service started successfully", Toast.LENGTH_LONG).show();
	            break;
	        case R.id.preferencesScreenStopServiceMenu:
	        	Intent stopIntent = new Intent(this, DriverLocationService.class);
	        	stopService(stopIntent);
        		Toast.makeText(this, "Service stopped successfully", Toast.LENGTH_LONG).show();
	            break;
	        // Closes only this screen; a service started earlier keeps running until it is
	        // stopped, because the service is started with startService.
	        case R.id.preferencesScreenExitMenu:
        		finish();
	            break;
	    }
		return false;
	}
	
	/**
	 * Only the GPS provider is checked, not network location. When GPS is off, a confirm dialog
	 * offers the settings page; the negative button just cancels the dialog and the screen stays
	 * usable.
	 */
	private void checkGPS() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
		if(gpsEnabled == false) {
			// Captured because inside the anonymous listener, this refers to the listener and not
			// to the activity.
			final Activity activity = this;
			
			DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        	activity.startActivity(myIntent);
				}
			};
			
			DialogInterface.OnClickListener negativeBtnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			
			DriverLocationUtility.confirm("GPS is disabled on this device. Would you like like to open the settings page for GPS?", "GPS disabled", this, positiveBtnClickListener, negativeBtnClickListener);
			
		}
	}

	/**
	 * Fields are checked in the order URL, account, driver, password. The first one that is empty
	 * or only whitespace shows an error, gets focus, and ends the method, so each press reports at
	 * most one problem.
	 */
	private void savePrefs() {
		// get control inputs
		String serverURL = prefsScreenURLField.getText().toString();
		String accountNumber = prefsScreenAccountNumberField.getText().toString();
		String driverNumber = prefsScreenDriverNumberField.getText().toString();
		String driverPassword = prefsScreenDriverPasswordField.getText().toString();
		
		// do not want the URL to be null
		if ((serverURL == null) || (serverURL.trim().length() == 0)) {
			DriverLocationUtility.showError("Please enter the server url", this);
			prefsScreenURLField.requestFocus();
			return;
		}
		
		// do not want the account number to be null
		if ((accountNumber == null) || (accountNumber.trim().length() == 0)) {
			DriverLocationUtility.showError("Please enter the account number", this);
			prefsScreenAccountNumberField.requestFocus();
			return;
		}
		
		// do not want the driver number to be null
		if ((driverNumber == null) || (driverNumber.trim().length() == 0)) {
			DriverLocationUtility.showError("Please enter the driver number", this);
			prefsScreenDriverNumberField.requestFocus();
			return;
		}
		
		// do not want the password to be null
		if ((driverPassword == null) || (driverPassword.trim().length() == 0)) {
			DriverLocationUtility.showError("Please enter the driver password", this);
			prefsScreenDriverPasswordField.requestFocus();
			return;
		}
		
		// default
		int serviceTimerInterval = 1;
		int screenFontSize = 16;
		
		final DriverLocationPrefs aPrefs = new DriverLocationPrefs(serverURL, accountNumber, 
														driverNumber, driverPassword, 
														serviceTimerInterval, screenFontSize);
		// verify the values with the server; saving happens once the server accepts them
		checkPreferenceValues(aPrefs);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		int screenFontSize = 16;
		
		TextView prefsScreenURLLabel = (TextView) findViewById(R.id.prefsScreenURLLabel);
		prefsScreenURLLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenURLField = (EditText) findViewById(R.id.prefsScreenURLField);
		prefsScreenURLField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenAccountNumberField = (EditText) findViewById(R.id.prefsScreenAccountNumberField);
		prefsScreenAccountNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		TextView prefsScreenAccountNumberLabel = (TextView) findViewById(R.id.prefsScreenAccountNumberLabel);
		prefsScreenAccountNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		TextView prefsScreenDriverNumberLabel = (TextView) findViewById(R.id.prefsScreenDriverNumberLabel);
		prefsScreenDriverNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenDriverNumberField = (EditText) findViewById(R.id.prefsScreenDriverNumberField);
		prefsScreenDriverNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		TextView prefsScreenDriverPasswordLabel = (TextView) findViewById(R.id.prefsScreenDriverPasswordLabel);
		prefsScreenDriverPasswordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
		prefsScreenDriverPasswordField = (EditText) findViewById(R.id.prefsScreenDriverPasswordField);
		prefsScreenDriverPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenFontSize);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case PROGRESS_DIALOG:
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Verifying account number , driver number and password, please wait...");
			break;
		}
		return dialog;
	}
	
	/**
	 * Always returns false at once; the real outcome arrives later through the handler. The dialog
	 * is shown before the thread starts, because handleMessage uses progressDialog as soon as the
	 * first message arrives.
	 */
	private boolean checkPreferenceValues(final DriverLocationPrefs prefs) {
		showDialog(PROGRESS_DIALOG);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				threadLogic(prefs);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		return false;
	}
	
	/**
	 * Runs on the worker thread and reports back only through handler messages. On success it
	 * hands the body to parseResponse; every exception here is turned into a what -1 message.
	 */
	private void threadLogic(DriverLocationPrefs prefs) {
		HttpURLConnection conn = null;
		InputStream stream = null;
		try {
			// create the request URL
			String url = prefs.getServerURL().trim();
			url += "?action=login&";
			// Each value is trimmed to match the blank check in savePrefs and then form-encoded,
			// so an account number entered as " A 1 " is sent as accountnumber=A+1.
			url += "accountnumber=" + URLEncoder.encode(prefs.getAccountNumber().trim()) + "&";
			url += "drivernumber=" + URLEncoder.encode(prefs.getDriverNumber().trim()) + "&";
			url += "driverpassword=" + URLEncoder.encode(prefs.getDriverPassword().trim());
			// the password is masked in the log
			Log.d("DriverLocation.threadLogic", "Opening URL: " + url.replaceAll("driverpassword=[^&]*", "driverpassword=***"));
			
			// open the connection
			URL location = new URL(url);
			conn = (HttpURLConnection)location.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setConnectTimeout(5*60*1000); // five minutes
			conn.setReadTimeout(20*1000); // twenty seconds, as on the main screen

			// process response from the server
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP Communication Error: " + rc);
			}
			
			// Both status messages are queued before the body is read; each sets the dialog text
			// in turn.
			Message connectedMsg = new Message();
			connectedMsg.what = PROGRESS_MESSAGE;
			connectedMsg.obj = "Connected to server";
			handler.sendMessage(connectedMsg);
		
			Message receivingDataMsg = new Message();
			receivingDataMsg.what = PROGRESS_MESSAGE;
			receivingDataMsg.obj = "Receiving data from server";
			handler.sendMessage(receivingDataMsg);
			
			// The body is read in 1024-byte chunks until read returns -1, and the whole reply is
			// collected in memory before parsing.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			stream = conn.getInputStream();

			int bytesRead = 0;
			while ((bytesRead = stream.read(data)) != -1) {
				out.write(data, 0, bytesRead);
			}
			// close the connection before parsing
			stream.close(); 
			stream = null;
			conn.disconnect();
			conn = null;

			// parse the response and notify the handler
			byte[] response = out.toByteArray();
			out.close();
			parseResponse(response, prefs);
		} catch (java.lang.SecurityException se) {
			Message message = new Message();
			message.what = -1;
			message.obj = new IOException("Application not allowed to access the internet");
			handler.sendMessage(message);
		} catch (MalformedURLException murle) {
			Message message = new Message();
			message.what = -1;
			message.obj = murle;
			handler.sendMessage(message);
		} catch (IOException ioe) {
			Message message = new Message();
			message.what = -1;
			message.obj = ioe;
			handler.sendMessage(message);
		} finally {
			try {
				if (stream != null) stream.close();
				if (conn != null) conn.disconnect();
			} catch (IOException ioe) { /* ignore */ }
		}		
	}

	/**
	 * Parses the reply into a DOM, takes the first result element anywhere in the document, and
	 * scans its direct children in document order. An error child fails with its text. A response
	 * child must carry code="1" for success code 2320 to be posted with prefs. If result has
	 * neither child, no message is sent.
	 */
	private void parseResponse(byte[] xml, DriverLocationPrefs prefs) {
		ByteArrayInputStream stream = new ByteArrayInputStream(xml);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				// Not every parser knows this feature, so an unsupported feature is ignored and
				// parsing goes on.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(stream);
			NodeList nodeList = document.getElementsByTagName("result");
			if ((nodeList == null) || (nodeList.getLength() == 0)) {
				// For a reply with no result element, the user sees "Result node is null" through
				// the -1 path.
				throw new IOException("Result node is null");
			}
			
			Node result = nodeList.item(0);
			NodeList data = result.getChildNodes();
			int size = data.getLength();
			for (int i=0; i<size; i++) {
				Node node = data.item(i);
				String nodeName = node.getNodeName();
				// Skips children whose name is null or blank. Text and whitespace nodes have a
				// name, so they fall through both branches below without effect.
				if ((nodeName == null) || (nodeName.trim().length() == 0)) { continue; }
				// Lowercasing lets tags such as Error or RESPONSE match.
				nodeName = nodeName.trim().toLowerCase();
				if (nodeName.equals("error")) {
					String message = node.getTextContent();
					throw new IOException(message);
				} else if (nodeName.equals("response")) {
					// When the code attribute is missing, responseCode stays null and the failure
					// text becomes "Response code is null".
					Node code = node.getAttributes().getNamedItem("code");
					String responseCode = code != null ? code.getNodeValue() : null;
					// The check trims first, so code=" 1 " is accepted, while code="0" fails with
					// "Response code is 0".
					if ((responseCode == null) || !responseCode.trim().equals("1")) {
						throw new IOException("Response code is " + responseCode);
					}
					
					Message message = new Message();
					message.what = 2320;
					message.obj = prefs;
					handler.sendMessage(message);
				}
			}
		} catch (ParserConfigurationException pce) {
			Message message = new Message();
			message.what = -1;
			message.obj = pce;
			handler.sendMessage(message);
		} catch (SAXException se) {
			Message message = new Message();
			message.what = -1;
			message.obj = se;
			handler.sendMessage(message);
		} catch (IOException ioe) {
			Message message = new Message();
			message.what = -1;
			message.obj = ioe;
			handler.sendMessage(message);
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		Object data = msg.obj;
		
		switch (what) {
		case PROGRESS_MESSAGE:
			progressDialog.setMessage(data.toString());
			break;
			
		case -1:
			Throwable error = (Throwable) data;
			String message = error.getMessage();
			// Falls back to toString when the exception has no usable message, so the user still
			// sees at least the exception's class name.
			if ((message == null) || (message.trim().length() == 0)) { message = error.toString(); }
			// The dialog is cancelled before the error is shown, so the form is usable again and
			// the user can correct the values and retry.
			progressDialog.cancel();
			DriverLocationUtility.showError(message, this);
			break;
			
		case 2320:
			// Saving happens only here, after the server accepted the values, so rejected
			// credentials never replace the stored ones.
			progressDialog.dismiss();
			DriverLocationPrefs preference = (DriverLocationPrefs) data;
			preference.save(this);
			DriverLocationUtility.showSuccess("Preferences saved successfully", this);
			
			// A running service is stopped before being started again, so it is restarted rather
			// than left running; if it was not running it is simply started.
			if (DriverLocationUtility.isServiceRunning(this)) {
				Intent serviceIntent = new Intent(this, DriverLocationService.class);
				stopService(serviceIntent);
			}
			
			Intent serviceIntent = new Intent(this, DriverLocationService.class);
			startService(serviceIntent);
			
			Toast.makeText(this, "Driver Location service restarted", Toast.LENGTH_LONG).show();
			// Closes the screen once the service restart has been requested.
			finish();
			break;
		}
		return true;
	}
}
