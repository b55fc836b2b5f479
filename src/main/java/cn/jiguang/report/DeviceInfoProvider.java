/*
 * Gathers device identifiers and SDK version details into a lazily created singleton, and writes
 * the IMEI, Android ID and MAC into CoreConfig for other components. initialize runs collectInfo
 * only until a call with a non-null context has completed it. collectInfo can also be called
 * directly to refresh the values. The getters return null until a collection has run.
 */
package cn.jiguang.report;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.jiguang.api.SdkType;
import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.core.action.DeviceIdentifiers;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceInfoProvider {
	private static final String[] strings;
	private String deviceId;
	private String androidId;
	private String imei;
	private String imsi;
	private String sdkInfo;
	private String deviceSummary;
	private transient AtomicBoolean initialized = new AtomicBoolean(false);
	private static DeviceInfoProvider instance;

	/**
	 * Created on the first call and then reused for the rest of the process.
	 */
	public static DeviceInfoProvider getInstance() {
		if (instance == null) {
			instance = new DeviceInfoProvider();
		}
		return instance;
	}

	private DeviceInfoProvider() {
	}

	public final void initialize(Context context) {
		// A null context leaves the flag false, so a later call with a real context still
		// collects.
		if (!this.initialized.get() && context != null) {
			collectInfo(context);
			this.initialized.set(true);
		}
	}

	public final void collectInfo(Context context) {
		if (context == null) {
			Logger.w(strings[4], strings[2]);
			return;
		}
		// Passes the current deviceId, which is null on the first run, as the second argument.
		this.deviceId = ActionUtil.getImei(context, this.deviceId);
		try {
			// Any exception from the settings lookup is ignored, and the empty check below then
			// turns a missing value into an empty string.
			this.androidId = Settings.Secure.getString(
					context.getContentResolver(), strings[0]);
		} catch (Exception exception) {
		}
		if (TextUtils.isEmpty(this.androidId)) {
			this.androidId = "";
		}
		this.imei = DeviceIdentifiers.readImei(context);
		this.imsi = DeviceIdentifiers.readImsi(context);
		String sdkVersion = "";
		// The version strings of the three SDK types are joined in a fixed order with no separator
		// between them. The appended empty strings change nothing.
		sdkVersion = sdkVersion
				+ ActionDispatcher.checkSdkVersion(SdkType.JPUSH.name(), " ")
				+ "";
		sdkVersion = sdkVersion
				+ ActionDispatcher.checkSdkVersion(SdkType.JANALYTICS.name(),
						" ") + "";
		sdkVersion = sdkVersion
				+ ActionDispatcher.checkSdkVersion(SdkType.JSHARE.name(), " ");
		this.sdkInfo = ActionUtil.getDeviceInfo(context, sdkVersion);

		String udid = ActionUtil.getUdid(context);
		String androidId = ActionUtil.getAndroidId(context);
		String mac = ActionUtil.getMacAddress(context, " ");
		String imei = ActionUtil.getImei(context, " ");
		String serial = Build.SERIAL;
		// Each missing identifier becomes a single space, so the summary keeps one field per slot
		// between separators.
		if (StringUtils.isEmpty(udid)) {
			udid = " ";
		}
		if (StringUtils.isEmpty(androidId)) {
			androidId = " ";
		}
		if (StringUtils.isEmpty(mac)) {
			mac = " ";
		}
		if (StringUtils.isEmpty(imei)) {
			imei = " ";
		}
		// Build.SERIAL is also blanked when it equals strings[3], ignoring case.
		if (StringUtils.isEmpty(serial)
				|| strings[3].equalsIgnoreCase(serial)) {
			serial = " ";
		}
		// CoreConfig receives the space-filled values, so it stores a space rather than an empty
		// string for a missing identifier.
		CoreConfig.setImei(imei);
		CoreConfig.setAndroidId(androidId);
		CoreConfig.setMacAddress(mac);

		// Six fields are joined by strings[1] in this order: idSource, udid, imei, androidId, mac,
		// serial.
		this.deviceSummary = (ActionUtil.idSource + strings[1] + udid
				+ strings[1] + imei + strings[1] + androidId + strings[1]
				+ mac + strings[1] + serial);
	}

	public final String getSdkInfo() {
		return this.sdkInfo;
	}

	public final String getDeviceSummary() {
		return this.deviceSummary;
	}

	public final String getImei() {
		return this.imei;
	}

	public final String getImsi() {
		return this.imsi;
	}

	static {
		strings = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode("") };
	}

	// Strings are stored XOR-encoded with a key that repeats every five characters.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 35;
				break;
			default:
				key = 88;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
