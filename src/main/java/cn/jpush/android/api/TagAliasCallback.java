package cn.jpush.android.api;

import java.util.Set;

/**
 * What a caller of TagAliasHelper.setTagAlias is told once its request is answered or refused.
 */
public interface TagAliasCallback {

    /**
     * code is 0 on success, otherwise a server code or an ErrorCode value.
     */
    void gotResult(int code, String alias, Set<String> tags);
}
