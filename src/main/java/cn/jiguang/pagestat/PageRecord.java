package cn.jiguang.pagestat;

/**
 * One visit of a page: its name and how long (seconds) it was shown.
 */
final class PageRecord {
    final String name;
    /**
     * Seconds, not milliseconds.
     */
    final long duration;

    PageRecord(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
