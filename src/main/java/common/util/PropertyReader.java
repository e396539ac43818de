/*
 * Loads a properties file, opened through ResourceUtils, into a Properties object during
 * construction and offers typed getters. Load errors are swallowed, leaving the properties empty,
 * so the getters then return null or their defaults. Subclasses react to the loaded values in
 * onLoaded, which runs at the end of the constructor.
 */
package common.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.base.core.utils.ResourceUtils;
import org.base.core.utils.StreamUtils;

public class PropertyReader {
	protected static final String TAG = PropertyReader.class.getSimpleName();
	
	protected final Properties properties;
	
	public PropertyReader(Context context, String name) {
		properties = new Properties();

		InputStream ins = null;
		try {
			ins = ResourceUtils.openInputStream(context, name);
			// encoding
			String encoding = "";
			// With an empty encoding, load(InputStream) is used, which reads the file as ISO
			// 8859-1 with escape sequences.
			if (TextUtils.isEmpty(encoding)) {
				properties.load(ins);
			} else {
				properties.load(new InputStreamReader(ins, encoding));
			}
		} catch (Exception e) {
		} finally {
			StreamUtils.closeQuietly(ins);
		}
		
		// Runs inside this constructor, before a subclass's field initializers and constructor
		// body, so an override can rely only on properties and static state.
		onLoaded();
	}
	
	protected void onLoaded() {
	}

	public final String getString(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * Behaves the same as getString: null when the key is missing.
	 */
	public final String getStringOrNull(String key) {
		return properties.getProperty(key, null);
	}
	
	/**
	 * Returns -1 when the key is missing or its value is not a valid long.
	 */
	public final long getLong(String key) {
		long value = -1;
		try {
			value = Long.parseLong(properties.getProperty(key, "-1"));
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Returns defValue when the key is missing or unparsable; for example, "12a" gives defValue.
	 */
	public final int getInt(String key, int defValue) {
		int value = defValue;
		try {
			value = Integer.parseInt(properties.getProperty(key,
					String.valueOf(defValue)));
		} catch (Exception e) {
		}
		return value;
	}
}
