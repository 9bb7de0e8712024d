/*
 * Names the content URI, table, columns and sort order for stored radio links; the _ID column
 * comes from BaseColumns.
 */
package com.zenvino.androidmediaplayer;

import android.net.Uri;
import android.provider.BaseColumns;

public interface Constants extends BaseColumns {

  String AUTHORITY = "com.zenvino.androidmediaplayer";
  Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "radiolinks");
  String TABLE_NAME = "radiolinks";

  // Columns
  String CHANNEL = "channel";
  String LINK = "link";
  String TIME_STAMP_FORMAT = "";
  String ORDER_BY = "title COLLATE NOCASE ASC";
}
