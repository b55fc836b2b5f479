/*
 * Keeps report entries in a size-limited JSON cache, held both in an app-private file and in the
 * static cache field, and sends that cache to a server in chunks. cacheAsync queues incoming
 * actions as CacheTask jobs on one background thread. processReports appends actions to the array
 * stored under strings[12], then, when the network is up, splits it into chunks of about 20 KB,
 * stamps each with common fields through fillReportFields and passes it to ReportSender.send. The
 * response code decides whether a chunk is dropped, the cache is cleared, or the remaining chunks
 * are written back. rewriteCache, trimCache and deleteCacheFile keep the field and file in step,
 * and writeJsonFile serializes file writes on one lock.
 */
package cn.jiguang.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server data caching public API.
 */
public class ReportCache {
    /**
     * Table of 65 decoded strings that the rest of the class reads by index, for JSON keys, file
     * names, URL parts, charset names and log messages.
     */
    static final String[] strings;
    /**
     * Log tag, set to the simple class name in the static initializer.
     */
    static final String tag;
    /**
     * Cached service path, filled lazily by getBaseUrl and replaced by setBaseUrl; matchesId also
     * reassigns it.
     */
    private static String baseUrl;
    private static String prefix;
    private static String separator;

    /**
     * Built once from strings[42] followed by prefix.
     */
    private static final String fileKey;
    /**
     * A single worker thread, so queued CacheTask jobs run one after another in submission order,
     * never concurrently.
     */
    private static ExecutorService executor;
    /**
     * In-memory copy of the cache file's JSON, or null when it has not been loaded yet or has just
     * been cleared; it is public and shared by all static methods.
     */
    public static JSONObject cache;
    /**
     * Monitor used only by writeJsonFile to serialize file writes; reads and updates of cache are
     * not guarded by it.
     */
    private static Object lock;

    static {
        // Each slot is filled from its own literal, so an index here must match every strings[n]
        // use below.
        String[] decoded = new String[65];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        decoded[18] = decode("");
        decoded[19] = decode("");
        decoded[20] = decode("");
        decoded[21] = decode("");
        decoded[22] = decode("");
        decoded[23] = decode("");
        decoded[24] = decode("");
        decoded[25] = decode("");
        decoded[26] = decode("");
        decoded[27] = decode("");
        decoded[28] = decode("");
        decoded[29] = decode("");
        decoded[30] = decode("");
        decoded[31] = decode("");
        decoded[32] = decode("");
        decoded[33] = decode("");
        decoded[34] = decode("");
        decoded[35] = decode("");
        decoded[36] = decode("");
        decoded[37] = decode("");
        decoded[38] = decode("");
        decoded[39] = decode("");
        decoded[40] = decode("");
        decoded[41] = decode("");
        decoded[42] = decode("");
        decoded[43] = decode("");
        decoded[44] = decode("");
        decoded[45] = decode("");
        decoded[46] = decode("");
        decoded[47] = decode("");
        decoded[48] = decode("");
        decoded[49] = decode("");
        decoded[50] = decode("");
        decoded[51] = decode("");
        decoded[52] = decode("");
        decoded[53] = decode("");
        decoded[54] = decode("");
        decoded[55] = decode("");
        decoded[56] = decode("");
        decoded[57] = decode("");
        decoded[58] = decode("");
        decoded[59] = decode("");
        decoded[60] = decode("");
        decoded[61] = decode("");
        decoded[62] = decode("");
        decoded[63] = decode("");
        decoded[64] = decode("");
        strings = decoded;

        // Set after the table, because later steps in this initializer and every logging call read
        // tag and strings.
        tag = ReportCache.class.getSimpleName();
        baseUrl = "";
        prefix = decode("");
        separator = decode("");
        fileKey = strings[42] + prefix;
        // Created once per class load and never shut down here, so it lives for the life of the
        // process.
        executor = Executors.newSingleThreadExecutor();
        cache = null;
        lock = new Object();
    }

    // XOR-decodes an obfuscated string literal with a five-step key.
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the argument is unchanged; an empty input skips
        // the loop and returns an empty interned string.
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int position = index % 5;
            // The key cycles by position modulo 5, so characters 0, 5, 10 and so on share one key
            // value, characters 1, 6, 11 the next, and so on.
            chars[index] = (char) (chars[index] ^ (position == 0 ? 63 : position == 1 ? 81 : position == 2 ? 12 : position == 3 ? 73 : 110));
            index++;
        } while (index < chars.length);
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Generate a report ID from the timestamp and a hash of the timestamp and the hashed token.
     *
     * @return report ID
     */
    public static String generateId() {
        // A zero timestamp from CoreConfig is treated as not configured, so no ID is built.
        long timestamp = CoreConfig.getTimestamp();
        if (timestamp == 0L) {
            Logger.debug(tag, strings[62]);
            return null;
        } else {
            String tokenHash = ActionUtil.md5(CoreConfig.getToken());
            // Concatenating the long with the hex string gives its decimal digits followed by the
            // token hash, so timestamp 42 hashes the text "42" plus md5(token).
            String hash = ActionUtil.md5(timestamp + tokenHash);
            // The result is the same decimal timestamp followed directly by the hash, with no
            // separator, and null when the hash comes back empty.
            return StringUtils.isEmpty(hash) ? null : timestamp + "" + hash;
        }
    }

    /**
     * Get the report URL, falling back to the cached service path when the host cannot be resolved.
     *
     * @return URL
     */
    public static String getHost(int type) {
        // Host resolution is only a reachability probe. Any exception, not just an unknown host,
        // selects the fallback path.
        try {
            InetAddress.getByName(strings[42]);
        } catch (Exception e) {
            Logger.debug(tag, strings[46], e);
            return getBaseUrl();
        }

        // Resolution succeeded, so the URL is strings[43] plus the host plus separator; the type
        // argument does not change it.
        return strings[43] + strings[42] + separator;
    }

    /**
     * Configure and cache the service path, adding the missing prefix and suffix.
     */
    public static String setBaseUrl(String serviceName) {
        // An empty name leaves the stored baseUrl unchanged and returns an empty string.
        if (StringUtils.isEmpty(serviceName)) {
            Logger.warn(tag, strings[16]);
            return "";
        } else {
            if (!serviceName.startsWith(strings[17])) {
                serviceName = strings[17] + serviceName;
            }

            // The trailing separator is added only once, so a name that already ends with it is
            // kept as is.
            baseUrl = !serviceName.endsWith(separator) ? serviceName + separator : serviceName;
            Logger.verbose(tag, strings[18] + baseUrl);
            return baseUrl;
        }
    }

    /**
     * Sign the content: the timestamp followed by a hash of the timestamp, the hashed token
     * and the gzip-compressed content.
     *
     * @param content the string to be signed
     * @return the signature, or null on failure
     */
    public static String signPayload(String content, int type) {
        // Empty content yields null before any compression or config lookup.
        if (StringUtils.isEmpty(content)) {
            Logger.debug(tag, strings[15]);
            return null;
        } else {
            // Compression runs before the timestamp check, so its work is done even when the
            // timestamp turns out to be zero.
            String compressed = gzipCompress(content);
            long timestamp = CoreConfig.getTimestamp();
            if (timestamp == 0L) {
                Logger.debug(tag, strings[14]);
                return null;
            } else {
                String tokenHash = ActionUtil.md5(CoreConfig.getToken());
                // The signed text is the decimal timestamp, then md5 of the token, then the
                // gzipped and encoded content, in that order.
                String signature = ActionUtil.md5(timestamp + tokenHash + compressed);
                return StringUtils.isEmpty(signature) ? null : timestamp + "" + signature;
            }
        }
    }

    /**
     * Split the array, walking from its last element, into groups of at most about 20480 bytes.
     * Collecting stops once the total size exceeds 200K.
     *
     * @param arrays the array to split into groups
     * @return the resulting list
     */
    private static ArrayList<JSONArray> splitIntoChunks(JSONArray arrays, int limit) {
        // The limit parameter does not affect the result; the sizes 20480 and 204800 are fixed
        // below.
        ArrayList<JSONArray> splitList = new ArrayList<>();
        JSONArray chunk = new JSONArray();
        if (arrays != null && arrays.length() > 0) {
            int total = 0;
            int chunkSize = 0;

            // Walks from the newest entry, the end of the array, back to the oldest, so the first
            // chunk holds the newest entries and each chunk lists them newest first.
            for (int i = arrays.length() - 1; i >= 0; --i) {
                JSONObject obj = arrays.optJSONObject(i);
                if (obj != null) {
                    try {
                        // Size is measured as encoded bytes of the entry's JSON text; an encoding
                        // failure only logs and skips that entry.
                        int length = obj.toString().getBytes(strings[32]).length;
                        total += length;
                        // With entries at i equal to 1 or 0, the 200K check is not applied and
                        // they are chunked normally. Otherwise, an early return drops the chunk
                        // being filled along with everything older.
                        if (total > 204800 && i > 1) {
                            if (i > 1) {
                                // Total exceeds 200K; drop the rest
                                return splitList;
                            }

                            if (i == 1) {
                                chunk.put(obj);
                                splitList.add(chunk);
                                return splitList;
                            }
                        }

                        // chunkSize already includes the current entry, so an entry is accepted
                        // only if the chunk stays at or under 20480 bytes. Three 8000-byte entries
                        // give 8000, then 16000, then 24000, which starts a new chunk.
                        chunkSize += length;
                        if (chunkSize <= 20480) {
                            chunk.put(obj);
                        } else {
                            // This is the current block; add it to the list
                            splitList.add(chunk);
                            // The overflowing entry opens the next chunk and its size becomes the
                            // new running size. A first entry over 20480 bytes makes the list
                            // receive an empty chunk, which processReports later skips.
                            chunk = new JSONArray();
                            chunk.put(obj);
                            chunkSize = length;
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.error(tag, e.getMessage());
                    }
                }
            }

            // Adds the last partly filled chunk; an empty input returns an empty list.
            if (chunk.length() > 0) {
                splitList.add(chunk);
            }

            return splitList;
        } else {
            return splitList;
        }
    }

    /**
     * Reads the whole named app-private file and parses it as one JSON object. It returns null for
     * an empty name, a null context, empty content, a missing file, a read failure or invalid
     * JSON, each with a debug log. getCacheFileName is used only to name the file in logs.
     */
    public static JSONObject readJsonFile(Context context, String fileName) {
        FileInputStream stream = null;
        if (fileName != null && fileName.length() > 0) {
            String cacheName = getCacheFileName(fileName);
            if (context == null) {
                Logger.debug(tag, strings[50] + cacheName);
                return null;
            } else {
                try {
                    stream = context.openFileInput(fileName);
                    // The buffer is sized from available(), and a single read() fills it.
                    byte[] buffer = new byte[stream.available() + 1];
                    stream.read(buffer);
                    closeQuietly(stream);
                    String content = new String(buffer, strings[32]);
                    // An empty file, as left by writeJsonFile with null data, counts as no cache
                    // and returns null.
                    if (!StringUtils.isEmpty(content)) {
                        return new JSONObject(content);
                    }

                    Logger.debug(tag, cacheName + strings[53]);
                    return null;
                } catch (FileNotFoundException e) {
                    Logger.debug(tag, strings[34] + cacheName + strings[51] + e.getMessage());
                    return null;
                } catch (UnsupportedEncodingException e) {
                    Logger.debug(tag, strings[30] + cacheName + strings[56] + e.getMessage());
                    return null;
                } catch (IOException e) {
                    Logger.debug(tag, strings[55] + cacheName + strings[56] + e.getMessage());
                    return null;
                } catch (JSONException e) {
                    Logger.debug(tag, strings[49] + cacheName + strings[54] + e.getMessage());
                    return null;
                } finally {
                    closeQuietly(stream);
                }
            }
        } else {
            Logger.debug(tag, strings[52]);
            return null;
        }
    }

    /**
     * Clear the data cache file.
     */
    public static void clearCache(Context context) {
        // Empties the file named strings[47] as well as the report cache file, and resets the
        // in-memory cache through deleteCacheFile.
        Logger.debug(tag, strings[48]);
        writeJsonFile(context, strings[47], null);
        deleteCacheFile(context);
        writeJsonFile(context, strings[11], null);
    }

    /**
     * Trim the data based on the size of the newly added content.
     */
    public static void trimCache(Context context, int newData) {
        // Only an already loaded cache is trimmed; when cache is null, nothing happens.
        JSONObject cached = cache;
        if (cached != null) {
            // New data alone at 200K or more clears the whole cache instead of trimming it.
            if (newData >= 204800) {
                deleteCacheFile(context);
            } else {
                int current = 0;

                try {
                    current = cached.toString().getBytes(strings[13]).length;
                } catch (UnsupportedEncodingException ignored) {
                }

                // cutoff is how many bytes must go to keep old plus new within 204800. With 200000
                // cached and 10000 new, cutoff is 5200.
                int cutoff = newData + current - 204800;
                if (cutoff > 0) {
                    JSONArray reportData = cached.optJSONArray(strings[12]);
                    if (reportData != null && reportData.length() > 0) {
                        try {
                            JSONArray result = new JSONArray();
                            int sum = 0;

                            // Walks oldest first and keeps an entry only once the bytes already
                            // passed reach cutoff. With 3000-byte entries and cutoff 5200, the
                            // first two are dropped (sums 0 and 3000) and the third is kept (sum
                            // 6000).
                            for (int i = 0; i < reportData.length(); ++i) {
                                JSONObject obj = reportData.getJSONObject(i);
                                if (obj != null) {
                                    if (sum >= cutoff) {
                                        result.put(obj);
                                    }

                                    sum += obj.toString().getBytes(strings[13]).length;
                                }
                            }

                            if (result.length() > 0) {
                                cached.put(strings[12], result);
                            } else {
                                // When every entry was dropped, the in-memory cache becomes null
                                // and the file is written empty.
                                cached = null;
                            }

                            cache = cached;
                            writeJsonFile(context, strings[11], cached);
                        } catch (JSONException e) {
                            return;
                        } catch (UnsupportedEncodingException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as cacheAsync(context, actions, "").
     */
    public static void cacheReports(Context context, JSONArray actions) {
        // Uses an empty request type, so processReports never logs the per-type result line for
        // these actions.
        cacheAsync(context, actions, "");
    }

    /**
     * Immediately report the specified data. Local cached data will not be reported.
     * Report result codes:
     * <li>0: success</li>
     * <li>-1: failure</li>
     *
     * @param context Android application context
     * @param report  Report data content
     * @param callback Callback receiving the result code
     */
    public static void cacheAndReport(Context context, JSONArray report, ReportCallback callback) {
        Logger.verbose(tag, strings[59]);
        JSONObject data = new JSONObject();
        int result = -1;
        // Needs a context and a non-empty array; otherwise the callback, if any, gets -1 and
        // nothing is sent.
        if (context != null && report != null && report.length() > 0) {
            try {
                Logger.debug(tag, strings[20] + report.toString().getBytes(strings[13]).length);
            } catch (UnsupportedEncodingException ignored) {
            }

            try {
                data.put(strings[12], report);
            } catch (JSONException e) {
                Logger.debug(tag, strings[24] + e);
                if (callback != null) {
                    callback.onResult(-1);
                }

                return;
            }

            try {
                // Common fields are added to the new object here, so the stored cache file is
                // neither read nor changed by this path.
                if (!fillReportFields(data, context)) {
                    if (callback != null) {
                        callback.onResult(-1);
                    }

                    return;
                }
            } catch (Exception e) {
                Logger.debug(tag, strings[27] + e);
                if (callback != null) {
                    callback.onResult(-1);
                }

                return;
            }

            try {
                Logger.trace(tag, strings[23] + data.toString(1));
            } catch (JSONException e) {
                Logger.trace(tag, strings[23] + data.toString());
            }

            // Sends synchronously on the calling thread, so the caller must not be a thread that
            // forbids network work.
            int code = ReportSender.send(context, data, true);
            if (callback != null) {
                // Only HTTP 200 maps to 0; every other code, including the -2 to -5 values that
                // processReports treats as done, is reported as -1.
                if (code == 200) {
                    result = 0;
                }

                callback.onResult(result);
            }

        } else {
            Logger.warn(tag, strings[57] + context + strings[58] + report);
            if (callback != null) {
                callback.onResult(-1);
            }

        }
    }

    /**
     * Queue the actions on the single-thread executor.
     */
    public static void cacheAsync(Context context, JSONArray actions, String requestType) {
        // A null context or an empty array only logs; nothing is queued.
        if (context == null) {
            Logger.debug(tag, strings[44]);
        } else if (actions != null && actions.length() > 0) {
            CacheTask task = new CacheTask(context, actions, requestType);
            executor.execute(task);
        } else {
            Logger.debug(tag, strings[45]);
        }
    }

    /**
     * Asynchronously cache a single data object.
     */
    public static void cacheObject(Context context, JSONObject obj) {
        // Wraps the object in a one-element array; a null object is not rejected here, so the
        // array length is still 1 and a task is queued.
        cacheAsync(context, (new JSONArray()).put(obj), "");
    }

    /**
     * Asynchronously cache a single tagged object.
     */
    public static void cacheObjectWithTag(Context context, JSONObject obj, String type) {
        cacheAsync(context, (new JSONArray()).put(obj), type);
    }

    /**
     * Replaces the report array with all entries of the given chunks, then sets cache and writes
     * the file. With no chunks the cache is first cleared, then an object with an empty report
     * array is stored and written.
     */
    private static void rewriteCache(Context context, JSONObject cachedData, ArrayList<JSONArray> chunks) {
        JSONArray all = new JSONArray();
        if (chunks.size() <= 0) {
            deleteCacheFile(context);
        } else {
            // the chunks run from the newest entry to the oldest: write them back oldest first
            for (int i = chunks.size() - 1; i >= 0; --i) {
                JSONArray chunk = chunks.get(i);

                // Within each chunk, entries are also newest first, so they are read backwards to
                // restore oldest-first order.
                for (int j = chunk.length() - 1; j >= 0; --j) {
                    if (chunk.optJSONObject(j) != null) {
                        all.put(chunk.optJSONObject(j));
                    }
                }
            }
        }

        try {
            cachedData.put(strings[12], all);
        } catch (JSONException ignored) {
        }

        // cachedData may still carry the common fields added by fillReportFields for a send, and
        // those are persisted with it.
        cache = cachedData;
        writeJsonFile(context, strings[11], cachedData);
    }

    /**
     * Remove a single chunk of data from the cache and persist the remaining chunks.
     */
    static void removeChunk(Context context, JSONObject cachedData, JSONArray chunk, ArrayList<JSONArray> chunks) {
        // A single remaining chunk is the one just handled, so the whole cache is cleared instead
        // of being rewritten.
        if (chunks.size() == 1) {
            deleteCacheFile(context);
        } else if (chunk != null) {
            // chunks.remove uses JSONArray equality and removes only the first match.
            if (chunks.size() > 1) {
                chunks.remove(chunk);
                rewriteCache(context, cachedData, chunks);
            }
        }
    }

    /**
     * Closes without throwing; null is ignored and an IOException from close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Overwrites the app-private file in full; null data writes zero bytes, which readJsonFile
     * later reads as no cache. Returns true only when the bytes were written, and false for an
     * empty name, a null context or any caught failure.
     */
    public static boolean writeJsonFile(Context context, String fileName, JSONObject data) {
        if (StringUtils.isEmpty(fileName)) {
            Logger.debug(tag, strings[36]);
            return false;
        } else {
            String cacheName = getCacheFileName(fileName);
            if (context == null) {
                Logger.debug(tag, strings[35] + cacheName);
                return false;
            } else {
                // All writers share one lock, so two threads cannot interleave bytes in the same
                // file; returning from a catch still releases it.
                synchronized (lock) {
                    FileOutputStream stream = null;

                    boolean written;
                    try {
                        String json = "";
                        if (data != null) {
                            json = data.toString();
                            // Only the main report cache file gets its content logged,
                            // pretty-printed with indent 1.
                            if (fileName.equals(strings[11])) {
                                try {
                                    Logger.verbose(tag, strings[38] + data.toString(1));
                                } catch (Exception e) {
                                    Logger.debug(tag, strings[33], e);
                                }
                            }
                        }

                        // MODE_PRIVATE truncates any existing content, so each call replaces the
                        // file rather than appending.
                        stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                        stream.write(json.getBytes(strings[32]));
                        written = true;
                    } catch (FileNotFoundException e) {
                        Logger.debug(tag, strings[34] + cacheName + strings[41] + e.getMessage());
                        return false;
                    } catch (UnsupportedEncodingException e) {
                        Logger.debug(tag, strings[30] + cacheName + strings[40] + e.getMessage());
                        return false;
                    } catch (IOException e) {
                        Logger.debug(tag, strings[31] + cacheName + strings[40] + e.getMessage());
                        return false;
                    } catch (NullPointerException e) {
                        Logger.debug(tag, strings[39] + cacheName + strings[37] + e.getMessage());
                        return false;
                    } finally {
                        closeQuietly(stream);
                    }

                    return written;
                }
            }
        }
    }

    /**
     * Fill in the report's common fields. Called before reporting data.
     */
    private static boolean fillReportFields(JSONObject data, Context context) throws JSONException {
        // Fields are put in order, so a false return after the timestamp or udid check leaves data
        // partly filled.
        data.put(strings[3], "");
        long timestamp = CoreConfig.getTimestamp();
        // A zero timestamp or an empty device ID stops the report, because both are required
        // fields.
        if (timestamp == 0L) {
            Logger.error(tag, strings[6]);
            return false;
        } else {
            data.put(strings[1], timestamp);
            String udid = ActionUtil.getUdid(context);
            if (StringUtils.isEmpty(udid)) {
                Logger.error(tag, strings[5]);
                return false;
            } else {
                data.put(strings[8], udid);
                // Version fields come from the ActionDispatcher singleton, which writes them
                // straight into data.
                ActionDispatcher.getInstance().fillVersions(data);
                data.put(strings[10], strings[4]);
                String appKey = CoreConfig.getAppKey();
                // A missing app key or SDK version only logs a notice; the report still goes out
                // without that field.
                if (!StringUtils.isEmpty(appKey)) {
                    data.put(strings[7], appKey);
                } else {
                    Logger.notice(tag, strings[2]);
                }

                if (!StringUtils.isEmpty(SdkConstants.sdkVersion)) {
                    data.put(strings[0], SdkConstants.sdkVersion);
                } else {
                    Logger.notice(tag, strings[9]);
                }

                return true;
            }
        }
    }

    /**
     * Return the cached service path, initializing it from the configuration when empty.
     *
     * @return path
     */
    private static String getBaseUrl() {
        // If the configured service name is empty, setBaseUrl leaves baseUrl empty, so the lookup
        // is retried on the next call.
        if (StringUtils.isEmpty(baseUrl)) {
            setBaseUrl(CoreConfig.getServiceName());
        }

        return baseUrl;
    }

    /**
     * Empty the data cache file; delete it when it cannot be emptied.
     */
    private static void deleteCacheFile(Context context) {
        // The in-memory copy is dropped first, so the next processReports rereads the file.
        cache = null;
        // Deletion is tried only when emptying the file through writeJsonFile fails. The deleted
        // name comes from getCacheFileName, and errors from deleteFile are logged, not thrown.
        if (!writeJsonFile(context, strings[11], null)) {
            try {
                if (context.deleteFile(getCacheFileName(strings[11]))) {
                    Logger.error(tag, strings[60] + getCacheFileName(strings[11]));
                }

            } catch (IllegalArgumentException e) {
                Logger.error(tag, strings[61] + e.getMessage());
            } catch (Exception e) {
                Logger.error(tag, strings[61] + e.getMessage());
            }
        }
    }

    /**
     * Merge the actions into the cache, then report the cache chunk by chunk.
     */
    static void processReports(Context context, JSONArray actions, String requestType) {
        // Runs on the caller's thread and performs blocking file and network work.
        String fileName = strings[11];
        // The file is read only on first use; after that the in-memory cache is trusted over the
        // file.
        if (cache == null) {
            cache = readJsonFile(context, fileName);
        }
        // When cache was loaded, cachedData is that same object, so every put below also changes
        // the in-memory cache.
        JSONObject cachedData = cache;
        if (cachedData == null) {
            cachedData = new JSONObject();
        }
        // New actions are appended after existing entries, so the array stays ordered oldest to
        // newest.
        JSONArray pending = cachedData.optJSONArray(strings[12]);
        if (pending == null) {
            pending = new JSONArray();
        }
        try {
            if (actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++) {
                    pending.put(actions.get(i));
                }
            }
            // Not able to report now: only persist the merged data
            if (!ActionUtil.isNetworkConnected(context)) {
                // While offline the merged array is only persisted; no size check or trimming is
                // done here.
                cachedData.put(strings[12], pending);
                writeJsonFile(context, strings[11], cachedData);
                return;
            }
        } catch (JSONException ignored) {
        }
        if (pending.length() > 0) {
            // Chunks come back newest first, so the newest data is sent first and older data
            // beyond 200K is not sent.
            ArrayList<JSONArray> chunks = splitIntoChunks(pending, 20480);
            // remaining tracks unsent chunks; removeChunk and rewriteCache write exactly this list
            // back to the file.
            ArrayList<JSONArray> remaining = new ArrayList<>();
            remaining.addAll(chunks);
            try {
                Logger.debug(tag, strings[20] + pending.toString().getBytes(strings[13]).length);
            } catch (UnsupportedEncodingException ignored) {
            }
            Logger.debug(tag, strings[22] + chunks.size() + strings[19]);
            boolean stop = false;
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray chunk = chunks.get(i);
                // stop is set only after a 401, so the loop ends at the next chunk.
                if (stop) {
                    return;
                }
                // Empty chunks, possible when one entry exceeds the chunk size, are skipped and
                // dropped from the list.
                if (chunk.length() <= 0) {
                    remaining.remove(chunk);
                    continue;
                }
                try {
                    // The report key temporarily holds only this chunk; rewriteCache later
                    // restores the full remaining set under the same key.
                    cachedData.put(strings[12], chunk);
                } catch (JSONException e) {
                    Logger.debug(tag, strings[24] + e);
                    removeChunk(context, cachedData, chunk, remaining);
                    continue;
                }
                try {
                    // Missing timestamp or device ID keeps all unsent chunks on disk and stops.
                    if (!fillReportFields(cachedData, context)) {
                        rewriteCache(context, cachedData, remaining);
                        return;
                    }
                } catch (Exception e) {
                    Logger.debug(tag, strings[27] + e);
                    rewriteCache(context, cachedData, remaining);
                    return;
                }
                if (cachedData != null) {
                    try {
                        Logger.trace(tag, strings[23] + cachedData.toString(1));
                    } catch (JSONException e) {
                        Logger.trace(tag, strings[23] + cachedData.toString());
                    }
                }
                // Each chunk is a separate synchronous request, and the response code decides what
                // happens to that chunk.
                int code = ReportSender.send(context, cachedData, true);
                // A result line is logged only when requestType matches the name of this SdkType
                // constant; 200 selects the first message.
                if (!TextUtils.isEmpty(requestType) && requestType.equals(SdkType.JANALYTICS.name())) {
                    Logger.info(tag, requestType + strings[26] + (code == 200 ? strings[25] : strings[21]));
                }
                // 200 and -2..-5 drop the chunk, 401 clears the cache and stops,
                // -1, 404, 429, 500 and any other code keep the remaining chunks
                if (code == 200 || code == -2 || code == -3 || code == -4 || code == -5) {
                    removeChunk(context, cachedData, chunk, remaining);
                } else if (code == 401) {
                    // After a 401, all cached data is discarded, including chunks not yet tried.
                    deleteCacheFile(context);
                    stop = true;
                } else {
                    // The chunk stays in remaining and is written back, and the loop goes on to
                    // try the next chunk.
                    rewriteCache(context, cachedData, remaining);
                }
            }
        }
    }

    /**
     * Check whether the given value matches the cached service path.
     */
    public static boolean matchesId(String data) {
        // Refreshes baseUrl, possibly from configuration, before comparing.
        baseUrl = getBaseUrl();
        // An exact, case-sensitive match is needed; an empty value on either side is false.
        return !StringUtils.isEmpty(data) && !StringUtils.isEmpty(baseUrl) ? data.equals(baseUrl) : false;
    }

    /**
     * Get the report URL with the specified path, falling back to the cached service path
     * when the host cannot be resolved.
     *
     * @return URL
     */
    public static String getHostUrl(String serviceName) {
        // Like getHost, but appends the caller's path instead of separator; any failure to resolve
        // returns the cached service path without the given path.
        try {
            InetAddress.getByName(strings[42]);
        } catch (Exception e) {
            return getBaseUrl();
        }

        return strings[43] + strings[42] + serviceName;
    }

    /**
     * Returns the URL-safe, unwrapped Base64 encoding of the string's bytes, or null on failure.
     */
    public static String base64Encode(String data) {
        String encoded = null;

        try {
            // Uses the platform default charset. A null argument throws inside the try and comes
            // back as null.
            byte[] bytes = data.getBytes();
            encoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(strings[29], strings[28]);
        }

        return encoded;
    }

    private static String gzipCompress(String jsonString) {
        String encoded = null;

        try {
            byte[] jsonBytes = jsonString.getBytes(strings[32]);
            ByteArrayOutputStream compressedOut = new ByteArrayOutputStream();
            // The GZIP stream writes into the in-memory buffer.
            OutputStream gout = new GZIPOutputStream(compressedOut);
            gout.write(jsonBytes);
            // Closing the GZIP stream before toByteArray flushes the compressed tail and trailer;
            // reading earlier would give incomplete output.
            gout.close();
            byte[] compressedBytes = compressedOut.toByteArray();
            compressedOut.close();
            // The compressed bytes are turned into a string by ActionUtil.encode; any caught
            // failure returns null.
            encoded = ActionUtil.encode(compressedBytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Maps a file name to the name used in logs and in deletion: the report cache file gets
     * strings[64] and every other name gets strings[63]; an empty name gives null.
     */
    private static String getCacheFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            Logger.debug(tag, strings[36]);
            return null;
        } else {
            return fileName.equals(strings[11]) ? strings[64] : strings[63];
        }
    }
}
