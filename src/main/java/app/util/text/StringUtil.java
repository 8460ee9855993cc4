/*
 * newBuilder starts a builder with the given text; appendResource appends a value and wraps the
 * builder's whole content with a key as an AdResource.
 */
package app.util.text;

import app.ad.error.model.AdResource;

public class StringUtil {
	public static StringBuilder newBuilder(String text) {
		return new StringBuilder().append(text);
	}
	
	public static AdResource appendResource(StringBuilder builder, Object value, String key) {
		builder.append(value);
		return AdResource.create(key, builder.toString());
	}
}
