package ths.jdp.util;

import java.util.UUID;

/**
 * Stand-in for the platform framework's key helper.
 */
public class PKUtil {
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
