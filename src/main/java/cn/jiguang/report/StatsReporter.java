/*
 * Records per-caller request statistics in a database table and turns the table into one JSON
 * report that is handed to ReportCache. saveRecord classifies each call by its duration, then
 * inserts a row keyed by a caller string or adds to the existing row. flush builds the report from
 * the table and clears the table only when the report was cached. flush, saveRecord and the two
 * database helpers are all static synchronized on the class, so saving and flushing never
 * interleave.
 */
package cn.jiguang.report;

import android.content.Context;
import android.database.Cursor;

import cn.jiguang.action.ReportCache;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.config.DatabaseManager;
import cn.jiguang.config.ReportInfo;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.NetworkUtils;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsReporter {
	private static final String[] strings;

	// held across both steps, so that a record saved meanwhile is not cleared unsent
	public static synchronized void flush(Context context) {
		if (context == null) {
			return;
		}
		if (sendReports(context)) {
			cleanup(context);
		}
	}

	// false when building or caching the report failed: the records are then kept for the next flush
	private static synchronized boolean sendReports(Context context) {
		// With stats disabled this reports success, so flush still clears the table.
		if (!CoreConfig.isStatsEnabled()) {
			return true;
		}
		JSONObject report = new JSONObject();

		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		Cursor allPendingRecordCursor = null;
		Cursor allTokenCursor = null;
		try {
			report.put(strings[13], CoreConfig.getSdkVersion());
			report.put(strings[12], strings[10]);
			report.put(strings[5], new SimpleDateFormat(strings[6])
					.format(new Date(CoreConfig.getLastReportTime())));

			// If the database cannot be opened, true is returned, so flush goes on to clear the
			// table.
			if (!dbManager.openDatabase(false)) {
				Logger.i(strings[16], strings[14]);
				return true;
			}
			report.put(strings[15], dbManager.countRecords(true));
			report.put(strings[11], dbManager.countRecords(false));

			JSONArray allTokenArray = new JSONArray();

			allTokenCursor = dbManager.queryAll();
			if (allTokenCursor != null) {
				// The do-while reads the current row before any moveToNext, so it depends on
				// queryAll returning a cursor already positioned on a row. Rows that fail to parse
				// or have no name are logged and skipped.
				do {
					ReportInfo rec = dbManager.parseEntry(allTokenCursor);

					if ((rec == null) || (StringUtils.isEmpty(rec.getName()))) {
						Logger.d(strings[16], strings[9]);
					} else {
						allTokenArray.put(toBriefJson(rec));
					}
				} while (allTokenCursor.moveToNext());
				allTokenCursor.close();
			}
			report.put(strings[8], allTokenArray);

			JSONArray allRecordArray = new JSONArray();
			allPendingRecordCursor = dbManager.queryRecords();

			if (allPendingRecordCursor != null) {
				do {
					ReportInfo rec = dbManager
							.parseEntry(allPendingRecordCursor);

					if ((rec == null) || (StringUtils.isEmpty(rec.getName()))) {
						Logger.d(strings[16], strings[9]);
					} else {
						// Unlike the token list, each pending record also carries a nested object
						// with its retries, interval and timeout values.
						allRecordArray.put(toJson(rec));
					}
				} while (allPendingRecordCursor.moveToNext());
				allPendingRecordCursor.close();
			}
			report.put(strings[7], allRecordArray);
			dbManager.close();

			// Any exception thrown while building or caching lands in the catches below and leads
			// to false, which keeps the rows for the next flush.
			ReportCache.cacheObject(context, report);
			return true;
		} catch (JSONException e) {
			Logger.i(strings[16], "");
			e.printStackTrace();
		} catch (Exception e) {
			Logger.i(strings[16], "");
			e.printStackTrace();
		} finally {
			if (allTokenCursor != null)
				allTokenCursor.close();
			if (allPendingRecordCursor != null)
				allPendingRecordCursor.close();
			if (dbManager != null)
				dbManager.close();
		}
		// Reached only after one of the catches.
		return false;
	}

	public static synchronized void saveRecord(Context context, int serviceType,
			long duration, int result) {
		Logger.e(strings[16], strings[22]);

		String networkInfo = NetworkUtils.getNetworkInfo(context);
		String sessionId = "";
		if (CoreConfig.getSessionKey() == null) {
			sessionId = "";
		} else {
			sessionId = CoreConfig.getSessionKey();
		}
		// The key joins network info, service type, session key (empty when none) and local IP
		// with no separators. Calls on the same network, service, session and address therefore
		// share one row.
		String caller = networkInfo + "" + serviceType + "" + sessionId + ""
				+ ActionUtil.getLocalIpAddress();

		Logger.d(strings[16], strings[26] + caller + strings[28] + duration);

		int succCount = 0;
		int failCount = 0;
		int timeoutCount = 0;
		// Only result 0 is classified. For example, 800 ms counts as a success, 2000 ms as a fail
		// and 5000 ms as a timeout. Zero or negative durations also count as a success. Any other
		// result leaves all three counts at 0.
		switch (result) {
		case 0:
			if (duration <= 1000L) {
				succCount = 1;
			} else if ((duration > 1000L) && (duration <= 3000L)) {
				failCount = 1;
			} else if (duration > 3000L) {
				timeoutCount = 1;
			}
			break;
		}
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		if (dbManager != null) {
			// The database is opened writable. If that fails, the call is not recorded.
			if (!dbManager.openDatabase(true)) {
				Logger.i(strings[16], strings[14]);
				return;
			}
			// For an existing row, code grows by result and status by 1. Retries, interval and
			// timeout grow by the success, fail and timeout flags, and count is kept. For example,
			// a row with status 4 and retries 3 becomes status 5 and retries 4 after a 500 ms call
			// with result 0.
			if (dbManager.hasRecord(caller)) {
				Logger.e(strings[16], strings[21] + caller + strings[24]);

				Cursor curRecord = null;
				try {
					curRecord = dbManager.queryRecord(caller);
					if (curRecord == null) {
						Logger.v(strings[16], strings[27]);
					}
					ReportInfo curRecordToken = dbManager.parseEntry(curRecord);
					if (curRecordToken != null)
						dbManager
								.updateRecord(
										caller,
										networkInfo,
										sessionId,
										ActionUtil.getLocalIpAddress(),
										"" + serviceType,
										curRecordToken.getCode() + result,
										curRecordToken.getStatus() + 1,
										curRecordToken.getRetries() + succCount,
										curRecordToken.getInterval()
												+ failCount, curRecordToken
												.getTimeout() + timeoutCount,
										curRecordToken.getCount() + 0);
					else
						Logger.v(strings[16], strings[23]);
				} catch (Exception e) {
					// A failure in querying, parsing or updating is only logged. The cursor is
					// still closed, and the database is closed after the branch.
					Logger.e(strings[16], strings[21] + caller, e);
				} finally {
					if (curRecord != null) {
						curRecord.close();
					}
				}
			} else {
				Logger.e(strings[16], strings[21] + caller + strings[25]);
				// A new row starts with code equal to result, status 1, the three flag counts, and
				// 0 in the last field.
				dbManager.insertRecord(caller, networkInfo, sessionId,
						ActionUtil.getLocalIpAddress(), "" + serviceType,
						result, 1, succCount, failCount, timeoutCount, 0);
			}
			dbManager.close();
		}
	}

	/**
	 * Holds only the five fields shared with toJson and is used for the list of all entries.
	 */
	private static JSONObject toBriefJson(ReportInfo rec) {
		JSONObject json = new JSONObject();
		try {
			json.put(strings[4], rec.getVersion());
			json.put(strings[3], rec.getChannel());
			json.put(strings[1], rec.getPackageName());
			json.put(strings[0], rec.getToken());
			json.put(strings[2], rec.getStatus());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static JSONObject toJson(ReportInfo rec) {
		JSONObject json = new JSONObject();
		try {
			json.put(strings[4], rec.getVersion());
			json.put(strings[3], rec.getChannel());
			json.put(strings[1], rec.getPackageName());
			json.put(strings[0], rec.getToken());
			json.put(strings[2], rec.getStatus());

			JSONObject attrJsonObject = new JSONObject();

			attrJsonObject.put(strings[20], rec.getRetries());
			attrJsonObject.put(strings[19], rec.getInterval());
			attrJsonObject.put(strings[18], rec.getTimeout());
			json.put(strings[17], attrJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Removes every row, so the counters start again from zero after a successful flush.
	 */
	private static synchronized void cleanup(Context context) {
		DatabaseManager dbManager = DatabaseManager.getInstance(context);

		if (dbManager != null) {
			dbManager.openDatabase(true);
			dbManager.clearTable();
			dbManager.close();
		}
	}

	static {
		strings = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("") };
	}

	// Strings are stored XOR-encoded with a key that repeats every five characters.
	private static String decode(String encoded) {
		// Uses the same five-key cycle as the other report classes but with its own keys. For
		// example, index 3 uses key 33.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 13;
				break;
			case 3:
				key = 33;
				break;
			default:
				key = 80;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
