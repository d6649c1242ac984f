/*
 * Stand-in for the analytics library's hit builders: each builds the hit's fields as a map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			// The stub keys fields by plain names such as "type" and "category", where the library
			// uses parameter keys such as "&t".
			hit.put("type", "event");
			hit.put("category", category);
			hit.put("action", action);
		}

		public Map<String, String> build() {
			return hit;
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ExceptionBuilder() {
			hit.put("type", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			hit.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			hit.put("fatal", String.valueOf(fatal));
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
