/*
 * Tracks how long each screen or named page stays open and groups those visits into sessions
 * stored in preferences and a cached JSON file. The start callbacks record a start time and the
 * current page, then queue a session check on a single worker thread. That check starts a new
 * session when the gap since the last end is longer than sessionIntervalSec. On a new session it
 * flushes the previous page data to ReportCache. The stop and pause callbacks add a PageRecord and
 * queue a save, which rewrites the cached JSON under lock.
 */
package cn.jiguang.pagestat;

import android.app.Application;
import android.content.Context;

import cn.jiguang.analytics.store.PreferenceStore;
import cn.jiguang.action.ReportCache;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.report.DeviceIdProvider;
import cn.jiguang.log.Logger;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageSessionTracker {
    /**
     * Filled with 30 entries in the static block. Indices serve as preference keys, JSON keys, log
     * messages and the log tag at index 1.
     */
    static final String[] strings;
    private static PageSessionTracker instance;
    /**
     * Set to true by onStart and onStop. Nothing in this class resets them.
     */
    public static boolean sessionStarted;
    public static boolean sessionEnded;
    /**
     * A single thread runs the queued checkSession and saveSession tasks one at a time, in the
     * order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String currentPage = null;
    String sessionId = null;
    /**
     * Appended on the caller's thread by the stop and pause callbacks. The worker replaces it
     * under lock.
     */
    ArrayList<PageRecord> pageRecords = new ArrayList<>();
    /**
     * Seconds, compared against millisecond gaps after multiplying by 1000, so the default 30
     * means 30000 ms.
     */
    long sessionIntervalSec = 30;
    long startTime = 0;
    long endTime = 0;
    /**
     * Written by checkSession and read by saveSession to skip merging cached records into a
     * session that was just flushed.
     */
    boolean newSession = false;
    /**
     * The first check compares against the end time persisted under strings[18], because endTime
     * is still 0 in a fresh process.
     */
    boolean firstRun = true;
    /**
     * Ensures records from the cached file are merged into pageRecords at most once per instance.
     */
    boolean loadPending = true;
    /**
     * Only one page is timed at a time, and a second start while one is open is ignored.
     */
    private boolean pageOpen = false;
    private boolean initialized = true;
    /**
     * Set to startTime by onStop. saveSession uses it as the session start when strings[4] holds
     * 0.
     */
    long lastSaveTime = 0;
    private WeakReference<JSONObject> cachedJsonRef = null;
    /**
     * In-memory copy of the JSON file under strings[14]. Null means the next getCachedJson reloads
     * it from the file.
     */
    JSONObject pendingJson = null;
    /**
     * Serialises changes to pendingJson, pageRecords and the cached file between checkSession and
     * saveSession.
     */
    Object lock = new Object();

    static {
        String[] decoded = new String[30];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    private PageSessionTracker() {
    }

    // Unmasks a stored string with a five-step XOR key
    private static String decode(String masked) {
        // The mask repeats every five characters. Position 7 uses 7 % 5 = 2, so its mask is 118.
        char[] chars = masked.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 118;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Creates the tracker on the first call and returns the stored instance on later calls.
     */
    public static PageSessionTracker getInstance() {
        if (instance == null) {
            synchronized (PageSessionTracker.class) {
                instance = new PageSessionTracker();
            }
        }
        return instance;
    }

    /**
     * Stores startTime under strings[4] and derives sessionId as the MD5 of IMEI, MAC and the
     * given timestamp, persisting it under strings[6]. Both writes happen before the readiness
     * check, so they stay even when null is returned.
     */
    private JSONObject buildSessionJson(Context context, long endRecordTime) {
        PreferenceStore.getInstance().putLong(context, strings[4], startTime);
        StringBuilder sb = new StringBuilder();
        String imei = ActionUtil.getImei(context, "");
        if (!StringUtils.isEmpty(imei)) {
            sb.append(imei);
        }
        String mac = ActionUtil.getMacAddress(context, "");
        if (!StringUtils.isEmpty(mac)) {
            sb.append(mac);
        }
        // Adding the timestamp gives each session on the same device a different id.
        sb.append(endRecordTime);
        sessionId = ActionUtil.md5(sb.toString());
        PreferenceStore.getInstance().putString(context, strings[6], sessionId);
        JSONObject obj = new JSONObject();
        try {
            if (!CoreConfig.isReady()) {
                Logger.warn(strings[1], strings[7]);
                return null;
            }
            putDeviceIds(obj);
            obj.put(strings[9], CoreConfig.getAppKey());
            obj.put(strings[6], sessionId);
            obj.put(strings[8], strings[5]);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Runs on the worker thread. It decides whether tracker.startTime opens a new session and, if
     * so, queues the session record with any leftover page data.
     */
    static void checkSession(PageSessionTracker tracker, Context context) {
        if (CoreConfig.isReady()) {
            boolean startNew;
            if (tracker.firstRun) {
                tracker.firstRun = false;
                Logger.debug(strings[1], strings[20]);
                long savedStartTime = PreferenceStore.getInstance().getLong(context, strings[18], -1);
                // Example: a saved end time of 1,000,000 and a start of 1,040,000 give a gap of
                // 40,000 ms, which is over 30,000, so a new session starts. A missing value (-1)
                // also starts one.
                startNew = savedStartTime == -1 || tracker.startTime - savedStartTime > tracker.sessionIntervalSec * 1000;
            } else {
                // Later checks in the same process use the in-memory endTime from the last stop or
                // pause.
                startNew = tracker.startTime - tracker.endTime > tracker.sessionIntervalSec * 1000;
            }
            tracker.newSession = startNew;
            if (tracker.newSession) {
                Logger.debug(strings[1], strings[22]);
                JSONArray sList = new JSONArray();
                JSONObject sessionObj = tracker.buildSessionJson(context, tracker.startTime);
                if (sessionObj != null) {
                    sList.put(sessionObj);
                }
                JSONObject jsonObj;
                // Under lock, the previous session's cached page JSON is tagged and taken. The
                // file, pendingJson and pageRecords are then cleared so the next save starts
                // empty.
                synchronized (tracker.lock) {
                    jsonObj = tracker.getCachedJson(context);
                    if (jsonObj != null && jsonObj.length() > 0) {
                        try {
                            jsonObj.put(strings[8], strings[21]);
                            jsonObj.put(strings[9], CoreConfig.getAppKey());
                        } catch (Exception e) {
                        }
                        ReportCache.writeJsonFile(context, strings[14], null);
                        tracker.pendingJson = null;
                        tracker.pageRecords = new ArrayList<>();
                    }
                }
                if (jsonObj != null && jsonObj.length() > 0) {
                    sList.put(jsonObj);
                }
                // The new session object and the old page data go into one batch, which may be
                // empty if both were null.
                ReportCache.cacheReports(context, sList);
            } else {
                // A continuing session reuses the id persisted by the last buildSessionJson.
                tracker.sessionId = PreferenceStore.getInstance().getString(context, strings[6], null);
            }
            return;
        }
        Logger.warn(strings[1], strings[23]);
    }

    /**
     * Stores the first two split parts of the provider's id string under strings[3] and
     * strings[2].
     */
    private static void putDeviceIds(JSONObject object) throws JSONException {
        String deviceIds = DeviceIdProvider.getDeviceIds();
        String imei = deviceIds.split("")[0];
        String imeiMd5 = deviceIds.split("")[1];
        object.put(strings[3], imei);
        object.put(strings[2], imeiMd5);
    }

    /**
     * Runs on the worker thread after a stop or pause and persists endTime. It then rewrites the
     * cached JSON so it lists every page record of the current session.
     */
    static void saveSession(PageSessionTracker tracker, Context context) {
        if (context != null) {
            synchronized (tracker.lock) {
                // strings[18] is the key checkSession reads on its first run to measure the gap.
                PreferenceStore.getInstance().putLong(context, strings[18], tracker.endTime);
                PreferenceStore.getInstance().putLong(context, strings[16], tracker.endTime);
                if (tracker.loadPending) {
                    tracker.loadPending = false;
                    JSONObject jsonObj;
                    // Skipped after a new session, since checkSession has already emptied the
                    // cache.
                    if (!tracker.newSession && tracker.getCachedJson(context) != null) {
                        JSONArray jsonArr = tracker.getCachedJson(context).optJSONArray(strings[19]);
                        if (jsonArr != null) {
                            ArrayList<PageRecord> list = new ArrayList<>();
                            for (int i = 0; i < jsonArr.length(); i++) {
                                try {
                                    jsonObj = jsonArr.optJSONObject(i);
                                    if (jsonObj != null) {
                                        // Each element is a one-key object mapping a page name to
                                        // its duration, and only the first key is read.
                                        Iterator<String> iterator = jsonObj.keys();
                                        if (iterator.hasNext()) {
                                            String pageUrl = iterator.next();
                                            list.add(new PageRecord(pageUrl, jsonObj.getLong(pageUrl)));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.error(strings[1], e.getMessage());
                                }
                            }
                            // Cached records come first and then the ones gathered in memory,
                            // keeping their original order.
                            list.addAll(tracker.pageRecords);
                            tracker.pageRecords = new ArrayList<>();
                            tracker.pageRecords.addAll(list);
                        }
                    }
                }
                JSONObject cachedJson = tracker.getCachedJson(context);
                JSONObject jsonObj2 = cachedJson == null ? new JSONObject() : cachedJson;

                // The array is rebuilt from pageRecords alone and replaces the stored one, so
                // pageRecords must hold the whole session. That is why the merge above is needed.
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < tracker.pageRecords.size(); i++) {
                    PageRecord record = tracker.pageRecords.get(i);
                    JSONObject page = new JSONObject();
                    try {
                        page.put(record.name, record.duration);
                        jsonArray.put(page);
                    } catch (JSONException e) {
                    }
                }
                if (jsonArray.length() > 0) {
                    try {
                        jsonObj2.put(strings[19], jsonArray);
                    } catch (JSONException e) {
                    }
                }
                // Duration: when strings[4] is 0, an endTime of 1,065,000 minus a lastSaveTime of
                // 1,050,000 gives 15 s, and a non-positive gap gives 10. Otherwise a start of
                // 1,040,000 and an end of 1,100,000 give 60.
                if (jsonObj2.length() > 0) {
                    try {
                        long duration;
                        long savedStart = PreferenceStore.getInstance().getLong(context, strings[4], 0);
                        if (savedStart == 0) {
                            long diff = tracker.endTime - tracker.lastSaveTime;
                            if (diff > 0) {
                                duration = diff / 1000;
                            } else {
                                duration = 10;
                            }
                            PreferenceStore.getInstance().putLong(context, strings[4], tracker.lastSaveTime);
                        } else {
                            duration = (tracker.endTime - savedStart) / 1000;
                        }
                        jsonObj2.put(strings[17], duration);
                        jsonObj2.put(strings[9], CoreConfig.getAppKey());
                        jsonObj2.put(strings[6], tracker.sessionId);
                        putDeviceIds(jsonObj2);
                    } catch (Exception e) {
                    }
                    // Keeping the written object in memory lets later getCachedJson calls skip the
                    // file read.
                    tracker.pendingJson = jsonObj2;
                    if (jsonObj2 != null) {
                        try {
                            // Passes the size of the object in bytes, encoded with the charset
                            // named by strings[15], so ReportCache can make room before the write.
                            ReportCache.trimCache(context, jsonObj2.toString().getBytes(strings[15]).length);
                        } catch (UnsupportedEncodingException e2) {
                        } catch (Exception e3) {
                            Logger.error(strings[1], e3.getMessage());
                        }
                    }
                    ReportCache.writeJsonFile(context, strings[14], jsonObj2);
                }
            }
        }
    }

    /**
     * Rejects an Application context, because onStart and onStop identify the page by the
     * context's class name.
     */
    private boolean canTrack(Context context, String methodName) {
        if (!this.initialized) {
            Logger.notice(strings[1], strings[25]);
            return false;
        } else if (context == null) {
            Logger.notice(strings[1], strings[24]);
            return false;
        } else if (context instanceof Application) {
            Logger.info(strings[1], strings[26] + methodName);
            return false;
        } else {
            return true;
        }
    }

    final JSONObject getCachedJson(Context context) {
        if (this.pendingJson == null) {
            this.pendingJson = ReportCache.readJsonFile(context, strings[14]);
        }
        return this.pendingJson;
    }

    /**
     * Activity-level start. The page key is the context's class name, and the session check is
     * queued.
     */
    public final void onStart(Context context) {
        if (canTrack(context, strings[13])) {
            sessionStarted = true;
            if (pageOpen) {
                Logger.info(strings[1], strings[12]);
                return;
            }
            pageOpen = true;
            startTime = System.currentTimeMillis();
            currentPage = context.getClass().getName();
            try {
                // If the executor rejects the task, the error is swallowed and pageOpen stays
                // true.
                executor.execute(new SessionStartTask(this, context));
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Page-level start. It skips canTrack and the sessionStarted flag and uses the caller's
     * pageUrl as the key.
     */
    public final void onPageStart(Context context, String pageUrl) {
        if (pageOpen) {
            Logger.info(strings[1], strings[0]);
            return;
        }
        pageOpen = true;
        currentPage = pageUrl;
        startTime = System.currentTimeMillis();
        try {
            executor.execute(new PageStartTask(this, context));
        } catch (Exception e) {
        }
    }

    /**
     * Records the open page only when the stopping context's class matches the one that started
     * it.
     */
    public final void onStop(Context context) {
        if (canTrack(context, strings[28])) {
            sessionEnded = true;
            if (pageOpen) {
                pageOpen = false;
                // On a mismatch pageOpen is still cleared, but no record is added and no save is
                // queued.
                if (currentPage == null || !currentPage.equals(context.getClass().getName())) {
                    Logger.notice(strings[1], strings[29]);
                } else {
                    endTime = System.currentTimeMillis();
                    // Integer division truncates: a start of 1,000,000 and an end of 1,012,500
                    // record 12 seconds.
                    PageRecord record = new PageRecord(currentPage, (endTime - startTime) / 1000);
                    pageRecords.add(record);
                    lastSaveTime = startTime;
                    try {
                        executor.execute(new SessionStopTask(this, context));
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                }
            } else {
                Logger.info(strings[1], strings[27]);
            }
        }
    }

    /**
     * Matches by pageUrl instead of class name. Unlike onStop, it leaves lastSaveTime unchanged.
     */
    public final void onPageStop(Context context, String pageUrl) {
        if (pageOpen) {
            pageOpen = false;
            if (currentPage == null || !currentPage.equals(pageUrl)) {
                Logger.info(strings[1], strings[10]);
            } else {
                endTime = System.currentTimeMillis();
                PageRecord record = new PageRecord(currentPage, (endTime - startTime) / 1000);
                pageRecords.add(record);
                try {
                    executor.execute(new PageStopTask(this, context));
                } catch (Exception e) {
                }
            }
        } else {
            Logger.info(strings[1], strings[11]);
        }
    }

    /**
     * Records the open page without clearing pageOpen. A later stop for the same page adds another
     * record measured from the same startTime.
     */
    public final void onPause(Context context) {
        try {
            if (currentPage != null && pageOpen) {
                endTime = System.currentTimeMillis();
                PageRecord record = new PageRecord(currentPage, (endTime - startTime) / 1000);
                pageRecords.add(record);
                executor.execute(new SessionPauseTask(this, context));
            }
        } catch (Exception e) {
        }
    }
}
