/*
 * Parses a notification's id, title, text and creation date from JSON, keeping the date as the raw
 * server string. The read flag is worked out rather than read directly: it is true exactly when
 * fechaLeido is present and non-null.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage {
    private int uid;
    private String messageTitle;
    private String messageText;
    private String date;
    private boolean read;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Every key is optional, and a missing or JSON null value leaves uid at 0 and the strings
     * null. Example: fechaLeido null with fechaCreado set gives an unread message that still
     * carries its date.
     */
    public NotificationMessage(JSONObject notification) throws JSONException {
        if (notification.has("id") && !notification.isNull("id")) {
            this.uid = notification.getInt("id");
        }
        if (notification.has("titulo") && !notification.isNull("titulo")) {
            this.messageTitle = notification.getString("titulo");
        }
        if (notification.has("mensaje") && !notification.isNull("mensaje")) {
            this.messageText = notification.getString("mensaje");
        }
        if (notification.has("fechaCreado") && !notification.isNull("fechaCreado")) {
            this.date = notification.getString("fechaCreado");
        }
        // Only whether fechaLeido is present matters here; its value is neither parsed nor stored.
        if (notification.has("fechaLeido") && !notification.isNull("fechaLeido")) {
            this.read = true;
        } else {
            this.read = false;
        }
    }
}
