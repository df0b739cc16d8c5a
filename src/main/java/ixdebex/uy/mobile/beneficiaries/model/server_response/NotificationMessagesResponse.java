package ixdebex.uy.mobile.beneficiaries.model.server_response;

import ixdebex.uy.mobile.beneficiaries.model.NotificationMessage;

import java.util.List;

/**
 * Plain holder for a page of the inbox and its unread count. Fields are only set through the
 * setters.
 */
public class NotificationMessagesResponse {
    private int unreadCount;
    private List<NotificationMessage> notificationMessages;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<NotificationMessage> getNotificationMessages() {
        return notificationMessages;
    }

    public void setNotificationMessages(List<NotificationMessage> notificationMessages) {
        this.notificationMessages = notificationMessages;
    }
}
