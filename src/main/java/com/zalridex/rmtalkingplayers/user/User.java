package com.zalridex.rmtalkingplayers.user;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import es.zalridex.modumapi.models.http.ModelConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device as a MoDUM user: its uv, its device id and its tags.
 */
public class User {

    public String uv;
    public String did;

    public User(Context context) {
        did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The user JSON that UserDAO sends: uv, id (dtype, did) and the device's tags. */
    public JSONObject jsonize() throws JSONException {
        JSONObject id = new JSONObject();
        id.put("dtype", ModelConstants.ANDROID_PHONE_TYPE);
        id.put("did", did);

        JSONObject tags = new JSONObject();
        tags.put("lang", Locale.getDefault().getLanguage());
        tags.put("os", Build.VERSION.RELEASE);

        JSONObject json = new JSONObject();
        json.put("uv", uv);
        json.put("id", id);
        json.put("tags", tags);
        return json;
    }
}
