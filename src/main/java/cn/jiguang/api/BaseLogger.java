package cn.jiguang.api;

/**
 * A logger of one part of the library; its messages carry the part's common tag.
 */
public abstract class BaseLogger {
    /**
     * Each subclass gives the one tag that all its part's messages carry.
     */
    public abstract String getCommonTag();
}
