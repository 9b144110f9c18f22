/*
 * Shows the splash screen while it prepares storage folders under the app's files directory and
 * registers or updates the user on a separate thread. With a fast connection, GetPlayersTask posts
 * to the server for the players list, caches its content array as players.json, starts icon
 * downloads and opens HomeActivity after a short delay. Without one, HomeActivity opens after a
 * longer delay with the cached file or the bundled asset. Either way the players JSON text goes in
 * the "players" extra, together with any extras the splash was started with.
 */
package com.zalridex.rmtalkingplayers.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.zalridex.rmtalkingplayers.R;
import com.zalridex.rmtalkingplayers.TalkingApplication;
import com.zalridex.rmtalkingplayers.user.User;
import com.zalridex.rmtalkingplayers.util.Connectivity;
import com.zalridex.rmtalkingplayers.util.DataStore;

import es.zalridex.modumapi.gcm.CIA_GCMController;
import es.zalridex.modumapi.models.dao.UserDAO;
import es.zalridex.modumapi.models.http.ModelConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/** Duration of wait **/
	private long splashDelay = 6000;         
	/**
	 * Wait after GetPlayersTask finishes. The 6000 ms delay above is used only when no fast
	 * connection is found.
	 */
	private long splashShortDelay = 2000;

	/**
	 * Lets the timer tasks reach this activity's launching Intent from the timer thread.
	 */
	SplashActivity inst;
	Context context;

	ProgressBar progressBar;

	CIA_GCMController gcmController;
	User user;

	Tracker t;
    // path to players JSON file to access in and out of  Splash Activity
	String filepath_json;
	/**
	 * Icons root. ImageDownloader writes into one subfolder per player here and refuses any target
	 * whose path resolves outside it.
	 */
	String filepath_icons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_splash);

		context = this;
		inst = this;

		progressBar = findViewById(R.id.progressBar);

		// Create the saving path for JSON File
		filepath_json= getFilesDir().getAbsolutePath() + "/files/json/players/";
		// writeJSONFile and loadJSONFromAsset append file names straight onto filepath_json, which
		// is why it ends with a slash.
		File json_dir = new File(filepath_json);
		if (!json_dir.isDirectory())
			json_dir.mkdirs();

		// Create the saving path for Icons
		filepath_icons= getFilesDir().getAbsolutePath() + "/files/icons/";
		File icons_dir = new File(filepath_icons);
		if (!icons_dir.isDirectory())
			icons_dir.mkdirs();

		// Configure ModumAPI with the app's UV
		ModelConstants.setUV(DataStore.UV);
		
		gcmController = new CIA_GCMController(this, DataStore.SENDER_ID);
		
		user = new User(getApplicationContext());

		// Register the user, or update an existing one, in the background
		Thread userThread = new Thread() {

			@Override
			public void run() {
				
				// A User without a uv takes the value just set through ModelConstants.setUV, so
				// the lookup below uses the app's UV.
				if(user.uv == null){
					user.uv = ModelConstants.UV;
				}

				try {
					JSONObject new_user_info = user.jsonize();

					// A null result is treated as "no such user" and a new one is created.
					// Otherwise the existing record gets the current registration id and the local
					// tags.
					JSONObject user_info = UserDAO.getUser(new_user_info);

					if (user_info == null){
						String res = UserDAO.createUser(user.jsonize(), getApplicationContext());
						if (res == null){
							Log.v("User Creation Exception","createUser return null");
						}
					}
					else{	
						UserDAO.modifyUser(user.did, CIA_GCMController.getRegistrationId(getApplicationContext()),null); 
						UserDAO.updateUserTags(user_info.getJSONObject("usr"),new_user_info.getJSONObject("tags"), false);

					}	

				}
				catch (Exception e){
					// Any failure, including a missing usr or tags key, is only logged. The splash
					// flow below never waits for this thread.
					Log.v("Exception",e.toString());
				}
			}
		};
		userThread.start();

		// Get the tracker from the global application class for Google Analytics
		t = ((TalkingApplication) getApplication()).getTracker(TalkingApplication.TrackerName.APP_TRACKER);

		// If connected fast, then get the players from getPlayersTask
		if (Connectivity.isConnectedFast(context)){
			new GetPlayersTask().execute(); // get players from service (also downloads icons for home activity buttons)
		}

		// Else, just wait and then open the Home Activity.
		else {
			/**Start procedure*/
			final Timer timer = new Timer();
			// Without a fast connection no request is made. After splashDelay (6000 ms), Home
			// opens with the cached or bundled players JSON.
			TimerTask task = new TimerTask()
			{
				@Override
				public void run() {

					Intent mainIntent = new Intent().setClass(SplashActivity.this, HomeActivity.class);
					// The file is read when the timer fires, on the timer's thread, not when the
					// task is created.
					mainIntent.putExtra("players", loadJSONFromAsset());

					// Whatever extras started the splash are passed on to Home unchanged.
					Bundle extra = inst.getIntent().getExtras();
					if(extra != null){
						mainIntent.putExtras(extra);
					}

					startActivity(mainIntent);
					// finish takes the splash off the back stack, and cancel ends the timer's
					// thread after this single run.
					finish();
					timer.cancel();
				}
			};

			timer.schedule(task, splashDelay);   /**To call the Timer Task*/
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Stores downloaded JSON from getPlayersService in the app's files directory
	// It overwrites if one is already there. Overwriting this JSON makes sure we will later have a JSON file to load the players from
	// if the user doesn't have a connection anymore
	public void writeJSONFile(String json){

		Log.v("Write JSON","Writing json file");

		File file = new File(filepath_json,"players.json");

		if(file.exists())
			file.delete();

		try {
			// An IOException is only printed, so the earlier cache, already deleted above, is not
			// restored.
			FileWriter f = new FileWriter(filepath_json+"players.json");
			f.write(json);
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Loads the last stored players JSON file, or the bundled one from the assets folder if none was stored yet
	public String loadJSONFromAsset() {
		// Stays null if reading either source throws.
		String json = null;

		File file = new File(filepath_json,"players.json");

		if(file.exists()){
			
			Log.v("Load JSON","JSON File exists");

			try {

				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder sb = new StringBuilder();


				String line;
				while((line = reader.readLine()) != null){
					// Lines are joined again with newlines, so the text gains a trailing newline,
					// which JSON parsing ignores.
					sb.append(line).append("\n");
				}

				reader.close();
				json = sb.toString();
			}catch (Exception e) { e.printStackTrace(); }
		}

		else{
			Log.v("Load JSON","JSON File doesn't exist");

			try {


				// Used when no download has been cached yet: the asset bundled with the app, read
				// into a buffer sized by available().
				InputStream is = getAssets().open("data/players.json");

				int size = is.available();

				byte[] buffer = new byte[size];

				is.read(buffer);

				is.close();

				// Decoded with the platform's default charset.
				json = new String(buffer);
			} catch (IOException ex) {
				ex.printStackTrace();
				json = null;
			}
		}

		return json;
	}

	/**
	 * Results pass from doInBackground to onPostExecute through the success and parsedString
	 * fields, not the return value. onPostExecute runs on the UI thread, picks network, cached or
	 * bundled data, starts icon downloads and schedules the move to Home.
	 */
	class GetPlayersTask extends AsyncTask<Void, Void,String []>{

		boolean success = true;
		JSONObject data;
		String parsedString, phone, code;
		HttpResponse response;
		HttpEntity entity;

		@Override
		protected void onPreExecute() {
			// An empty object, so the request body sent is {}.
			data = new JSONObject();
		}

		@Override
		protected String [] doInBackground(Void... arg0) {

			try{

				// Posts to the get_players endpoint for this app's UV, with connect and read
				// timeouts taken from DataStore.
				URL url = new URL(DataStore.URL+DataStore.PORT+"/lua/"+DataStore.UV+"/get_players");

				HttpPost httpPost = new HttpPost(url.toString());
				StringEntity sEntity = new StringEntity(data.toString());

				sEntity.setContentType("application/json;charset=UTF-8");
				sEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
				httpPost.setEntity(sEntity);

				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, DataStore.connect_timeout);
				HttpConnectionParams.setSoTimeout(params, DataStore.read_timeout);

				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				response = httpClient.execute(httpPost);

				InputStream is = response.getEntity().getContent();

				parsedString = convertInputStreamToString(is);

			} catch(Exception e) {
				e.printStackTrace();
				// Any failure, including a timeout, sets success false so onPostExecute falls back
				// to local data.
				success = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String [] result) {
			JSONArray json_res = null;

			if(!success){
				parsedString = loadJSONFromAsset();
			}
			else {

				try {
					JSONObject resJson = new JSONObject(parsedString);
					// Only the content array is kept. It is cached and becomes the players string,
					// in the same array form the loop below parses.
					json_res = resJson.getJSONArray("content");

					writeJSONFile(json_res.toString());
					parsedString = json_res.toString();
				}

				catch (Exception e){
					// A reply that is not JSON or has no content array falls back to the cached or
					// bundled file and leaves the cache as it was.
					parsedString = loadJSONFromAsset();
				}
			}

			try{

				// If the text does not parse, or a player lacks _id, adr_icon or adr_icon_dis, the
				// loop stops silently and Home still opens.
				json_res = new JSONArray(parsedString);
				
				// Let's download the icons for the home activity buttons

				for(int i = 0 ; i < json_res.length(); i++){

					JSONObject player = json_res.getJSONObject(i);

					String name = player.getString("_id");
					Log.v("Json Players", "Player name: " + name);

					String icon_url = player.getString("adr_icon");

					String icon_dis_url = player.getString("adr_icon_dis");

					// Each player gets two downloads, the normal and the disabled icon. For id abc
					// and a .png URL, the files are bt_home_abc.png and bt_home_abc_dis.png.
					if (Connectivity.isConnectedFast(context)){
						new ImageDownloader(icon_url, name,"bt_home_" + name).execute();
						new ImageDownloader(icon_dis_url, name,"bt_home_" + name + "_dis").execute();
					}

				}

			} catch(Exception e){
				
			}
	
			/**Start procedure*/
			final Timer timer = new Timer();
			// Home opens after splashShortDelay (2000 ms) without waiting for the icon downloads
			// started above.
			TimerTask task = new TimerTask(){

				@Override
				public void run() {

					Intent mainIntent = new Intent().setClass(SplashActivity.this, HomeActivity.class);
					// This is the array text, or null when both the cache and the asset failed to
					// load.
					mainIntent.putExtra("players", parsedString);

					Bundle extra = inst.getIntent().getExtras();
					if (extra != null) {
						mainIntent.putExtras(extra);
					}

					startActivity(mainIntent);
					finish();
					timer.cancel();
				}
			};

			timer.schedule(task, splashShortDelay);   /**To call the Timer Task*/
		}

		/**
		 * Reads the stream as UTF-8 line by line and closes it even if reading fails. A null
		 * stream gives "", which fails the JSON parse in onPostExecute and so triggers the
		 * fallback.
		 */
		public String convertInputStreamToString(InputStream ists) throws IOException {
			if (ists != null) {
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					BufferedReader r1 = new BufferedReader(new InputStreamReader(ists, "UTF-8"));
					while ((line = r1.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					ists.close();
				}
				return sb.toString();
			} else {
				return "";
			}
		}

	}

	/**
	 * Downloads one icon URL into filepath_icons/<playerName>/<fileName>.<extension> on a
	 * background thread.
	 */
	class ImageDownloader extends AsyncTask<Void,Void,String[]> {
		String surl,fileName,fileExtension, name, playerName;
		public ImageDownloader(String surl, String playerName, String fileName){
			this.surl = surl;
			// The extension comes from the URL, e.g. ".../a.png" gives "png". When none is found
			// it is empty, and the file name ends in a bare dot.
			this.fileExtension = MimeTypeMap.getFileExtensionFromUrl(surl);
			this.name = URLUtil.guessFileName(this.surl, null, this.fileExtension);

			this.fileName = fileName + "." + fileExtension;

			Log.v("ImageDownloader","File Name: " + this.fileName);
			this.playerName = playerName;
		}
		@Override
		protected String[] doInBackground(Void... arg0) {

			//  icons directory
			File storagePath = new File(filepath_icons + playerName + "/");

			File  pic = new File(storagePath,fileName);

			// The folder and the file are both compared by canonical path against the icons root.
			// A player id containing "../" that resolves outside it, or an empty id that resolves
			// to the root itself, is refused before anything is created.
			if (!isInsideIconsDir(storagePath) || !isInsideIconsDir(pic)) {
				Log.v("ImageDownloader","Invalid icon path: " + fileName);
				return null;
			}

			// Create directory if it doesn't exist.
			if (!storagePath.isDirectory())
				storagePath.mkdirs();

			// An existing file of the same name is overwritten, since FileOutputStream truncates
			// it.
			Log.v("ImageDownloader",fileName + " doesn't exist. Download and save");

			try{
				URL url = new URL(surl);
				try (InputStream input = url.openStream();
						OutputStream output = new FileOutputStream(pic)) {

					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// Copies in 1024-byte chunks until read returns -1. Try-with-resources closes
					// both streams before the catch below runs.
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
						output.write(buffer, 0, bytesRead);
					}
				}
			}
			catch(Exception e){
				// A partial icon is not left for Home to show.
				pic.delete();
			}

			return null;
		}

		private boolean isInsideIconsDir(File f) {
			try {
				// The separator is appended so that a sibling folder sharing the prefix, such as
				// iconsX, does not count as inside. A canonicalisation failure counts as outside.
				String base = new File(filepath_icons).getCanonicalPath() + File.separator;
				return f.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
	}

}
