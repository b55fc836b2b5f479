package cn.jiguang.api;

// The SDKs of the family; callers use their names (name()) as keys of the version checks.
public enum SdkType {
    /**
     * Renaming a constant changes its key; DeviceInfo looks up the push action by JPUSH's name.
     */
    JPUSH, JCORE, JSHARE, JANALYTICS
}
