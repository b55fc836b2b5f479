/*
 * Validates and dispatches tag and alias set requests. setTagAlias is the caller-facing entry: it
 * answers through the callback when push is stopped or not ready, otherwise draws a request id,
 * registers the callback under it with TagAliasOperator and hands alias, tag list and id to
 * ServiceInterface. processSetRequest takes a Bundle with those three values and applies a shared
 * rate limit, alias and tag checks and a 7000-byte tag limit, reporting each rejection as a
 * broadcast keyed by the request id. Accepted data goes as JSON in a TagAliasCommand to the
 * ResultCallback. All keys and messages come from the strings table built in the static
 * initializer.
 */
package cn.jpush.android.tagalias;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.android.PushRuntime;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasRequest;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.TagAliasOperator;
import cn.jpush.android.c.ExternalStorage;
import cn.jiguang.log.Logger;
import cn.jpush.android.util.TagAliasChecker;
import cn.jpush.protocol.TagAliasCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagAliasHelper {

    /**
     * Table of 25 entries filled once by the static initializer; indexes 11 and 12 serve both as
     * Bundle keys and as JSON keys, 22 to 24 as broadcast action and extra keys, and 2 as the log
     * tag.
     */
    public static final String[] strings;
    /**
     * Arrival times in milliseconds of recently accepted set requests, oldest at the head; shared
     * by every caller of processSetRequest and left with at most 10 entries after each accepted
     * call.
     */
    private static final ConcurrentLinkedQueue<Long> recentRequestTimes;

    /**
     * Returns null for null and the same instance for an empty set; otherwise a new
     * insertion-ordered set of the non-empty tags that pass isValidTag, logging each rejected one.
     * Once 1000 tags are kept it returns at once, so later tags are neither checked nor logged.
     */
    public static Set<String> filterValidTags(Set<String> tags) {
        // 过滤掉非法的标签
        if (tags == null) {
            return null;
        }
        if (tags.isEmpty()) {
            return tags;
        }
        Set<String> filteredTags = new LinkedHashSet<String>();
        int tagCount = 0;
        Iterator<String> tagIterator = tags.iterator();
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            if (!TextUtils.isEmpty(tag) && TagAliasChecker.isValidTag(tag)) {
                filteredTags.add(tag);
                tagCount++;
                if (tagCount >= 1000) {
                    Logger.warn(strings[2], strings[20]);
                    return filteredTags;
                }
            } else {
                Logger.critical(strings[2], strings[19] + tag);
            }
        }
        return filteredTags;
    }

    /**
     * Reports a result code for a request id as a broadcast in the PushRuntime category; any
     * Throwable raised while building or sending it is only logged, so callers never see a failure
     * here.
     */
    private static void sendResultBroadcast(Context context, int resultCode, long requestId) {
        try {
            Intent intent = new Intent();
            intent.addCategory(PushRuntime.category);
            intent.setAction(strings[22]);
            intent.putExtra(strings[23], resultCode);
            intent.putExtra(strings[24], requestId);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            Logger.warn(strings[2], strings[21] + t.getMessage());
        }
    }

    public static void processSetRequest(Context context, Bundle extras, ResultCallback resultCallback) {
        // 从bundle中提取别名、标签和rid
        String alias = extras.getString(strings[12]);
        ArrayList<String> tagList = extras.getStringArrayList(strings[11]);
        // A missing id reads as 0, which then keys every broadcast for this request.
        long requestId = extras.getLong(strings[10], 0L);
        Set<String> tags = null;
        if (tagList != null) {
            // Copying into a HashSet drops duplicate tags and the list order, so the joined text
            // below may list tags in a different order than received.
            tags = new HashSet<String>(tagList);
        }

        // 速率限制：10秒内最多10次
        long currentTime = System.currentTimeMillis();
        // The limit is checked before validation, so requests later rejected as invalid still use
        // up a slot.
        if (!checkRateLimit(currentTime)) {
            Logger.notice(strings[2], strings[9]);
            sendResultBroadcast(context, ErrorCode.TOO_FREQUENT, requestId);
            return;
        }

        // 验证
        int result = 0;
        if (alias != null) {
            result = TagAliasChecker.checkAlias(alias);
            if (result != 0) {
                Logger.debug(strings[2], strings[16] + alias + strings[7]);
                sendResultBroadcast(context, result, requestId);
                return;
            }
        }
        if (tags != null) {
            result = TagAliasChecker.checkTags(tags);
            if (result != 0) {
                Logger.debug(strings[2], strings[6]);
                sendResultBroadcast(context, result, requestId);
                return;
            }
        }

        // 没有可用的alias和tag时直接返回错误
        String tagsText = joinTags(tags);
        if (alias == null && tagsText == null) {
            Logger.critical(strings[2], strings[8]);
            sendResultBroadcast(context, ErrorCode.EMPTY_TAG_ALIAS, requestId);
            return;
        }

        // 校验tag总字节长度
        if (null != tagsText) {
            int totalBytes = 0;
            tagsText = tagsText.replaceAll("", "");
            if (!TextUtils.isEmpty(tagsText)) {
                // getBytes uses the platform default charset, so the limit counts encoded bytes
                // rather than characters: with Android's UTF-8 default, 3000 three-byte characters
                // give 9000 bytes and fail the 7000 limit.
                totalBytes += tagsText.getBytes().length;
            }
            Logger.verbose(strings[2], strings[17] + totalBytes);
            if (totalBytes > 7000) {
                sendResultBroadcast(context, ErrorCode.TAGS_TOO_LONG, requestId);
                Logger.warn(strings[2], strings[14]);
                return;
            }
        }

        Logger.debug(strings[2], strings[15] + alias + strings[5] + tagsText);

        JSONObject json = new JSONObject();
        try {
            // Only present values go into the JSON, reusing the Bundle keys as field names.
            if (alias != null) {
                json.put(strings[12], alias);
            }
            if (tagsText != null) {
                json.put(strings[11], tagsText);
            }

            String payload = json.toString();
            TagAliasCommand cmd = new TagAliasCommand(requestId, JCoreInterface.getAppKey(), payload);
            // Without a callback nothing is sent and no broadcast is made, so no result is
            // reported for this id.
            if (resultCallback == null) {
                Logger.error(strings[2], strings[4]);
            } else {
                resultCallback.sendRequest(cmd, 20000);
            }
        } catch (JSONException e) {
            Logger.notice(strings[2], strings[13] + e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order: a null context throws, and a stopped push service or a
     * not-ready runtime each report through the callback and return before any request id is
     * drawn.
     */
    public static void setTagAlias(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException(strings[3]);
        }
        // In debug mode missing external storage is only logged; the request goes on.
        if (JCoreInterface.getDebugMode()) {
            if (!ExternalStorage.isAvailable(context)) {
                Logger.debug(strings[2], strings[0]);
            }
        }

        TagAliasRequest request = new TagAliasRequest(alias, tags, callback);

        if (ServiceInterface.isPushStopped(context)) {
            if (request.callback != null) {
                request.callback.gotResult(ErrorCode.PUSH_STOPPED, request.alias, request.tags);
            }
            return;
        }

        // From here on the calls below receive the application context rather than the one passed
        // in.
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        if (!PushRuntime.isReady(context)) {
            if (request.callback != null) {
                request.callback.gotResult(ErrorCode.NOT_READY, request.alias, request.tags);
            }
            return;
        }

        // 有回调时保存rid与请求的映射
        long rid = JCoreInterface.getNextRid();

        if (request.callback != null) {
            // The callback is registered under the id before the request is sent, so a result
            // arriving for that id can find it; requests without a callback are sent but not
            // tracked.
            TagAliasOperator.getInstance().addRequest(rid, request);
        }

        Logger.info(strings[2], strings[1] + rid);

        TagAliasOperator.getInstance().init(context);

        ArrayList<String> tagList = null;
        if (tags != null) {
            // The set is copied into a list for sending; a null tag set stays null.
            tagList = new ArrayList<String>(tags);
        }
        ServiceInterface.sendTagAlias(context, alias, tagList, rid);
    }

    /**
     * Accepts unless 10 accepted times are queued and the oldest is at most 10000 ms before now.
     * Example: accepted calls at 0, 1000, ..., 9000 ms; a call at 9500 is refused (9500 - 0 <=
     * 10000) and not recorded, while one at 10001 drops time 0 and is queued.
     */
    private static boolean checkRateLimit(long currentTime) {
        if (recentRequestTimes.size() >= 10) {
            // 若当前时间与最早一次请求相差不超过10秒，则丢弃请求
            long firstRequestTime = recentRequestTimes.element();
            if (currentTime - firstRequestTime <= 10000) {
                return false;
            }
            // 移除旧的请求
            while (recentRequestTimes.size() >= 10) {
                recentRequestTimes.poll();
            }
        }
        recentRequestTimes.offer(currentTime);
        return true;
    }

    /**
     * Returns null for null, an empty string for an empty set, and otherwise the valid tags
     * concatenated in iteration order, capped at 1000; if no tag is valid the result is null.
     */
    public static String joinTags(Set<String> tags) {
        if (tags == null) {
            return null;
        }
        if (tags.isEmpty()) {
            return "";
        }

        String result = null;
        int tagCount = 0;
        Iterator<String> tagIterator = tags.iterator();
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            if (!TextUtils.isEmpty(tag) && TagAliasChecker.isValidTag(tag)) {
                if (result != null) {
                    result = result + "" + tag;
                } else {
                    result = tag;
                }
                tagCount++;
                if (tagCount >= 1000) {
                    break;
                }
            } else {
                Logger.critical(strings[2], strings[18] + tag);
            }
        }
        return result;
    }

    static {
        // 字符串按位置循环异或解密
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] s = new String[25];
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // positions 0 and 5 share the key 91.
        for (int n = 0; n < s.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            s[n] = new String(chars);
        }
        s[0] = s[0].intern();
        s[1] = s[1].intern();
        s[2] = s[2].intern();
        s[3] = s[3].intern();
        s[4] = s[4].intern();
        s[5] = s[5].intern();
        s[6] = s[6].intern();
        s[7] = s[7].intern();
        s[8] = s[8].intern();
        s[9] = s[9].intern();
        s[10] = s[10].intern();
        s[11] = s[11].intern();
        s[12] = s[12].intern();
        s[13] = s[13].intern();
        s[14] = s[14].intern();
        s[15] = s[15].intern();
        s[16] = s[16].intern();
        s[17] = s[17].intern();
        s[18] = s[18].intern();
        s[19] = s[19].intern();
        s[20] = s[20].intern();
        s[21] = s[21].intern();
        s[22] = s[22].intern();
        s[23] = s[23].intern();
        s[24] = s[24].intern();
        // The table is assigned only after all 25 entries are filled, and the rate-limit queue is
        // created in the same initializer, so both exist before any method runs.
        strings = s;
        recentRequestTimes = new ConcurrentLinkedQueue<Long>();
    }
}
