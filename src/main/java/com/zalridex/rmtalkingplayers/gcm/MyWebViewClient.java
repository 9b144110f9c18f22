/*
 * Intercepts URLs loaded in a notification dialog's web view and treats command words as actions.
 * goPromo selects a player on HomeActivity, goLink opens the URL in an external viewer, and goExit
 * closes the dialog. Returning true marks a URL as handled; false lets the WebView load it.
 */
package com.zalridex.rmtalkingplayers.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.zalridex.rmtalkingplayers.activity.HomeActivity;

import es.zalridex.modumapi.dialog.RichNotificationWC;

public class MyWebViewClient extends RichNotificationWC {

	private String mUrl = null;
	String playerPosition = null;

	private Context mContext = null;

	private HomeActivity activity = null;

	public MyWebViewClient(Context applicationContext, HomeActivity activity) {
		mContext = applicationContext;
		this.activity=activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = true;
		if (url.contains("goPromo")) {
			playerPosition = url.replace("goPromo:", "");
			ret = goPromo();
		}
		else if (url.contains("gopromo")) {
			playerPosition = url.replace("gopromo:", "");
			ret = goPromo();
		}
		else if (url.contains("goExit") || url.contains("goexit")) {
			ret = goExit();
		}
		else if (url.contains("goLink")) {
			mUrl = url.replace("goLink:", "");
			ret = goLink();
		}
		else if (url.contains("golink")) {
			mUrl = url.replace("golink:", "");
			ret = goLink();
		}
		else {
			ret = false;
		}
		return ret;
	}
	@Override
	protected boolean goPromo() {
		if (notifDialog != null) {
			notifDialog.dismiss();
		}
		// A position that is not an integer throws NumberFormatException here.
		activity.clickOnPlayer(Integer.parseInt(playerPosition));
		return true;
	}
	@Override
	protected boolean goLink() {
		// La Web será cerrada
		notifDialog.dismiss();
		// For "goLink:x" the prefix is removed and x is opened in a new task.
		if (mUrl != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(mUrl));
			mContext.startActivity(i);
		}
		return true;
	}
	@Override
	protected boolean goExit() {
		if (notifDialog != null) {
			notifDialog.dismiss();
		}
		// Returning false lets the WebView go on to load the URL after the dialog is dismissed.
		return false;
	}
	@Override
	protected boolean goApp() {
		if (notifDialog != null) {
			notifDialog.dismiss();
		}
		return false;
	}	
}
