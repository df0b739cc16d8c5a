package ixdebex.uy.mobile.beneficiaries.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts dates to and from "dd/MM/yyyy", the form the server and the screens use.
 */
public class DateHelper {

    private static final String DATE_FORMAT = "dd/MM/yyyy";

    /**
     * Returns null for a null date.
     */
    public static String stringDate(Date date) {
        if (date == null) {
            return null;
        }

        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null for null or text that does not parse.
     */
    public static Date dateFromString(String string) {
        if (string == null) {
            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Today's date, e.g. "05/03/2024".
     */
    public static String fullActualDate() {
        return stringDate(new Date());
    }
}
