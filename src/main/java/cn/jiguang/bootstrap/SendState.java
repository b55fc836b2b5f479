package cn.jiguang.bootstrap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether the requests queued while the channel was down are being handed to the handler (until message 7307).
 */
final class SendState {
    /**
     * compareAndSet in RequestSender.onConnected lets only one drain start at a time.
     */
    static final AtomicBoolean inProgress = new AtomicBoolean(false);

    private SendState() {
    }
}
