/*
 * String constants for notification data: key names for type, version, message id and unread
 * count, two type values, and a minimum version value.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

public class IxdebexConstants {
    public static final String NOTIFICATION_KEY_TYPE = "tipo";
    public static final String NOTIFICATION_KEY_VERSION = "version";
    public static final String NOTIFICATION_KEY_MESSAGE_ID = "idBandejaMensaje";
    public static final String NOTIFICATION_KEY_MESSAGES_UNREAD_COUNT = "cantMensajesNoLeidos";
    public static final String NOTIFICATION_TYPE_MESSAGE = "PushMensajeBandeja";
    public static final String NOTIFICATION_TYPE_USER_DATA = "DatosUsuario";
    public static final String NOTIFICATION_MIN_VERSION = "1";
}
