/*
 * Builds the home screen from the JSON players list in the launch intent. onCreate adds one button
 * per entry, labelled with its "_id" and topped with the icon file whose extension comes from
 * "adr_icon". Each button's click goes through clickOnPlayer to a market link for the product the
 * application maps that id to. The players field is shared by onCreate and clickOnPlayer, so a
 * click resolves positions only against the list parsed here. When the intent carries a "payload",
 * NotificationTask turns it into a NotificationEntity off the main thread and, if it has a body,
 * shows it in a dialog.
 */
package com.zalridex.rmtalkingplayers.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalridex.rmtalkingplayers.R;
import com.zalridex.rmtalkingplayers.TalkingApplication;
import com.zalridex.rmtalkingplayers.gcm.MyNotificationDialog;
import com.zalridex.rmtalkingplayers.gcm.MyWebViewClient;

import es.zalridex.modumapi.models.dao.NotificationDAO;
import es.zalridex.modumapi.models.entity.NotificationEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: a button per player of the list that SplashActivity hands on in the extra
 * "players", with the icon that SplashActivity saved. A notification's "payload" is shown in a
 * MyNotificationDialog.
 */
public class HomeActivity extends Activity {

	/**
	 * Starts as an empty array so that, if parsing the extra throws, the loop below adds zero
	 * buttons and clicks find no player.
	 */
	JSONArray players = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		LinearLayout playersLayout = findViewById(R.id.players_layout);
		// Icons sit in a further "files/icons/" folder under the files dir, one subfolder per
		// player id; e.g. id "bale" with an "adr_icon" ending in ".png" gives
		// .../files/icons/bale/bt_home_bale.png.
		String filepath_icons = getFilesDir().getAbsolutePath() + "/files/icons/";

		try {
			// If this throws, the catch keeps the empty array built at the field, so the screen
			// just shows no buttons.
			players = new JSONArray(getIntent().getStringExtra("players"));
		} catch (Exception e) {
			Log.v("HomeActivity", "No players list: " + e);
		}

		for (int i = 0; i < players.length(); i++) {
			JSONObject player = players.optJSONObject(i);
			String name = player.optString("_id");
			// Named as SplashActivity's ImageDownloader saves it
			String ext = MimeTypeMap.getFileExtensionFromUrl(player.optString("adr_icon"));
			// createFromPath returns null when the file is absent, and the button is then drawn
			// with no top icon rather than failing.
			Drawable icon = Drawable.createFromPath(filepath_icons + name + "/bt_home_" + name + "." + ext);

			Button button = new Button(this);
			button.setText(name);
			button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			// The loop index is copied into a final local so each anonymous listener keeps its own
			// position.
			final int position = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnPlayer(position);
				}
			});
			playersLayout.addView(button);
		}

		// Set by the notification tap that CIA_GCMIntentService builds; a plain launch has no
		// payload and shows no dialog.
		String payload = getIntent().getStringExtra("payload");
		if (payload != null) {
			new NotificationTask().execute(payload);
		}
	}

	/** Opens the product of the player at position. */
	public void clickOnPlayer(int position) {
		try {
			// An out-of-range position or an entry without "_id" throws a JSONException, which the
			// catch below turns into a log line and no activity start.
			String playerId = players.getJSONObject(position).getString("_id");
			String productId = ((TalkingApplication) getApplication()).getProductId(playerId);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productId)));
		} catch (Exception e) {
			Log.v("HomeActivity", "No player at " + position + ": " + e);
		}
	}

	// A broadcast link is fetched, so the entity is made away from the UI thread
	class NotificationTask extends AsyncTask<String, Void, NotificationEntity> {

		@Override
		protected NotificationEntity doInBackground(String... payload) {
			// Only the first argument is read, matching the single payload that onCreate passes to
			// execute.
			return NotificationDAO.getNotifEntity(payload[0]);
		}

		@Override
		protected void onPostExecute(NotificationEntity entity) {
			// No entity, or one without a body, shows nothing; the home screen stays as built.
			if (entity == null || entity.getNotificationBody() == null) {
				return;
			}
			new MyNotificationDialog(HomeActivity.this, R.style.NotificationDialog, getString(R.string.app_name),
					entity.getNotificationBody(), entity.getNotifContentType(), R.layout.dialog_notification,
					R.id.dialog_webview_rl, R.id.dialog_text_rl, R.id.dialog_progress_rl, R.id.dialog_webview,
					R.id.dialog_title_tv, R.id.dialog_body_tv, R.id.dialog_btn,
					new MyWebViewClient(getApplicationContext(), HomeActivity.this)).show();
		}
	}
}
