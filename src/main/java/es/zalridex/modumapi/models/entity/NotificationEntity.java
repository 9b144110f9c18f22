package es.zalridex.modumapi.models.entity;

import org.json.JSONObject;

/**
 * A push notification's content: the unicast text ("text") or the broadcast link ("link") of its
 * payload, and the body and content type to show.
 */
public class NotificationEntity {

    private String unicastText;
    private String link;
    private String notificationBody;
    private String notifContentType;

    public static NotificationEntity fromJSON(JSONObject json) {
        NotificationEntity entity = new NotificationEntity();
        entity.unicastText = json.optString("text");
        entity.link = json.optString("link");
        return entity;
    }

    public String getUnicastText() {
        return unicastText;
    }

    public String getLink() {
        return link;
    }

    public String getNotificationBody() {
        return notificationBody;
    }

    public void setNotificationBody(String notificationBody) {
        this.notificationBody = notificationBody;
    }

    public String getNotifContentType() {
        return notifContentType;
    }

    public void setNotifContentType(String notifContentType) {
        this.notifContentType = notifContentType;
    }
}
