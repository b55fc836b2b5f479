package cn.jiguang.bootstrap;

/**
 * The states of the push channel: {@code a} up (a start asks for it), {@code b} down (a stop asks for it),
 * {@code DEFAULT} the normal run mode.
 */
public enum ChannelType {
    /**
     * DispatchClient uses the same constants for the channel state and for the run mode.
     */
    a, b, DEFAULT
}
