package es.zalridex.modumapi.models.dao;

import android.util.Log;

import es.zalridex.modumapi.models.entity.NotificationEntity;
import es.zalridex.modumapi.models.helpers.StreamsHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class NotificationDAO {
  // Label utilizado por LogCat y otros mensajes
  private static final String TAG = "NotificationDAO";


  /**
   * Transforms the content of a notification, given as a JSON string in {@code payload},
   * into a NotificationEntity object.
   *
   * It also does the following:<br>
   *   1) Retrieves the body of broadcast notifications. <br>
   *   2) Retrieves the content type of broadcast and unicast notifications. <br>
   *
   * @param payload   notification content in JSON format.
   * @return notifEntity  notification entity object, or null on error
   */
  public static NotificationEntity getNotifEntity(String payload) {
    Log.i(TAG, "getNotifEntity(): payload: " + payload);
    NotificationEntity notifEntity = null;
    JSONObject jsonMsg;
    try {
      jsonMsg = new JSONObject(payload); // notification content in JSON format
      notifEntity = NotificationEntity.fromJSON(jsonMsg);

      if(!notifEntity.getUnicastText().equals("")) {
        Log.i(TAG, "MoDUM unicast notification");
        notifEntity.setNotificationBody(notifEntity.getUnicastText());
        if (notifEntity.getNotificationBody().startsWith("http://") || notifEntity.getNotificationBody().startsWith("https://"))
          notifEntity.setNotifContentType("url/ext");
        else
          notifEntity.setNotifContentType("text/plain");
      }
      else {
        if(!notifEntity.getLink().equals("")) {
          Log.i(TAG, "MoDUM broadcast notification");
          String[] notBodyAndContentType = getBodyAndContentTypeFromExtUrl(notifEntity.getLink());
          notifEntity.setNotificationBody(notBodyAndContentType[0]);
          notifEntity.setNotifContentType(notBodyAndContentType[1]);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      notifEntity = null;
    }
    return notifEntity;
  }


  /**
   * Gets the body of an external URL.
   * 
   * @param extUrl       URL of the content to return.
   * 
   * @return Body of extUrl
   */
  public static String getBodyFromExtUrl(String extUrl) {
    int minTimeout = 5000;
    int maxTotalTimeout = 60000;
    Random r = new Random();
    
    int totalTimeout = minTimeout + r.nextInt(11001);
    URL url;
    HttpURLConnection con;
    
    while(totalTimeout < maxTotalTimeout)
    try {
      url = new URL(extUrl);
      con = (HttpURLConnection) url.openConnection();
      con.setRequestProperty("connection", "close");
      con.setConnectTimeout(totalTimeout);
      con.setReadTimeout(totalTimeout);
      return StreamsHelper.readStream(con.getInputStream());
    }
    catch (Exception ex) {
      totalTimeout += minTimeout + r.nextInt(11001);
      ex.printStackTrace();
    }
    
    return null;
  }

  
  /**
   * Gets the body of an external URL, along with its content type (MIME)
   * 
   * @param extUrl       URL of the content to return.
   * 
   * @return An array with the body and content type of extUrl
   */
  public static String[] getBodyAndContentTypeFromExtUrl(String extUrl) {
    String[] result = new String[2];
    int minTimeout = 5000;
    int maxTotalTimeout = 60000;
    Random r = new Random();
    
    int totalTimeout = minTimeout + r.nextInt(11001);
    URL url;
    HttpURLConnection con;
    
    while(totalTimeout < maxTotalTimeout)
    try {
      url = new URL(extUrl);
      con = (HttpURLConnection) url.openConnection();
      con.setRequestProperty("connection", "close");
      con.setConnectTimeout(totalTimeout);
      con.setReadTimeout(totalTimeout);
      result[0] = StreamsHelper.readStream(con.getInputStream());
      result[1] = con.getContentType();
      return result;
    }
    catch (Exception ex) {
      totalTimeout += minTimeout + r.nextInt(11001);
      ex.printStackTrace();
    }
    
    return null;
  }

}
