/*
 * Base for the table classes: it supplies _ID and the content uri root built from DataProvider's
 * authority.
 */
package com.valvatia.lookaround.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class ITable implements BaseColumns {
    static final Uri BASE_CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY);
}
