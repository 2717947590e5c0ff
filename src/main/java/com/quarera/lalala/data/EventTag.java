/*
 * Parses and formats one event tag as the name:type text kept in the event table's tag column.
 */
package com.quarera.lalala.data;

import android.text.TextUtils;

public class EventTag {

	public String name;
	public String type;
	
	public static EventTag read(String db) {
		EventTag et = null;
		if (!TextUtils.isEmpty(db) && db.contains(":")) {
			et = new EventTag();
			String[] r = db.split(":");
			if (r != null && r.length == 2) {
				et.name = r[0];
				et.type = r[1];
			}
		} else {
			et = new EventTag();
			et.name = db;
			et.type = db;
		}
		return et;
	}
	
	public String write() {
		return name + ":" + type;
	}
}
