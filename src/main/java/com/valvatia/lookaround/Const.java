/*
 * Shared constants; the chat time format is built once, at class load, with the device's default
 * locale, and every caller shares that one instance.
 */
package com.valvatia.lookaround;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Const {
    /**
     * Time of a chat message, such as "14:05".
     */
    public static final DateFormat CHAT_MESSAGE_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
}
