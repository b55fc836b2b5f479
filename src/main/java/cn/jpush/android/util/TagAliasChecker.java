package cn.jpush.android.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Pattern;

import cn.jpush.android.api.ErrorCode;

/**
 * The rules an alias and each tag follow: letters (any script), digits and _!@#$&*+=.| only,
 * at most 40 bytes. An empty alias or an empty tag set is allowed: it clears what was set before.
 */
public final class TagAliasChecker {
    private static final int MAX_BYTES = 40;
    private static final Pattern VALID = Pattern.compile("[\\p{L}\\p{N}_!@#$&*+=.|]+");

    private TagAliasChecker() {
    }

    // 0 when the alias may be sent, else the error code
    public static int checkAlias(String alias) {
        // An empty alias skips the pattern, which needs at least one character.
        if (alias.isEmpty() || isValidTag(alias)) {
            return 0;
        }
        return ErrorCode.INVALID_ALIAS;
    }

    // 0 when every tag may be sent, else the error code
    public static int checkTags(Set<String> tags) {
        for (String tag : tags) {
            // Unlike an alias, an empty tag is refused. An empty set passes because the loop never
            // runs.
            if (TextUtils.isEmpty(tag) || !isValidTag(tag)) {
                return ErrorCode.INVALID_TAGS;
            }
        }
        return 0;
    }

    public static boolean isValidTag(String tag) {
        // The limit is in bytes, not characters: 14 Chinese characters take 42 UTF-8 bytes and
        // fail.
        return VALID.matcher(tag).matches() && tag.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES;
    }
}
