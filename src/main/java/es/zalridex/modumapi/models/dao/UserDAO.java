/*
 * Wraps the user endpoints of the remote API as static methods. Most of them build a JSON body
 * carrying ModelConstants.UV, post it to a "/usr..." path through Request, and reduce the reply to
 * a boolean, a uid string or the raw JSONObject. A reply counts as success when its "res" field is
 * "ok"; any other reply gives false or null. The existing user is located by uid, by device id, or
 * by user and password, and updateUserTags chooses among these from a stored user record. No state
 * is kept between calls, and the file upload alone speaks HTTP directly instead of using Request.
 */
package es.zalridex.modumapi.models.dao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import es.zalridex.modumapi.models.crypt.Base64Coder;
import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.http.Request;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserDAO {
	
	/** Login using local data */
	public static JSONObject getUser(String username, String pass) {
		// The "?i=1" query is all that separates this lookup from getUserNoUvInfo, which posts to
		// the bare "/usr" path; both go through postRequestUsrCrypt rather than postRequestCrypt.
		String url = "/usr?i=1";
		JSONObject ret = null;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("user", username);
			data.put("passwd", pass);
			Object resp = Request.postRequestUsrCrypt(url, data);
			// Any exception, whether from building the body or from this cast when the reply is
			// not a JSONObject, is caught below and leaves ret null; a null reply also casts to
			// null.
			ret = (JSONObject)resp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/** Login using the given user info */
	public static JSONObject getUser(JSONObject user_info) {
		String url = "/usr?i=1";
		// With no try block, a reply that is not a JSONObject raises ClassCastException in the
		// caller. The caller's object is sent as the whole body with nothing added, so any uv or
		// credential fields must already be in it.
		Object resp = Request.postRequestUsrCrypt(url, user_info);
		return (JSONObject)resp;
	}
	
	public static JSONObject getUserNoUvInfo(JSONObject user_info) {
		// Same as getUser(JSONObject) except for the path, which has no "?i=1" query.
		String url = "/usr";
		Object resp = Request.postRequestUsrCrypt(url, user_info);
		return (JSONObject)resp;
	}
	
	/** Create new local device */
	public static String createUser(JSONObject data) {
		String url = "/usr/create";
		String ret = null;
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject create_user_resp = (JSONObject) resp;
	    	// optString returns "" for a missing "res", so the equals check never sees null. If
	    	// "res" is "ok" but "uid" is absent, the method returns an empty string, not null.
	    	if (create_user_resp != null && create_user_resp.optString("res").equals("ok")) {
	    		ret = create_user_resp.optString("uid");
	    	}
    	}
		return ret;
	}
	
	/** Create new local device (with connection tag) */
	public static String createUser(JSONObject data, Context context) {
		String url = "/usr/create";
		String ret = null;
		String connTag = null;
		// Only the active network's type picks the tag: Wi-Fi gives "wifi" and mobile gives "3g".
		// Any other type, no active network or no ConnectivityManager leaves connTag null.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {  // we are connected with wifi
	            connTag = "wifi";
	        }
	        else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {  // we are connected with 3G, 4G, LTE...
	            connTag = "3g";
	        }
        }
        
        // Add connection tag to user data
        JSONObject newTags = data.optJSONObject("tags");
        if (connTag != null && newTags != null) {
        	try {
    			newTags.put("cc", connTag);
    			data.remove("tags");
    			data.put("tags", newTags);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        // Create user with data and new connection tag (if any)
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject create_user_resp = (JSONObject) resp;
	    	if (create_user_resp != null && create_user_resp.optString("res").equals("ok")) {
	    		ret = create_user_resp.optString("uid");
	    	}
    	}
		return ret;
	}
	
	
	/** Delete local device **/
	public static boolean deleteUser(JSONObject data) {
		boolean ret = false;
		String url = "/usr/delete";
		// Only a reply whose "res" is "ok" counts; a null reply, a missing "res" or any other
		// value gives false.
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject del_user_resp = (JSONObject) resp;
	    	if (del_user_resp != null && del_user_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/** Locate user using user/passwd and add/set new tags */
	public static boolean addUserTags(String username, String pass, JSONObject tags) {
		// The tag methods come in three locator forms per path: user and passwd at top level, a
		// did nested in an "id" object, or a uid at top level. Exceptions from building the body
		// or casting the reply are printed and leave false.
		String url = "/usr/add-tags";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("user", username);
			data.put("passwd", pass);
			data.put("tags", tags);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject add_tags_resp = (JSONObject) resp;
		    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** Locate user using device id and add/set new tags */
	public static boolean addUserTagsByDID(String did, JSONObject tags) {
		String url = "/usr/add-tags";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			JSONObject id = new JSONObject();
			// The device id goes inside an "id" object, giving
			// {"uv":..,"id":{"did":did},"tags":tags}, whereas the uid form puts "uid" directly in
			// the body.
			id.put("did", did);
			data.put("id", id);
			data.put("tags", tags);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject add_tags_resp = (JSONObject) resp;
		    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/** Locate user using user id and add/set new tags */
	public static boolean addUserTagsByUID(String uid, JSONObject tags) {
		String url = "/usr/add-tags";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			// The uid sits at the top level of the body, with no "id" wrapper.
			data.put("uid", uid);
			data.put("tags", tags);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject add_tags_resp = (JSONObject) resp;
		    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	
	
	/** Locate user using user/passwd and delete a tag **/
	public static boolean delUserTag(String username, String pass, String tag) {
		// Removes one tag by name, so the body carries a single "tag" string instead of a "tags"
		// object.
		String url = "/usr/unset-tag";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("user", username);
			data.put("passwd", pass);
			data.put("tag", tag);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject del_tags_resp = (JSONObject) resp;
		    	if (del_tags_resp != null && del_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** Locate user using device id and delete a tag **/
	public static boolean delUserTagByDID(String did, String tag) {
		String url = "/usr/unset-tag";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			JSONObject id = new JSONObject();
			id.put("did", did);
			data.put("id", id);
			data.put("tag", tag);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject del_tags_resp = (JSONObject) resp;
		    	if (del_tags_resp != null && del_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** Locate user using user id and delete a tag **/
	public static boolean delUserTagByUID(String uid, String tag) {
		String url = "/usr/unset-tag";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("uid", uid);
			data.put("tag", tag);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject del_tags_resp = (JSONObject) resp;
		    	if (del_tags_resp != null && del_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/** Locate user using user/passwd and set new tags */
	public static boolean setUserTags(String username, String pass, JSONObject tags) {
		// Same body as addUserTags but posted to "/usr/set-tags"; updateUserTags sends here after
		// doing its own merge of old tags.
		String url = "/usr/set-tags";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("user", username);
			data.put("passwd", pass);
			data.put("tags", tags);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject add_tags_resp = (JSONObject) resp;
		    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** Locate user using device id and set new tags */
	public static boolean setUserTagsByDID(String did, JSONObject tags) {
		String url = "/usr/set-tags";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			JSONObject id = new JSONObject();
			id.put("did", did);
			data.put("id", id);
			data.put("tags", tags);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject add_tags_resp = (JSONObject) resp;
		    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/** Locate user using user id and set new tags */
	public static boolean setUserTagsByUID(String uid, JSONObject tags) {
		String url = "/usr/set-tags";
		boolean ret = false;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("uid", uid);
			data.put("tags", tags);
			Object resp = Request.postRequestCrypt(url, data);
			if (resp != null) {
				JSONObject add_tags_resp = (JSONObject) resp;
		    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
		    		ret = true;
		    	}
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	
	
	
	
	/** Update user info tags **/
	// (change or add tags, keeping existing ones unless overwrite is set), by
	// using uid, did or user/pass according to object data
	public static boolean updateUserTags(JSONObject user_info, JSONObject newTags, boolean overwrite) {
		boolean ret = false;
		if (user_info != null) {
			try {
				// getJSONArray throws when user_info has no "tags" array, which the catch below
				// turns into false. Each entry is read as an object with "k" and "v".
				JSONArray oldTags = user_info.getJSONArray("tags");
				// Without overwrite, old tags are copied into newTags only for keys it lacks, so
				// new values win and the caller's newTags is changed. Example: old
				// [{"k":"lang","v":"es"},{"k":"cc","v":"3g"}] and new {"lang":"en"} give
				// {"lang":"en","cc":"3g"}. With overwrite true, only {"lang":"en"} is sent.
				if (!overwrite) {
					String key = "";
					for (int i=0; i<oldTags.length(); i++) {
						key = oldTags.getJSONObject(i).getString("k");
						if (newTags.opt(key) == null) {
							newTags.put(key, oldTags.getJSONObject(i).get("v"));
						}
					}
				}
				// Management type by user info
				JSONObject _id = user_info.optJSONObject("_id");  // by uid
				if (_id != null) {
					ret = setUserTagsByUID(_id.optString("$oid"), newTags);
				}
				else {
					JSONObject id = user_info.optJSONObject("id");
					String did;
					if (id != null && ((did = id.optString("did")) != null) &&	did.length() > 0) {
						// Returns directly instead of through ret; the outcome is the same
						// boolean.
						return setUserTagsByDID(did, newTags);	 // by did
					}
					else { // by user/pass
						String user = user_info.optString("user");
						String pass = user_info.optString("passwd");
						if (user.length() > 0 && pass.length() > 0) {
							ret = setUserTags(user, pass, newTags);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	
	
	/** Add a new local device to an user locating by did **/
	public static boolean addUserDeviceByDID(String oldDID, String newDID, String gcm_reg_id) {
		boolean ret = false;
		String url = "/usr/add-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject newID = new JSONObject();
			newID.put("dtype", "adr");
			newID.put("did", newDID);
			// The "extra" object holding "gcm-reg-id" is added only for a non-null, non-empty
			// registration id, so an empty string sends the new id without "extra".
			if (gcm_reg_id != null && gcm_reg_id.length() > 0) {
				JSONObject id_extra = new JSONObject();
				id_extra.put("gcm-reg-id", gcm_reg_id);
				newID.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			// The existing user is found by a top-level "did", because "id" already holds the new
			// device's descriptor {"dtype":"adr","did":newDID,...}.
			data.put("did", oldDID);
			data.put("id", newID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failure while building is only printed; the request is still posted with whatever
		// fields were put before it.
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/**
	 * Same as the String overload, but id_extra is attached as given when non-null. A literal null
	 * as the third argument does not compile, because it matches both overloads equally.
	 */
	public static boolean addUserDeviceByDID(String oldDID, String newDID, JSONObject id_extra) {
		boolean ret = false;
		String url = "/usr/add-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject newID = new JSONObject();
			newID.put("dtype", "adr");
			newID.put("did", newDID);
			if (id_extra != null) {
				newID.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("did", oldDID);
			data.put("id", newID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/** Add a new local device to an user locating by uid **/
	public static boolean addUserDeviceByUID(String uid, String newDID, String gcm_reg_id) {
		boolean ret = false;
		String url = "/usr/add-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject newID = new JSONObject();
			newID.put("dtype", "adr");
			newID.put("did", newDID);
			if (gcm_reg_id != null && gcm_reg_id.length() > 0) {
				JSONObject id_extra = new JSONObject();
				id_extra.put("gcm-reg-id", gcm_reg_id);
				newID.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("uid", uid);
			data.put("id", newID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/**
	 * JSONObject form of addUserDeviceByUID; id_extra is sent unchanged when non-null, and a
	 * literal null third argument is ambiguous between the overloads.
	 */
	public static boolean addUserDeviceByUID(String uid, String newDID, JSONObject id_extra) {
		boolean ret = false;
		String url = "/usr/add-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject newID = new JSONObject();
			newID.put("dtype", "adr");
			newID.put("did", newDID);
			if (id_extra != null) {
				newID.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("uid", uid);
			data.put("id", newID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	
	/** Add a new local device to an user locating by user/passwd **/
	public static boolean addUserDevice(String user, String pass, String newDID, String gcm_reg_id) {
		boolean ret = false;
		String url = "/usr/add-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject newID = new JSONObject();
			newID.put("dtype", "adr");
			newID.put("did", newDID);
			if (gcm_reg_id != null && gcm_reg_id.length() > 0) {
				JSONObject id_extra = new JSONObject();
				id_extra.put("gcm-reg-id", gcm_reg_id);
				newID.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("user", user);
			data.put("passwd", pass);
			data.put("id", newID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/**
	 * Credential-located form that takes a ready id_extra object instead of a registration id
	 * string.
	 */
	public static boolean addUserDevice(String user, String pass, String newDID, JSONObject id_extra) {
		boolean ret = false;
		String url = "/usr/add-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject newID = new JSONObject();
			newID.put("dtype", "adr");
			newID.put("did", newDID);
			if (id_extra != null) {
				newID.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("user", user);
			data.put("passwd", pass);
			data.put("id", newID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	
	/** Delete a secondary device or local user using the device ID **/
	public static boolean delUserDeviceByDID(String oldDID, String didToDel) {
		boolean ret = false;
		// Uses the same body shape as add-device: "id" names the device to drop as
		// {"dtype":"adr","did":didToDel}, the owner is found by a top-level "did", and no "extra"
		// is sent.
		String url = "/usr/remove-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("dtype", "adr");
			id.put("did", didToDel);
			data.put("uv", ModelConstants.UV);
			data.put("did", oldDID);
			data.put("id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/** Delete a secondary device or local user using the user ID **/
	public static boolean delUserDeviceByUID(String uid, String didToDel) {
		boolean ret = false;
		// The owner is located by a top-level "uid"; the device to drop is described as in
		// delUserDeviceByDID.
		String url = "/usr/remove-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("dtype", "adr");
			id.put("did", didToDel);
			data.put("uv", ModelConstants.UV);
			data.put("uid", uid);
			data.put("id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/** Delete a secondary device or local user using user/passwd **/
	public static boolean delUserDevice(String user, String pass, String didToDel) {
		boolean ret = false;
		// The owner is located by top-level "user" and "passwd"; the device to drop is described
		// as in delUserDeviceByDID.
		String url = "/usr/remove-device";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("dtype", "adr");
			id.put("did", didToDel);
			data.put("uv", ModelConstants.UV);
			data.put("user", user);
			data.put("passwd", pass);
			data.put("id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/* Modify registration ID for GCM notifications */
	public static boolean modifyUser(String did, String gcm_reg_id, JSONObject extra) {
		boolean ret = false;
		String url = "/usr/modify";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("did", did);
			// The device is its own locator: its did goes in "id", an optional "gcm-reg-id" is
			// placed in "id.extra", and a non-null extra is added at the top level for user-wide
			// data.
			if (gcm_reg_id != null && gcm_reg_id.length() > 0) {
				JSONObject id_extra = new JSONObject();
				id_extra.put("gcm-reg-id", gcm_reg_id);
				id.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("id", id);
			if (extra != null) {
				data.put("extra",extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/* Modify device id extra data and user extra data */
	public static boolean modifyUser(String did, JSONObject id_extra, JSONObject extra) {
		boolean ret = false;
		String url = "/usr/modify";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("did", did);
			if (id_extra != null) {
				id.put("extra",id_extra);
			}
			data.put("uv", ModelConstants.UV);
			data.put("id", id);
			if (extra != null) {
				data.put("extra",extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/* Subscribe to a topic mask, using uv and device id */
	public static boolean subscribe(String did, String topic) {
		boolean ret = false;
		String url = "/usr/subscribe";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("did", did);
			data.put("uv", ModelConstants.UV);
			data.put("id", id);
			// The topic string is sent under "topic-mask" as given; the device id is the only
			// locator, with no user or uid.
			data.put("topic-mask", topic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	
	/* Unsubscribe from a topic mask, using uv and device id */
	public static boolean unsubscribe(String did, String topic) {
		boolean ret = false;
		// Mirror of subscribe, posted to "/usr/unsubscribe" with an identical body.
		String url = "/usr/unsubscribe";
		JSONObject data = new JSONObject();
		try {
			JSONObject id = new JSONObject();
			id.put("did", did);
			data.put("uv", ModelConstants.UV);
			data.put("id", id);
			data.put("topic-mask", topic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object resp = Request.postRequestCrypt(url, data);
		if (resp != null) {
			JSONObject add_tags_resp = (JSONObject) resp;
	    	if (add_tags_resp != null && add_tags_resp.optString("res").equals("ok")) {
	    		ret = true;
	    	}
    	}
		return ret;
	}
	

	/* Get uv info. Requires only the uv and not an user or a device id for searching */
	public static JSONObject getUVInfo() {
		String url = "/usr?i=1";
		JSONObject ret = null;
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			JSONObject id = new JSONObject();
			// A fixed did of "empty" fills the "id" slot. Unlike getUser, this goes through
			// postRequestCrypt, and the reply is returned raw, so an exception or a non-JSONObject
			// reply leaves null.
			id.put("did", "empty");
			data.put("id", id);
			Object resp = Request.postRequestCrypt(url, data);
			ret = (JSONObject)resp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static boolean set_user_pass(String uid, String user, String passwd) {
		String uri = "/usr/set-user";
		try {
			JSONObject data = new JSONObject();
			data.put("uv", ModelConstants.UV);
			data.put("uid", uid);
			data.put("user", user);
			data.put("passwd", passwd);
			// The cast is inside the try, so a reply of another type is printed and ends in false.
			JSONObject resp = (JSONObject) Request.postRequestCrypt(uri, data);
			// Only an explicit "res" of "ok" returns true; every other path, exceptions included,
			// falls through to false.
			if (resp != null && resp.has("res")) {
				if (resp.optString("res").equals("ok")){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    public static String uploadFileToMDBFS(File source, String destiny_name, String contentType) {
    	// The target URL is the fixed public base plus ModelConstants.UV, "/pub/" and
    	// destiny_name, appended as given, so the name should already be valid in a URL path. The
    	// same string is returned on success.
    	String pubUrl = "http://files.example:8080/mdbfs/"+ModelConstants.UV+"/pub/";
    	String destinyUrl = null;
        try {
        	HttpPost postRequest = new HttpPost(pubUrl+destiny_name);

        	// Basic authentication sends the Base64 form of the fixed "name:password" string in
        	// the Authorization header.
        	String encoding = Base64Coder.encodeString("USERNAME:PASSWORD");
        	postRequest.setHeader("Authorization", "Basic " + encoding);
        	
        	// FileEntity streams the file as the body with the given content type, so source must
        	// exist and be readable when execute runs.
        	FileEntity entity = new FileEntity(source, contentType);
        	postRequest.setEntity(entity);
        	
            // Send request: uploading file to MDBFS
        	HttpClient client = new DefaultHttpClient();
        	Log.d("api_modum_android", "UserDAO.uploadFileToMDBFS(): start to upload file to: "+pubUrl+destiny_name);
        	
            HttpResponse response = client.execute(postRequest);
           
            // Check response and build the public URL of the uploaded file
            if (response != null) {
	            // The response body is closed before the status is read so the connection is
	            // released; only status 200 counts as uploaded.
	            response.getEntity().getContent().close();
	            if (response.getStatusLine().getStatusCode() == 200) {
	                Log.d("api_modum_android", "UserDAO.uploadFileToMDBFS(): file uploaded succesfully");
	            	destinyUrl = pubUrl+destiny_name;
	            }
            }
            // Shutting down the connection manager frees the connections of this one-off client.
            client.getConnectionManager().shutdown();
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        // null means the upload threw or returned a status other than 200; otherwise the value is
        // the URL the file was posted to.
        return destinyUrl;
    }

    
}
