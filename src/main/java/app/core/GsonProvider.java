/*
 * Builds one shared Gson on first use and returns it from then on; its only customization makes
 * int fields tolerant of input that is not a number.
 */
package app.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public abstract class GsonProvider {
	private static Gson gson;

	public static Gson getGson() {
		if (gson == null) {
			GsonBuilder builder = new GsonBuilder();
			// Values that cannot be read as int become 0
			builder.registerTypeAdapter(int.class, new JsonDeserializer<Integer>() {
				@Override
				public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
					int i = 0;
					try {
						// A value like "12" still parses, but text that is not a number throws
						// NumberFormatException, which leaves i at 0.
						i = json.getAsInt();
					} catch (NumberFormatException e) {}
					return i;
				}
			});
			gson = builder.create();
		}
		return gson;
	}
}
