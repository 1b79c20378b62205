// Stand-in for the Google Analytics v3 hit builder: builds an event's fields as a map.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder();
		b.put("hitType", "event").put("category", category).put("action", action).put("label", label);
		return b.put("value", value == null ? null : value.toString());
	}

	private MapBuilder put(String key, String value) {
		if (value != null)
			fields.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}
}
