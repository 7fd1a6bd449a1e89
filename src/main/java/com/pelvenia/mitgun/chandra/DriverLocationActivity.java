/*
 * Lets a driver enter an account number, driver number and password, checks them against a fixed
 * login endpoint on a worker thread, and on success saves them and starts the location tracking
 * service again. Worker threads never touch views; they post Messages to handler, whose
 * handleMessage runs on the UI thread and switches on codes -1 (error), PROGRESS_MESSAGE (progress
 * text) and 2320 (success). A broadcast receiver, registered in onResume and unregistered in
 * onPause, shows status text sent by the service. On the first resume a background check compares
 * a server version number with the installed versionCode. When the server's is higher it can
 * download an update package, check its signature, and hand it to the installer, with each step
 * passed through updhandler.
 */
package com.pelvenia.mitgun.chandra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;
import com.pelvenia.mitgun.chandra.service.DriverLocationService;
import com.pelvenia.mitgun.chandra.utils.DriverLocationUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as its own click listener for the save button and as the Handler.Callback for handler, so
 * UI events and worker-thread results both end up in methods of this class on the UI thread.
 */
public class DriverLocationActivity extends Activity implements View.OnClickListener, Handler.Callback  {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private TextView prefsScreenStatusText = null;
	private EditText prefsScreenAccountNumberField = null;
	private EditText prefsScreenDriverNumberField = null;
	private EditText prefsScreenDriverPasswordField = null;
	private Button prefsScreenSavePreferencesButton = null;
	/**
	 * Created in onCreateDialog the first time showDialog(PROGRESS_DIALOG) runs; handleMessage
	 * uses it without a null check, so login messages must only follow showDialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Handler code for progress text updates, distinct from -1 (error) and 2320 (success) used in
	 * handleMessage.
	 */
	private final int PROGRESS_MESSAGE = 100;
	/**
	 * Last HTML status shown; Receiver appends broadcast extras to it, and fillText keeps it in
	 * step with the status view.
	 */
	public String statusDisplay = "<b>Waiting for GPS<b>" ;
	/**
	 * Built in onCreate with this as callback, so it binds to the UI thread's Looper and
	 * handleMessage runs there even when callToServer and parseResponse send from a worker thread.
	 */
	private Handler handler = null;
	
	/**
	 * One receiver instance, so onPause unregisters exactly the object onResume registered.
	 */
	Receiver receiver = new Receiver();
	private String LOG_TAG = "driverlocation";
	
	 /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		try {
			// Reflection forces the cached sHasPermanentMenuKey flag to false so the options menu
			// shows as an action bar overflow even on devices with a hardware menu key; if the
			// field is absent or inaccessible, the exception is swallowed and the default
			// behaviour stays.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField;
			menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		this.handler = new Handler(this);
	}


	public void onResume() {
		super.onResume();
		// Reset on every resume so Receiver treats the next broadcast as the first and checks
		// whether the service is actually running.
		firstStatus = true;
		// Views are looked up and refilled from saved preferences on each resume, which overwrites
		// anything typed before a pause.
		initscreen();
		//Check if Google Play Services are available on this device
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		// Any status other than SUCCESS shows the Play services error dialog; requestCode 10 is
		// handed to that dialog for any resolution it starts.
		if (status != ConnectionResult.SUCCESS) {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();

		}
		//Check is GPS is turned on for this device
		checkGPS();
		// Listens only for the service's status broadcast action; paired with unregisterReceiver
		// in onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction("driverLocationService.statusbroadcast");
		registerReceiver(receiver, filter);
		try
		{
			// check4updates starts true and is cleared by checkAppUpdates, so the version check
			// runs only on the first resume of this activity instance; any exception from starting
			// it is ignored.
			if(check4updates){
				checkAppUpdates();
			}
		}
	catch (Exception e) {
	}

	}

	private void initscreen() {
		DriverLocationPrefs prefs = DriverLocationPrefs.getPreferences(this );

		// Labels and fields all use this size in scaled pixels.
		int fontSize = 16; 
		prefsScreenStatusText = (TextView)findViewById(R.id.statusText);
		prefsScreenStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		// The URL inputs are hidden because savePrefs always uses a fixed server URL.
		findViewById(R.id.prefsScreenURLLabel).setVisibility(View.GONE);
		findViewById(R.id.prefsScreenURLField).setVisibility(View.GONE);

		TextView prefsScreenAccountNumberLabel = (TextView)findViewById(R.id.prefsScreenAccountNumberLabel);
		prefsScreenAccountNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		prefsScreenAccountNumberField = (EditText)findViewById(R.id.prefsScreenAccountNumberField);
		prefsScreenAccountNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		TextView prefsScreenDriverNumberLabel = (TextView)findViewById(R.id.prefsScreenDriverNumberLabel);
		prefsScreenDriverNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		prefsScreenDriverNumberField = (EditText)findViewById(R.id.prefsScreenDriverNumberField);
		prefsScreenDriverNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		TextView prefsScreenDriverPasswordLabel = (TextView)findViewById(R.id.prefsScreenDriverPasswordLabel);
		prefsScreenDriverPasswordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		prefsScreenDriverPasswordField = (EditText)findViewById(R.id.prefsScreenDriverPasswordField);
		prefsScreenDriverPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		prefsScreenSavePreferencesButton = (Button)findViewById(R.id.prefsScreenSavePreferencesButton);
		prefsScreenSavePreferencesButton.setOnClickListener(this);


		if(prefs != null){
			prefsScreenAccountNumberField.setText(prefs.getAccountNumber());
			prefsScreenDriverNumberField.setText(prefs.getDriverNumber());
			prefsScreenDriverPasswordField.setText(prefs.getDriverPassword());
	
		
		// Only when all three saved values are non-empty does focus move to the status text, away
		// from the edit fields.
		if(
				prefs.getAccountNumber().length() > 0
				&& prefs.getDriverNumber().length() > 0
				&& prefs.getDriverPassword().length() > 0
				){
			prefsScreenStatusText.setFocusable(true);
			prefsScreenStatusText.setFocusableInTouchMode(true);
			prefsScreenStatusText.requestFocus();

		}
			}
		// Initial status reflects whether the service is running now; later broadcasts replace or
		// extend this text.
		boolean running = DriverLocationUtility.isServiceRunning(this );
		if(running){
			fillText("Tracking Service Started");
		}else{
			fillText("Tracking Service Stopped");
		}
	}

	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this relies on the registration in onResume that precedes every onPause.
		unregisterReceiver(receiver);
		super.onPause();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preferencesmenu, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){


		// Called before the menu is shown, so Start and Stop follow the service state at that
		// moment, with exactly one of them enabled.
		MenuItem startItem = menu.findItem(R.id.preferencesScreenStartServiceMenu);
		MenuItem stopItem = menu.findItem(R.id.preferencesScreenStopServiceMenu);
		boolean running = DriverLocationUtility.isServiceRunning(this );
		if(running){
			startItem.setEnabled(false);
			stopItem.setEnabled(true);

		}else{
			startItem.setEnabled(true);
			stopItem.setEnabled(false);
		}



		return true;
	}
	@Override
	public void onClick(View view) {
		// Only the save button is handled; savePrefs detaches this listener while a login request
		// is in flight, so further taps do nothing until handleMessage re-attaches it on error.
		if (view.getId() == R.id.prefsScreenSavePreferencesButton){
			savePrefs();
			return; 
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// Same validation and login path as the save button.
		case R.id.preferencesScreenSaveMenu:
			savePrefs();
			break;
		case R.id.preferencesScreenGPSSettingsMenuItem:
			// Opens the system location settings; on return onResume runs again and repeats the
			// GPS check.
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent,0);
			break;
		case R.id.preferencesScreenStartServiceMenu:
			Intent startIntent = new Intent( this, DriverLocationService.class);
			startService(startIntent);
			break;
		case R.id.preferencesScreenStopServiceMenu:
			Intent stopIntent = new Intent( this, DriverLocationService.class);
			stopService(stopIntent);
			break;
		case R.id.preferencesScreenExitMenu:
			finish();
			return true;
		// Unknown items go to the framework; handled items other than home and exit break out and
		// return true.
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Keeps the text in statusDisplay and renders it as HTML, so tags such as <b> and <br> in
	 * service messages are formatted rather than shown literally.
	 */
	public void fillText(String statusView){
		TextView serviceStatusText = (TextView)findViewById( R.id.statusText );
		statusDisplay = statusView;
		serviceStatusText.setText(Html.fromHtml(statusDisplay));
		
	}


	/**
	 * Handles the service's status broadcasts. A status extra replaces the displayed text.
	 * Otherwise an extra extra is appended after two line breaks: current text "Tracking Service
	 * Started" plus extra "X" shows both lines with a blank line between. When both are present
	 * only status is used.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For the first broadcast after a resume the service state is checked first; if it is
			// not running, the broadcast content is ignored and the stopped text is shown.
			if(firstStatus){
				firstStatus = false;
				boolean running = DriverLocationUtility.isServiceRunning(act );
				if(!running){
					fillText("Tracking Service Stopped");
				}else{
					if(intent.getStringExtra("status")!= null ){
						fillText(intent.getStringExtra("status"));	
					} else if(intent.getStringExtra("extra") != null){
						fillText(statusDisplay +"<br><br>"+intent.getStringExtra("extra"));
					}
				}
			}else{
				if(intent.getStringExtra("status")!= null ){
					fillText(intent.getStringExtra("status"));	
				} else if(intent.getStringExtra("extra") != null){

					fillText(statusDisplay +"<br><br>"+intent.getStringExtra("extra"));
				}
			}
		}
	}

	/*
	 * Check if GPS is turned on for this device
	 * 
	 */
	private void checkGPS(){

		// Only the GPS provider is tested, so network-based location being on does not suppress
		// the prompt.
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean satelliteBased = service
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (satelliteBased == false) {
			// Captured as final so the anonymous listener can start the settings screen from this
			// activity.
			final Context activity = this;
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					activity.startActivity(intent);

				}
			};
			DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			DriverLocationUtility.confirm("GPS is disabled on this device. Would you like like to open the settings page for GPS?", "GPS disabled", this, yes, no);

		}

	}

	/**
	 * Validates URL, account, driver and password in that order, trimming before the emptiness
	 * check so whitespace-only input counts as empty; the first failing field gets an error and
	 * focus, and later fields are not checked.
	 */
	private void savePrefs(){

		String url  = "http://gps.example/service.ashx"; 
		String accountNumber = prefsScreenAccountNumberField.getText().toString();
		String driverNumber = prefsScreenDriverNumberField.getText().toString();
		String driverPassword = prefsScreenDriverPasswordField.getText().toString();

		if(url == null || url.trim().length() == 0){
			DriverLocationUtility.showError("Please enter the server url", this);

		}else if(accountNumber == null || accountNumber.trim().length() == 0){
			DriverLocationUtility.showError("Please enter the account number", this);
			prefsScreenAccountNumberField.requestFocus();

		}else if(driverNumber == null || driverNumber.trim().length() == 0){
			DriverLocationUtility.showError("Please enter the driver number", this);
			prefsScreenDriverNumberField.requestFocus();

		}else if(driverPassword == null || driverPassword.trim().length() == 0){
			DriverLocationUtility.showError("Please enter the driver password", this);
			prefsScreenDriverPasswordField.requestFocus();

		}else{

			// The raw field text is passed untrimmed here; callToServer trims each value when
			// building the request.
			DriverLocationPrefs prefs = new DriverLocationPrefs(url, accountNumber, driverNumber , driverPassword, 1, 16);
			// Detaching the listener blocks a second submit while the request runs; handleMessage
			// restores it on error, and on success the activity finishes.
			prefsScreenSavePreferencesButton.setOnClickListener(null); 
			savePrefsToServer(prefs);
			
		}

	}

	/**
	 * Managed dialogs call this only the first time an id is shown and reuse the returned dialog
	 * afterwards, so progressDialog keeps pointing at that one instance. It is non-cancelable, so
	 * the user cannot dismiss it while the worker still reports to it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		if (id == PROGRESS_DIALOG) {
			if (this.progressDialog != null) {
				this.progressDialog = null;
			}
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Verifying account number , driver number and password, please wait...");

		}
		return dialog;
	}

	/**
	 * Shows the spinner first, then runs the network call off the UI thread; callToServer and
	 * parseResponse report back only through handler messages.
	 */
	private void savePrefsToServer( final DriverLocationPrefs prefs){
		// launch progress dialog
		showDialog(PROGRESS_DIALOG);

		//update server
		Thread thread = new Thread(new Runnable() {
			public void run() {
				callToServer(prefs);
			}
		});
		thread.start();

	}
	/**
	 * Builds a GET login URL and reads the whole body into memory for parseResponse. For example,
	 * account " 12 34 " becomes accountnumber=12+34 after trimming and URLEncoder's space-to-plus
	 * encoding. SecurityException, MalformedURLException and IOException, including a non-200
	 * status or a timeout, each become a -1 message carrying an exception for handleMessage.
	 */
	private void callToServer( DriverLocationPrefs prefs){
		ByteArrayOutputStream out;
		byte[] buf;
		int count;
		HttpURLConnection conn = null;
		InputStream in = null;
		try{
			String url = prefs.getServerURL().trim(); 

			url += "?action=login";
			url += "&accountnumber=" + URLEncoder.encode( prefs.getAccountNumber().trim() , "UTF-8");
			url += "&drivernumber=" + URLEncoder.encode( prefs.getDriverNumber().trim() , "UTF-8");
			url += "&driverpassword=" + URLEncoder.encode( prefs.getDriverPassword().trim() , "UTF-8");

			// Logs the base URL only; the query string holding the credentials is not included.
			Log.d(LOG_TAG , "Opening URL: " + prefs.getServerURL().trim());

			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");        
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Connect and read each wait at most 20 seconds (20 * 1000 ms); a timeout is an
			// IOException subclass and goes through the -1 path.
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);

			// getResponseCode performs the request; anything but 200 becomes an IOException so it
			// follows the same error path as network failures.
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP Communication Error: " + rc);
			}

			// Changes the spinner text on the UI thread through PROGRESS_MESSAGE before the body
			// is read.
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE; 
			msg.obj = "Receiving data from server"; 
			this.handler.sendMessage(msg);

			out = new ByteArrayOutputStream();
			buf = new byte[1024];

			in = conn.getInputStream();
			// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}

			// Nulling in and conn after closing keeps the finally block from closing them a second
			// time.
			in.close();
			in = null;
			conn.disconnect();
			conn = null;
			buf = out.toByteArray();
			out.close();

			parseResponse( buf , prefs);

		}catch( SecurityException e){
			Message msg =  new Message();
			msg.what =  -1 ;
			msg.obj =  new IOException ("Application not allowed to access the internet");
			this.handler.sendMessage(msg);
			
		}catch( MalformedURLException e){
			Message msg =  new Message();
			msg.what =  -1 ;
			msg.obj =  e;
			this.handler.sendMessage(msg);
		}catch( IOException e){
			Message msg =  new Message();
			msg.what =  -1 ;
			msg.obj =  e;
			this.handler.sendMessage(msg);
		}finally{
			// Cleanup for the failure paths, where the stream and connection were not closed
			// inside the try block.
			try {
				if(in != null)
					in.close();
				if(conn!=null)
					conn.disconnect();
			} catch (IOException e) {
				//ignore
			}
		}
	}

	/**
	 * Parses the body as XML and walks the children of the first result element in document order.
	 * An error child aborts with its text as the message. A response child whose code attribute
	 * trims to 1 sends 2320 with prefs; any other code, or none, aborts with that code in the
	 * message. Parser setup failures, SAX parse failures and a missing result element become -1
	 * messages.
	 */
	private void parseResponse( byte[] xml , DriverLocationPrefs prefs){

		ByteArrayInputStream in = new ByteArrayInputStream(xml);

		try{

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(in);

			NodeList resultNodeList = doc.getElementsByTagName("result");

			if(resultNodeList == null || resultNodeList.getLength() == 0)
				throw new IOException("Result node is null");

			Node resultNode  = resultNodeList.item(0);

			NodeList kids = resultNode.getChildNodes();

			for (int i = 0, length = kids.getLength(); i < length; i++) {
				Node kid = kids.item(i);
				String nodeName = kid.getNodeName();
				// Children without a usable name are skipped; text and whitespace nodes are named
				// #text and match neither check below.
				if(nodeName == null || nodeName.trim().length() == 0)
					continue;
				// Names are compared after trimming and lower-casing, so ERROR or Error also
				// count.
				if(nodeName.trim().toLowerCase().equals("error")) {
					String error = kid.getTextContent();
					throw new IOException(error);
				}
				if(nodeName.trim().toLowerCase().equals("response")){
					// A missing code attribute yields null and is reported as "Response code is
					// null".
					Node code = kid.getAttributes().getNamedItem("code");
					String responseCode = code != null ? code.getNodeValue() : null;
					if(responseCode == null || !responseCode.trim().equals("1")){
						throw new IOException("Response code is " + responseCode );
					}
					Message msg = new Message();
					msg.what = 2320; 
					msg.obj = prefs; 
					this.handler.sendMessage(msg);
				}

			}

		}catch( ParserConfigurationException e){
			Message msg =  new Message();
			msg.what =  -1 ;
			msg.obj =  e;
			this.handler.sendMessage(msg);
		}catch( SAXException e){
			Message msg =  new Message();
			msg.what =  -1 ;
			msg.obj =  e;
			this.handler.sendMessage(msg);
		}catch( IOException e){
			Message msg =  new Message();
			msg.what =  -1 ;
			msg.obj =  e;
			this.handler.sendMessage(msg);
		}finally{
			try{
				if(in != null)
					in.close();
			}catch(IOException e){
				//Ignore
			}
		}
	}

	
	/**
	 * Runs on the UI thread for messages sent to handler. Code -1 shows the exception's message,
	 * or its toString when the message is blank (an IOException built without text shows its class
	 * name), cancels the spinner and re-enables the save button. PROGRESS_MESSAGE replaces the
	 * spinner text; 2320 saves, restarts the service and closes the screen.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		int code = msg.what;
		Object data = msg.obj;
		switch (code) {
		case -1:
			Throwable err =(Throwable) data;
			String errMessage =  err.getMessage();
			if(errMessage == null || errMessage.trim().length() == 0){
				errMessage = err.toString();
			}
			progressDialog.cancel();
			prefsScreenSavePreferencesButton.setOnClickListener(this);
			DriverLocationUtility.showError(errMessage , this );
			break;
		case PROGRESS_MESSAGE:
			progressDialog.setMessage(data.toString());
			break;
		case 2320:
			progressDialog.dismiss();
			// Preferences are stored only after the server accepted them, so a failed login leaves
			// the saved values unchanged.
			DriverLocationPrefs prefs =(DriverLocationPrefs) data;
			prefs.save(this);
			boolean running = DriverLocationUtility.isServiceRunning(this );
			// A running service is stopped before startService, so in every case the service gets
			// a fresh start after the new preferences are saved.
			if(running){
				Intent stopIntent = new Intent( this, DriverLocationService.class);
				stopService(stopIntent);
			}
			Intent startIntent = new Intent( this, DriverLocationService.class);
			startService(startIntent);

			Toast.makeText(this, "Preferences saved successfully", Toast.LENGTH_LONG).show();
			
			// The save listener is not re-attached on this path because the activity closes.
			finish();
			break;
			
			
		}
		return true;
	}

	
	/**
	 * Cleared by checkAppUpdates; as an instance field it is true again only in a new activity
	 * instance.
	 */
	public Boolean check4updates = true;
	public Context ctx = this;
	/**
	 * Set true in onResume and cleared by the first broadcast Receiver handles after that.
	 */
	private Boolean firstStatus = true;
	/**
	 * This activity, used inside Receiver and updhandler.
	 */
	private Activity act = this;

	private void checkAppUpdates(){

		// Cleared before the thread starts, so later resumes of this instance skip the check even
		// if this one fails.
		check4updates = false;
		final Context activity = this;	
		Thread thread = new Thread(new Runnable() {
			public void run() {
				checkAppUpdateServer(activity);
			}
		});
		thread.start();

	}
	/**
	 * Fetches version XML and reads the version and url attributes of the first result element.
	 * When the server version is greater than the installed versionCode (say 12 > 11), it posts
	 * UpdateAvailable to updhandler; equal or lower versions do nothing. Any exception, such as a
	 * missing result element or a non-numeric version, is swallowed, so the check fails silently.
	 */
	private void checkAppUpdateServer(Context ctx){
		try {
			XMLparser parser = new XMLparser();

			String  xml = parser.getXmlFromUrl("http://apps.example/driverlocation/android/getCurrentVersion.aspx");
			Document doc = parser.getDomElement(xml); // getting DOM element
			Element e = (Element) doc.getElementsByTagName("result").item(0);

			String verCode = e.getAttribute("version");
			
			// getAppVersionCode returns 0 when package info cannot be read, so any positive server
			// version then counts as newer.
			if(Integer.parseInt(verCode) > getAppVersionCode(  )){
				String updateURL= e.getAttribute("url");
				Message msg = updhandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("msgType", "UpdateAvailable");
				bundle.putString("url", updateURL);
			    msg.setData(bundle);
				updhandler.sendMessage(msg);

			}

		} catch (Exception e) {
		}

	}
	
	/**
	 * Created while the activity is constructed on the main thread with the no-argument
	 * constructor, so it uses the main Looper; the version and download threads post here to show
	 * dialogs and toasts and to start the installer. The msgType bundle string selects
	 * UpdateAvailable, InstallUpdate or ShowToast.
	 */
	Handler updhandler = new Handler() {
			
			   @Override  
		       public void handleMessage(Message msg) {   
		           
		    	   Bundle bundle = msg.getData();
		    	   String msgType = bundle.getString("msgType");
		    	   
		    	   if(msgType == "UpdateAvailable"){
		    		   final String url = bundle.getString("url");
		    		   
		    		   // Yes starts the download on a new thread; No just closes the dialog.
		    		   DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					downloadUpdate(url);
		    					
		    				}
		    			};
		    		   
		    		   DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.cancel();
		    				}
		    			};
		    		   
		    			// Uses this class's non-cancelable confirm, so the user must pick Yes or
		    			// No.
		    			confirm("A new version of DriverLocation is available. Would you like like to upgrade now?", "Upgrade", ctx, yes, no);
		    		   
		    	   }
		    	   
		    	  
		    	   if(msgType == "InstallUpdate"){
		    		   
		    		   // The tracking service is stopped before the installer screen is opened.
		    		   Intent stopIntent = new Intent( act, DriverLocationService.class);
						act.stopService(stopIntent);
		    		   
		    		   String fileName = bundle.getString("fileName"); 
		    		   Intent intent = new Intent(Intent.ACTION_VIEW); 
		    		   // The Android package MIME type makes ACTION_VIEW open the system package
		    		   // installer for the downloaded file.
		    		   intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive"); 
		    		   startActivity(intent); 
		    		   Log.i(LOG_TAG, "install apk started");
		    	   }
		    	   
		    	  if(msgType == "ShowToast"){
		    		  String toastMsg = bundle.getString("toastMsg");
		    		  Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();;
		    	  }
		    		   
		    		   
		          
		          }

		    	
	};	     

	/**
	 * Moves the download off the UI thread, since it is triggered from a dialog button.
	 */
	private void downloadUpdate(String apkurl){

		final Context activity = this;
		final String url = apkurl;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				downloadUpdateFromServer(activity , url);
			}
		});

		thread.start();

	}

	/**
	 * Streams the package into a download folder on external storage under a random UUID file
	 * name, so repeated downloads never overwrite each other. It then checks the file with
	 * isSignedLikeThisApp: a mismatch deletes it and shows an error toast, while a match posts
	 * InstallUpdate with the path. Encoding, URL and I/O failures are logged and shown as toasts
	 * through showUpdateError.
	 */
	private void downloadUpdateFromServer(Context ctx , String apkurl){
		InputStream input = null;
		OutputStream output = null;
		try {
			String dnldFileName =  "driverLocation" + UUID.randomUUID() + ".apk";
			URL fileUrl = new URL(apkurl);

			URLConnection conexion = fileUrl.openConnection();
			// Only a 20 second read timeout is set; connecting uses the connection's default
			// timeout.
			conexion.setReadTimeout(20 * 1000);
			conexion.connect();           

			Log.d(LOG_TAG, "opened connection to: " + apkurl);

			File sdCard = Environment.getExternalStorageDirectory();

			File  root = new File(sdCard.getAbsolutePath() + "/download"); 
			// Creates the folder and any missing parents; if that fails, opening the output file
			// below throws and the IOException path reports it.
			if(!root.exists()){
				root.mkdirs();
			}

			Log.d(LOG_TAG, "SDcard root opened"); 

			input = new BufferedInputStream(conexion.getInputStream());

			output = new FileOutputStream(root.toString() + "/" +dnldFileName); 

			byte data[] = new byte[1024];
			int count;

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				Log.d(LOG_TAG, "writing file: " + dnldFileName);
			}
			// Streams are closed here so the file is complete on disk before its signature is
			// read.
			output.flush();
			output.close();
			input.close();

			Log.i(LOG_TAG, "file downloaded");

			String apkPath = root.toString() + "/" +dnldFileName;
			// Only a package whose name and signatures match the installed app goes on to the
			// installer.
			if(!isSignedLikeThisApp(apkPath)){
				new File(apkPath).delete();
				Log.w(LOG_TAG, "downloaded package signature does not match installed app");
				showUpdateError("package signature does not match");
				return;
			}

			Message msg = updhandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("msgType", "InstallUpdate");
			bundle.putString("fileName", root.toString() + "/" +dnldFileName);
		    msg.setData(bundle);
			updhandler.sendMessage(msg);

		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, e.getMessage()!= null && e.getMessage().trim().length() > 0 ? e.getMessage(): e.toString(), e);
			showUpdateError(e);

		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, e.getMessage()!= null && e.getMessage().trim().length() > 0 ? e.getMessage(): e.toString(), e);
			showUpdateError(e);
			
		}catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage()!= null && e.getMessage().trim().length() > 0 ? e.getMessage(): e.toString(), e);
			showUpdateError(e);
		}finally{
			try {
				if(output != null)
					output.close();
				if(input != null)
					input.close();
			} catch (IOException e) {
				//ignore
			}
		}

	}

	/**
	 * Uses the message when present, otherwise toString, which for an exception without text is
	 * its class name.
	 */
	private void showUpdateError(Exception e) {
		showUpdateError(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	// Runs on the download thread, which has no Looper: the toast goes through updhandler.
	private void showUpdateError(String detail) {
		// Posting the toast request keeps Toast creation on the main Looper that updhandler uses.
		Message errMsg = updhandler.obtainMessage();
		Bundle errBundle = new Bundle();
		errBundle.putString("msgType", "ShowToast");
		errBundle.putString("toastMsg", "Update error: " + detail);
		errMsg.setData(errBundle);
		updhandler.sendMessage(errMsg);
	}

	/**
	 * Reads signatures from the downloaded archive and from the installed package, and requires
	 * the same package name and equal signature sets. HashSet comparison ignores order but needs
	 * the same members, so an extra or missing signer fails. Missing archive info, empty signature
	 * arrays or an unknown installed package all return false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0)
				return false;
			if (!getPackageName().equals(archive.packageName))
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Get current app version code
	 * @return current app version code
	 */
	private int getAppVersionCode(  ) {
		// Starts at 0, so a failed lookup returns 0.
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}
	
	/**
	 * Tries IMEI, then Wi-Fi MAC, then ANDROID_ID, moving on only when the previous source returns
	 * null; an empty string counts as a result and ends the chain.
	 */
	private String getDeviceID() {
		String retval = getDeviceIMEI();
		if (retval == null)
		    retval = getDeviceMAC(); 
		if (retval == null)
		    retval =  getDeviceANDROID_ID();
		return retval;
	}
	private String getDeviceIMEI() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	private String getDeviceMAC() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		return info.getMacAddress();
	}
	private String getDeviceANDROID_ID() {
		    return android.provider.Settings.Secure.getString(getContentResolver(),
		                android.provider.Settings.Secure.ANDROID_ID);
	}
	
    private String getTel() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.equals(null) ? "" : tm.getLine1Number();
	}
	
	
	/**
	 * Confirmation dialog with YES and NO
	 * @param msg - Message to display
	 * @param title - Title for the dialog
	 * @param ctx - activity context
	 * @param yesListener - OnClickListener for YES button
	 * @param noListener - OnClickListener for NO button
	 */
	private static void confirm(Object msg, Object title, Context ctx, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener){
		// Builds a non-cancelable dialog, so back presses and outside taps do not dismiss it; msg
		// and title go through toString, so any object with a meaningful toString can be passed.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder = builder.setTitle(title.toString()).setCancelable(false); 
		final AlertDialog alert = builder.setMessage(msg.toString()).setPositiveButton("Yes",yesListener).setNegativeButton("No", noListener).create(); 
		alert.show();
	}
}
