/*
 * Supplies date and timestamp strings for the current moment, and a device ID string built from
 * the IMEI stored in CoreConfig. All three methods read their patterns or separator from static
 * strings that the static initializer sets up once, before any method can run.
 */
package cn.jiguang.report;

import cn.jiguang.config.CoreConfig;
import cn.jiguang.device.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DeviceIdProvider {
	private static final String[] strings;

	public static String defaultPattern;

	public static String formatDate() {
		// A new SimpleDateFormat is built on every call, so concurrent callers never share
		// formatter state.
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[0]);
		return dateFormat.format(new Date());
	}

	public static String formatTimestamp() {
		SimpleDateFormat timestampFormat = new SimpleDateFormat(strings[1]);
		return timestampFormat.format(new Date());
	}

	// The stored IMEI and its MD5, joined by defaultPattern.
	public static String getDeviceIds() {
		String imei = CoreConfig.getImei();
		// A null or empty IMEI is replaced by an empty string, so the result never contains the
		// text null.
		if (StringUtils.isEmpty(imei)) {
			imei = "";
		}
		return imei + defaultPattern + StringUtils.hash(imei);
	}

	static {
		// Index 0 holds the date pattern and index 1 the timestamp pattern, as the two format
		// methods read them.
		strings = new String[] { decode(""), decode("") };
		defaultPattern = decode("");
	}

	// Strings are stored XOR-encoded with a key that repeats every five characters.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 115;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 76;
				break;
			}
			// Applying XOR again with the same key restores the character. For example, index 7
			// uses 7 % 5 = 2, which gives key 115.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
