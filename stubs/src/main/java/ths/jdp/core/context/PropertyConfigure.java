package ths.jdp.core.context;

import ths.jdp.util.config.PropertiesUtils;

/**
 * Stand-in for the platform framework's settings holder: reads config.properties.
 */
public class PropertyConfigure {
	public static Object getProperty(String key) {
		return PropertiesUtils.getProperty(key);
	}
}
