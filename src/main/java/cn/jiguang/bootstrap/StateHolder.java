/*
 * Keeps one process-wide controller for a long-lived network connection. It starts a connection
 * task on a single-thread executor and reacts to connect, disconnect, heartbeat-response and
 * heartbeat-timeout events. Heartbeats and reconnects are scheduled as delayed messages on a
 * MessageHandler that runs on its own HandlerThread. init must run before most other methods,
 * because context and handler are only set there. The static running flag, the retry and failure
 * counters and NetworkGate's shared connection value together decide whether to connect, wait, or
 * back off. Log text, bundle keys and the thread name come from the static strings table, which is
 * filled when the class loads.
 */
package cn.jiguang.bootstrap;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.analytics.collect.Collector;
import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.core.action.ActionStore;
import cn.jiguang.action.DeviceInfo;
import cn.jiguang.action.DispatchClient;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.protocol.packet.StatusResponse;
import cn.jiguang.core.protocol.packet.codec.PacketEncoder;
import cn.jiguang.core.protocol.packet.inbound.Command;
import cn.jiguang.core.report.ReportManager;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StateHolder {
    /**
     * Connection task last submitted by connect. It is stopped before its executor is shut down,
     * and before a reconnect is scheduled after repeated heartbeat failures.
     */
    NetworkGate currentTask;
    /**
     * Created in init and null until then; recordCommand and stop check for that. Every timer in
     * this class (1004, 1005, 1011, 1022, 1032) is a delayed message on this handler, so removing
     * or checking a code here cancels or detects that timer.
     */
    MessageHandler handler;
    Context context;
    /**
     * Held weakly so this singleton does not keep the service object reachable. It is only
     * replaced when a non-null service is given.
     */
    private WeakReference<Service> serviceRef;
    /**
     * Set to the wall-clock time of each heartbeat response for the current connection.
     * sendHeartbeat skips a non-forced send within 30 000 ms of it.
     */
    long lastActiveTime;
    /**
     * Static and shared through isRunning. It is true from onConnected until onDisconnected or
     * stop, and together with the connection value it separates a pending session from a live one.
     */
    static boolean running = false;
    /**
     * A value of 102 makes connect refuse to start a task.
     */
    private int mode;
    /**
     * Exponent of the reconnect backoff. onConnected and stop reset it to 0, and each
     * onDisconnected raises it by one.
     */
    int retryCount = 0;
    /**
     * Consecutive missed heartbeats. It is reset by a response, a connect, a disconnect or stop,
     * and it counts as too many once it exceeds 1.
     */
    int failCount = 0;
    /**
     * Single-thread executor that runs currentTask. connect replaces it each time it starts a new
     * task.
     */
    ExecutorService executor;
    private int level;
    private static StateHolder instance;
    /**
     * Guards lazy creation of instance, so concurrent first callers all receive the same object.
     */
    private static Object lock = new Object();

    private StateHolder() {
    }

    public static StateHolder getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new StateHolder();
            }
            return instance;
        }
    }

    /**
     * Runs once a connection is established. Both counters are zeroed, so a later disconnect
     * starts the backoff at its shortest delay. It then arms message 1005 for 15 000 ms and 1032
     * for 2 000 ms, and reports event code 1 for this connection to ActionDispatcher.
     */
    static void onConnected(StateHolder holder, long connection) {
        Logger.trace(strings[2], strings[46] + connection);
        running = true;
        holder.retryCount = 0;
        holder.failCount = 0;
        DispatchClient.notifyState(holder.context.getApplicationContext(), ChannelType.a);
        holder.handler.sendEmptyMessageDelayed(1005, 15000L);
        RequestSender.getInstance().onConnected();
        holder.handler.sendEmptyMessageDelayed(1032, 2000L);
        Collector.onConnected(holder.context);
        ActionDispatcher.dispatchEvent(holder.context, connection, 1);
    }

    /**
     * Only logs the connection value and the error code; no state changes.
     */
    static void onConnectionError(StateHolder holder, long connection, int code) {
        Logger.trace(strings[2], strings[34] + connection + strings[35] + code);
    }

    /**
     * Static entry point into the private shutdownExecutor for callers that only hold the holder
     * instance.
     */
    static void releaseExecutor(StateHolder holder, ExecutorService service) {
        holder.shutdownExecutor(service);
    }

    /**
     * Builds and sends one heartbeat packet on the current connection. Without force, a call made,
     * for example, 12 000 ms after the last response returns at once because that is under 30 000
     * ms. With force, the throttle is skipped, but nothing is sent unless NetworkGate is not
     * closing and running is true.
     */
    static void sendHeartbeat(StateHolder holder, boolean force) {
        if (!force && System.currentTimeMillis() - holder.lastActiveTime < 30000L) {
            Logger.verbose(strings[2], strings[52]);
            return;
        }
        Logger.trace(strings[2], strings[48]);
        // Drops any queued 1005, so it cannot trigger a second heartbeat right after this one.
        holder.handler.removeMessages(1005);
        if (!NetworkGate.closing.get() && running) {
            long userId = CoreConfig.getUserId();
            int sessionId = CoreConfig.getSessionId();
            long instanceId = CoreConfig.getInstanceId();
            short serial = DeviceInfo.getInstance().nextSerial();
            Logger.info(strings[2], strings[47] + instanceId + strings[50] + serial);
            // Fields written below take 2+1+1+8+4+8+1 = 25 bytes. The two-byte slot at offset 0 is
            // reserved first and overwritten afterwards.
            OutputDataUtil util = new OutputDataUtil(20480);
            util.writeU16(0);
            util.writeU8(4);
            util.writeU8(NetworkGate.HEARTBEAT);
            util.writeU64(userId);
            util.writeU32(sessionId);
            util.writeU64(instanceId);
            util.writeU8(serial);
            // the leading length field is filled in once the body is written
            util.writeU16At(util.current(), 0);
            // If encoding yields null, nothing is sent and only an error is logged, but the 1022
            // timer below is still armed.
            byte[] packet = PacketEncoder.encode(util.toByteArray(), PacketEncoder.PLAIN);
            if (packet != null) {
                Protocol.SendData(NetworkGate.connection.get(), packet, 3);
            } else {
                Logger.error(strings[2], strings[51]);
            }
            // Arms 1022 only when none is pending, so repeated heartbeats keep the earliest
            // deadline instead of queueing several. onHeartbeatResponse removes it.
            if (!holder.handler.hasMessages(1022)) {
                holder.handler.sendEmptyMessageDelayed(1022, 10000L);
            }
            return;
        }
        Logger.verbose(strings[2], strings[49]);
    }

    public static void putExtra(String key, Object value) {
        // Delegates to the RequestSender singleton, which init wires to this handler.
        RequestSender.getInstance().put(key, value);
    }

    // An inbound command an action handled: the request id the action answered goes to the request waiting for it.
    public final void recordCommand(String actionId, Command command) {
        if (handler == null) {
            return;
        }
        // Message 7402 carries the command as its object. The action id and the command's dispatch
        // result travel in the bundle under keys taken from MessageHandler.labels. Nothing is sent
        // before init has created the handler.
        Message message = Message.obtain(handler, 7402, command);
        message.getData().putString(MessageHandler.labels[10], actionId);
        message.getData().putLong(MessageHandler.labels[7], command.getDispatchResult());
        message.sendToTarget();
    }

    /**
     * Stops the running task first, then shuts the executor down gracefully. It waits up to 100
     * ms, forces shutdownNow, and waits another 100 ms, so the caller blocks for at most about 200
     * ms plus task-stop time. A null executor is ignored.
     */
    private void shutdownExecutor(ExecutorService oldExecutor) {
        Logger.verbose(strings[2], strings[38]);
        if (oldExecutor == null) {
            return;
        }
        if (currentTask != null) {
            currentTask.stop();
        }
        oldExecutor.shutdown();
        try {
            if (!oldExecutor.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                oldExecutor.shutdownNow();
                if (!oldExecutor.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                    Logger.verbose(strings[2], strings[36]);
                }
            }
        } catch (InterruptedException e) {
            oldExecutor.shutdownNow();
            Logger.verbose(strings[2], strings[37]);
            // Re-sets the interrupt flag that awaitTermination cleared, so code above this call
            // can still see the interruption.
            Thread.currentThread().interrupt();
        }
        Logger.verbose(strings[2], strings[39]);
    }

    public static void sendData(byte[] data, String priority, int messageType) {
        // Hands the payload, priority and type to RequestSender's queue. Sending happens there,
        // not here.
        RequestSender.getInstance().enqueue(data, priority, messageType);
    }

    /**
     * Handles loss of a connection. If no connection value remains and CoreConfig marks the
     * service stopped, it returns without notifying or reconnecting. Otherwise it reports event
     * -1, shuts the executor down and schedules a retry when the network is up. retryCount is
     * raised after scheduleRetry, so the first disconnect uses exponent 0, which gives 3 000 ms.
     */
    static void onDisconnected(StateHolder holder, long connection) {
        Logger.trace(strings[2], strings[22] + connection);
        running = false;
        RequestSender.getInstance().onDisconnected();
        if (NetworkGate.connection.get() == 0L && CoreConfig.isStopped(holder.context)) {
            Logger.info(strings[2], strings[23]);
            return;
        }
        ActionDispatcher.dispatchEvent(holder.context, connection, -1);
        holder.failCount = 0;
        DispatchClient.notifyState(holder.context.getApplicationContext(), ChannelType.b);
        holder.shutdownExecutor(holder.executor);
        if (ActionUtil.isNetworkConnected(holder.context.getApplicationContext())) {
            holder.scheduleRetry();
        }
        holder.retryCount++;
    }

    /**
     * Runs when a heartbeat went unanswered, and does nothing until DeviceInfo reports ready.
     * Example: on a live connection the first miss sets failCount to 1, and 1005 is re-armed in 5
     * 000 ms. The second miss makes it 2, which counts as too many, so the task is stopped and a
     * reconnect is scheduled. While a session is still pending, it only re-checks after 10 000 ms.
     */
    static void onHeartbeatTimeout(StateHolder holder) {
        if (!DeviceInfo.getInstance().isReady()) {
            Logger.verbose(strings[2], strings[24]);
            return;
        }
        holder.failCount++;
        Logger.trace(strings[2], strings[26] + holder.failCount);
        Logger.debug(strings[2], strings[25]);
        if (isSessionPending()) {
            Logger.trace(strings[2], strings[28]);
            holder.handler.sendEmptyMessageDelayed(1005, 10000L);
            return;
        }
        if (running && !holder.hasTooManyFailures()) {
            Logger.trace(strings[2], strings[27]);
            holder.handler.sendEmptyMessageDelayed(1005, 5000L);
            return;
        }
        if (holder.currentTask != null) {
            holder.currentTask.stop();
        }
        holder.scheduleRetry();
    }

    /**
     * Ignores responses whose connection value differs from the current one, so a reply on an
     * older connection cannot reset the timers. A matching response cancels the 1022 deadline,
     * refreshes lastActiveTime, clears failCount and reports event 19.
     */
    static void onHeartbeatResponse(StateHolder holder, long connection) {
        Logger.trace(strings[2], strings[5] + connection);
        if (connection != NetworkGate.connection.get()) {
            Logger.info(strings[2], strings[6]);
            return;
        }
        if (holder.handler.hasMessages(1022)) {
            holder.handler.removeMessages(1022);
        }
        holder.lastActiveTime = System.currentTimeMillis();
        holder.failCount = 0;
        ActionDispatcher.dispatchEvent(holder.context, connection, 19);
    }

    public static boolean isRunning() {
        return running;
    }

    public static long getCurrentSeq() {
        // Returns NetworkGate's shared connection value; 0 means no connection.
        return NetworkGate.connection.get();
    }

    final boolean hasTooManyFailures() {
        // True from the second consecutive miss onward (failCount 2 or more).
        return failCount > 1;
    }

    static boolean isSessionPending() {
        // True when a connection value exists but onConnected has not set running yet, or running
        // was cleared while the value remained.
        return NetworkGate.connection.get() != 0 && !running;
    }

    /**
     * Arms reconnect message 1011 with exponential backoff, only when the network is up and
     * DispatchClient is not suspended. The delay is 3000·2^retryCount ms, capped at half the
     * heartbeat interval times 1000. With an interval of 50 the cap is 25 000: retryCount 0→3 000,
     * 1→6 000, 2→12 000, 3→24 000, 4→25 000. Once retryCount reaches 5, only Wi-Fi keeps retrying.
     */
    final void scheduleRetry() {
        Logger.trace(strings[2], strings[41] + retryCount);
        if (ActionUtil.isNetworkConnected(context.getApplicationContext()) && !DispatchClient.isSuspended()) {
            // The active network type is read only to decide between Wi-Fi and other networks in
            // the give-up check below.
            int networkType = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType();
            // On Wi-Fi retryCount keeps growing. The double-to-int cast then saturates at
            // Integer.MAX_VALUE, and the cap below still bounds the delay.
            int base = (int) (3 * Math.pow(2, retryCount) * 1000);
            int cap = CoreConfig.getHeartbeatInterval() * 1000 / 2;
            int delayMs = base > cap ? cap : base;
            if (retryCount >= 5 && networkType != ConnectivityManager.TYPE_WIFI) {
                Logger.info(strings[2], strings[40]);
                return;
            }
            // Keeps an already pending 1011 rather than adding a second one, so at most one
            // reconnect timer exists at a time.
            if (!handler.hasMessages(1011)) {
                Logger.trace(strings[2], strings[43] + delayMs);
                handler.sendEmptyMessageDelayed(1011, delayMs);
            } else {
                Logger.info(strings[2], strings[42]);
            }
        }
    }

    public final void setMode(int mode) {
        // Only the value 102 has an effect in this class, in connect.
        this.mode = mode;
    }

    public final void setService(Service service) {
        // A null service leaves any earlier reference in place.
        if (service != null)
            serviceRef = new WeakReference<>(service);
    }

    /**
     * Set only after init finishes, so a call with a null context can be repeated later.
     */
    private boolean initialized = false;
    private HandlerThread handlerThread;

    /**
     * One-time setup that stores the application context, starts or reuses a live HandlerThread
     * and builds the MessageHandler on its looper. If that throws, the handler falls back to the
     * main looper. RequestSender is given the same context and handler, so queued sends and timers
     * share one thread.
     */
    public final void init(Context context) {
        if (initialized) {
            return;
        }
        if (context == null) {
            Logger.info(strings[2], strings[45]);
            return;
        }
        this.context = context.getApplicationContext();

        try {
            if (handlerThread == null || !handlerThread.isAlive()) {
                handlerThread = new HandlerThread(strings[44]);
                handlerThread.start();
            }
            this.handler = new MessageHandler(this, getLooper());
        } catch (Exception e) {
            this.handler = new MessageHandler(this, Looper.getMainLooper());
        }
        RequestSender.getInstance().init(this.context, this.handler);
        initialized = true;
    }

    private Looper getLooper() {
        // HandlerThread.getLooper waits for a started thread's looper and returns null if the
        // thread is not alive. In that case the main looper is used.
        return handlerThread.getLooper() == null ? Looper.getMainLooper() : handlerThread.getLooper();
    }

    /**
     * Handles an external trigger. It does nothing while CoreConfig marks the service stopped, and
     * otherwise holds a wake lock for the duration. The action string from the extras is compared
     * with ChannelType names. Type a starts a connection if none exists, and otherwise posts 1006.
     * Type b and unknown values are only logged.
     */
    public final void onAction(Bundle extras) {
        if (CoreConfig.isStopped(context)) {
            Logger.notice(strings[2], strings[11]);
            return;
        }
        ActionUtil.acquireWakeLock(context);
        String action = extras.getString(strings[21]);
        if (StringUtils.isEmpty(action)) {
            Logger.info(strings[2], strings[18]);
        } else {
            if (action.equals(ChannelType.a.name())) {
                Logger.info(strings[2], strings[19]);
                if (NetworkGate.connection.get() == 0) {
                    tryStart();
                } else {
                    handler.sendEmptyMessage(1006);
                }
            } else if (action.equals(ChannelType.b.name())) {
                Logger.info(strings[2], strings[17]);
            } else {
                Logger.info(strings[2], strings[20]);
            }
        }
        ActionUtil.releaseWakeLock();
    }

    public final void handleResponse(JResponse response, long seq) {
        // The response must be a StatusResponse, or the cast throws ClassCastException.
        int code = ((StatusResponse) response).getCode();
        // Code 2 posts message 7303 through DispatchClient with the sequence value and stops
        // there.
        if (code == 2) {
            Logger.info(strings[2], strings[3]);
            DispatchClient.send(Message.obtain(handler, 7303), seq);
            return;
        }

        if (code == 10) {
            Logger.info(strings[2], strings[1]);
            // Code 10 sets the head's request id to -1. Any other code is only logged.
            response.getHead().setRequestId(-1L);
        } else {
            Logger.notice(strings[2], strings[0] + code);
        }
    }

    /**
     * Clears the stopped flag first, so the connect below is not refused by the stopped check. It
     * runs the action with this handler and connects only when no connection exists.
     */
    public final void reportEvent(String actionId, Bundle bundle) {
        CoreConfig.setStopped(context, false);
        ActionDispatcher.runAction(context, actionId, NetworkGate.connection.get(), bundle, StateHolder.getInstance().handler);
        if (NetworkGate.connection.get() == 0) {
            connect();
        } else {
            Logger.info(strings[2], strings[4]);
        }
    }

    /**
     * Runs the action, then returns early if the device is not registered. Otherwise it marks the
     * service stopped. The finally block stops the service when it is still referenced and calls
     * stop, even if logging throws.
     */
    public final void startWork(String sdkType, Bundle bundle, String tag) {
        ActionDispatcher.runAction(context, sdkType, NetworkGate.connection.get(), bundle, StateHolder.getInstance().handler);
        if (!DeviceInfo.isRegistered()) {
            Logger.info(strings[2], strings[16]);
            return;
        }

        try {
            CoreConfig.setStopped(context, true);
            Logger.info(strings[2], strings[15] + tag);
            if (StringUtils.isEmpty(tag)) {
                // Reached only when the tag is empty, so the formatted message is built with that
                // empty tag.
                Logger.fatal(strings[2], String.format(strings[14], tag));
            }
        } catch (Exception e) {
            // ignored; the service is stopped below either way
        } finally {
            if (serviceRef != null && serviceRef.get() != null) {
                Logger.info(strings[2], strings[13]);
                serviceRef.get().stopSelf();
            }
            stop();
        }
    }

    public final Handler getHandler() {
        // Null until init has run.
        return handler;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Applies a heartbeat request unless the service is stopped. With no connection it just tries
     * to start one. With no tag it posts 1005 at once. With a tag and a delay of, for example, 3
     * 000, it replaces 1005 and 1004 with a single 1004 in 3 000 ms. With a tag and zero delay, it
     * posts 1005 now unless a 1004 is already pending.
     */
    public final void handleConfig(Bundle params) {
        if (CoreConfig.isStopped(context)) {
            Logger.trace(strings[2], strings[11]);
        } else {
            ActionUtil.acquireWakeLock(context);
            if (NetworkGate.connection.get() == 0) {
                tryStart();
            } else {
                int delayMs = params.getInt(strings[33], 0);
                String tag = params.getString(strings[32]);
                if (!StringUtils.isEmpty(tag)) {
                    if (delayMs != 0) {
                        handler.removeMessages(1005);
                        handler.removeMessages(1004);
                        handler.sendEmptyMessageDelayed(1004, delayMs);
                    } else {
                        handler.removeMessages(1005);
                        if (!handler.hasMessages(1004)) {
                            handler.sendEmptyMessage(1005);
                        }
                    }
                } else {
                    handler.sendEmptyMessage(1005);
                }
            }
            ActionUtil.releaseWakeLock();
        }
    }

    /**
     * Cancels every pending message, clears running and both counters, and reports ChannelType b.
     * It stops the task only while a connection value exists, shuts down a live executor and
     * releases ReportManager. It reads context, so init must have run.
     */
    public final void stop() {
        Logger.info(strings[2], strings[53]);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        running = false;
        retryCount = 0;
        failCount = 0;

        DispatchClient.notifyState(context, ChannelType.b);
        if (currentTask != null && NetworkGate.connection.get() != 0) {
            currentTask.stop();
        }

        if (executor != null && !executor.isShutdown()) {
            shutdownExecutor(executor);
        }
        ReportManager.getInstance().release();
    }

    /**
     * Does nothing while a session is pending or a connection is live and healthy. Otherwise it
     * clears pending 1011 and 1005, so a queued retry or heartbeat cannot fire against the new
     * attempt, and then connects.
     */
    public final void tryStart() {
        Logger.debug(strings[2], strings[31]);
        if (isSessionPending()) {
            Logger.trace(strings[2], strings[29]);
            return;
        }

        if (running && !hasTooManyFailures()) {
            Logger.trace(strings[2], strings[30]);
            return;
        }

        handler.removeMessages(1011);
        handler.removeMessages(1005);
        connect();
    }

    /**
     * Synchronized, so two callers cannot both build executors. It refuses when the network is
     * down, the service is stopped or mode is 102, and it leaves a task that is still running
     * alone. Otherwise it shuts down the old executor and runs a new NetworkGate, built from the
     * application context and this handler, on a fresh single-thread executor.
     */
    public final synchronized void connect() {
        Logger.trace(strings[2], strings[12] + android.os.Process.myPid());
        if (!ActionUtil.isNetworkConnected(context.getApplicationContext())) {
            Logger.warn(strings[2], strings[8]);
            return;
        }
        if (CoreConfig.isStopped(context)) {
            Logger.trace(strings[2], strings[11]);
            return;
        }
        if (mode == 102) {
            Logger.error(strings[2], strings[7]);
            return;
        }

        if (currentTask != null) {
            Logger.trace(strings[2], strings[10] + currentTask.isRunning());
            if (currentTask.isRunning()) {
                return;
            }
        }
        if (executor != null && !executor.isShutdown()) {
            Logger.trace(strings[2], strings[9]);
            shutdownExecutor(executor);
        }
        executor = Executors.newSingleThreadExecutor();
        currentTask = new NetworkGate(context.getApplicationContext(), handler);
        executor.execute(currentTask);
    }

    /**
     * Stops the held service, cancels the alarm, clears ActionStore and then calls stop, which
     * cancels timers and shuts down the executor.
     */
    public final void onDestroy() {
        if (serviceRef != null && serviceRef.get() != null) {
            Logger.info(strings[2], strings[13]);
            serviceRef.get().stopSelf();
        }
        ActionUtil.cancelAlarm(context);
        ActionStore.clear();
        stop();
    }

    /**
     * Holds 54 entries indexed 0 to 53. Index 2 is used as the log tag throughout, and other
     * indexes give messages, bundle keys and the thread name.
     */
    public static final String[] strings;
    // Builds the string table used for log tags, messages, bundle keys and the thread name.
    static {
        String[] table = new String[54];
        String encoded = "";
        // State -1 selects the default branch first, so the first decoded entry lands in slot 0.
        int state = -1;
        int slot = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending = length == 1 ? 1 : 0;
            while (true) {
                if (pending != 0) {
                    int position = index;
                    while (true) {
                        char ch = chars[index];
                        int keyIndex = position % 5;
                        // Each character is XORed with one of five key values, chosen by its
                        // position modulo 5.
                        chars[index] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 113 : 88 : 40 : 15 : 34));
                        position++;
                        if (length != 0) {
                            break;
                        }
                        index = length;
                    }
                    index = position;
                    pending = 0;
                    continue;
                }
                if (length <= index) {
                    // Decoded text is interned, so equal strings share one instance.
                    String decoded = new String(chars).intern();
                    // Each state stores the decoded entry into the current slot, then advances to
                    // slot state+2 and state+1. Example: state 0 fills slot 1 and moves to slot 2.
                    // State 52 fills slot 53 and leaves the outer loop.
                    switch (state) {
                        case 0:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 2;
                            state = 1;
                            break;
                        case 1:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 3;
                            state = 2;
                            break;
                        case 2:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 4;
                            state = 3;
                            break;
                        case 3:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 5;
                            state = 4;
                            break;
                        case 4:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 6;
                            state = 5;
                            break;
                        case 5:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 7;
                            state = 6;
                            break;
                        case 6:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 8;
                            state = 7;
                            break;
                        case 7:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 9;
                            state = 8;
                            break;
                        case 8:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 10;
                            state = 9;
                            break;
                        case 9:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 11;
                            state = 10;
                            break;
                        case 10:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 12;
                            state = 11;
                            break;
                        case 11:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 13;
                            state = 12;
                            break;
                        case 12:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 14;
                            state = 13;
                            break;
                        case 13:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 15;
                            state = 14;
                            break;
                        case 14:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 16;
                            state = 15;
                            break;
                        case 15:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 17;
                            state = 16;
                            break;
                        case 16:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 18;
                            state = 17;
                            break;
                        case 17:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 19;
                            state = 18;
                            break;
                        case 18:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 20;
                            state = 19;
                            break;
                        case 19:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 21;
                            state = 20;
                            break;
                        case 20:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 22;
                            state = 21;
                            break;
                        case 21:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 23;
                            state = 22;
                            break;
                        case 22:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 24;
                            state = 23;
                            break;
                        case 23:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 25;
                            state = 24;
                            break;
                        case 24:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 26;
                            state = 25;
                            break;
                        case 25:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 27;
                            state = 26;
                            break;
                        case 26:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 28;
                            state = 27;
                            break;
                        case 27:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 29;
                            state = 28;
                            break;
                        case 28:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 30;
                            state = 29;
                            break;
                        case 29:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 31;
                            state = 30;
                            break;
                        case 30:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 32;
                            state = 31;
                            break;
                        case 31:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 33;
                            state = 32;
                            break;
                        case 32:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 34;
                            state = 33;
                            break;
                        case 33:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 35;
                            state = 34;
                            break;
                        case 34:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 36;
                            state = 35;
                            break;
                        case 35:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 37;
                            state = 36;
                            break;
                        case 36:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 38;
                            state = 37;
                            break;
                        case 37:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 39;
                            state = 38;
                            break;
                        case 38:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 40;
                            state = 39;
                            break;
                        case 39:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 41;
                            state = 40;
                            break;
                        case 40:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 42;
                            state = 41;
                            break;
                        case 41:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 43;
                            state = 42;
                            break;
                        case 42:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 44;
                            state = 43;
                            break;
                        case 43:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 45;
                            state = 44;
                            break;
                        case 44:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 46;
                            state = 45;
                            break;
                        case 45:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 47;
                            state = 46;
                            break;
                        case 46:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 48;
                            state = 47;
                            break;
                        case 47:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 49;
                            state = 48;
                            break;
                        case 48:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 50;
                            state = 49;
                            break;
                        case 49:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 51;
                            state = 50;
                            break;
                        case 50:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 52;
                            state = 51;
                            break;
                        case 51:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 53;
                            state = 52;
                            break;
                        case 52:
                            table[slot] = decoded;
                            break decode;
                        default:
                            table[slot] = decoded;
                            encoded = "";
                            slot = 1;
                            state = 0;
                            break;
                    }
                    break;
                }
                pending = 1;
            }
        }
        // Published only after all 54 slots are filled, so every static method that reads strings
        // sees the complete table.
        strings = table;
    }
}
