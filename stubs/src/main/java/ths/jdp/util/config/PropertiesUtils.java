/*
 * Loads classpath config.properties once as UTF-8; without the file every key gives null.
 */
package ths.jdp.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the platform framework's settings reader: the classpath file config.properties.
 */
public class PropertiesUtils {
	private static final Properties PROPS = new Properties();

	static {
		try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("config.properties", e);
		}
	}

	public static String getProperty(String key) {
		return PROPS.getProperty(key);
	}
}
