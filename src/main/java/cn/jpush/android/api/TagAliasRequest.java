package cn.jpush.android.api;

import java.util.Set;

/**
 * One caller's tag and alias request, kept by its request id until its answer comes.
 */
public class TagAliasRequest {
    public final String alias;
    public final Set<String> tags;
    public final TagAliasCallback callback;

    /**
     * The alias and tags are handed back unchanged to callback.gotResult together with the result.
     */
    public TagAliasRequest(String alias, Set<String> tags, TagAliasCallback callback) {
        this.alias = alias;
        this.tags = tags;
        this.callback = callback;
    }
}
