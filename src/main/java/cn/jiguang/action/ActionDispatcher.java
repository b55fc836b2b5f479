package cn.jiguang.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.jiguang.api.JAction;
import cn.jiguang.api.SdkType;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.core.protocol.packet.inbound.Command;
import cn.jiguang.bootstrap.NetworkGate;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.log.Logger;
import cn.jiguang.device.StringUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To dispatch different events based on different situations
 *
 */
public final class ActionDispatcher {

    private static final String[] strings;
    private static ActionDispatcher instance = null;

    static {
        String[] table = new String[13];
        String text = "";
        int step = -1;
        int slot = 0;
        decode:
        while (true) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            int pos = 0;
            // XOR-decode the string
            if (length == 1) {
                chars[pos] = (char) (chars[pos] ^ "hYCg;".charAt(pos % 5));
                pos++;
            }
            while (length > pos) {
                chars[pos] = (char) (chars[pos] ^ "hYCg;".charAt(pos % 5));
                pos++;
            }
            text = new String(chars).intern();
            switch (step) {
                case 0:
                    table[slot] = text;
                    text = "";
                    step = 1;
                    slot = 2;
                    break;
                case 1:
                    table[slot] = text;
                    text = "";
                    step = 2;
                    slot = 3;
                    break;
                case 2:
                    table[slot] = text;
                    text = "";
                    step = 3;
                    slot = 4;
                    break;
                case 3:
                    table[slot] = text;
                    text = "";
                    step = 4;
                    slot = 5;
                    break;
                case 4:
                    table[slot] = text;
                    text = "";
                    step = 5;
                    slot = 6;
                    break;
                case 5:
                    table[slot] = text;
                    text = "";
                    step = 6;
                    slot = 7;
                    break;
                case 6:
                    table[slot] = text;
                    text = "";
                    step = 7;
                    slot = 8;
                    break;
                case 7:
                    table[slot] = text;
                    text = "";
                    step = 8;
                    slot = 9;
                    break;
                case 8:
                    table[slot] = text;
                    text = "";
                    step = 9;
                    slot = 10;
                    break;
                case 9:
                    table[slot] = text;
                    text = "";
                    step = 10;
                    slot = 11;
                    break;
                case 10:
                    table[slot] = text;
                    text = "";
                    step = 11;
                    slot = 12;
                    break;
                case 11:
                    table[slot] = text;
                    strings = table;
                    actions = new HashMap();
                    registerAction(SdkConstants.DEFAULT_ACTION_ID, ActionEntry.class.getName());
                    break decode;
                default:
                    table[slot] = text;
                    text = "";
                    step = 0;
                    slot = 1;
                    break;
            }
        }
    }

    public static HashMap<String, JAction> actions;

    /**
     * Singleton, use {@link #getInstance()}
     */
    private ActionDispatcher() {
    }

    public static ActionDispatcher getInstance() {
        if (null == instance) {
            instance = new ActionDispatcher();
        }
        return instance;
    }

    /**
     * Broadcast the system event to every registered action
     *
     * @param context  Context
     * @param type     The type of system event
     * @param interval The interval of system event
     */
    public static void dispatchEvent(Context context, long type, int interval) {
        for (Map.Entry<String, JAction> entry : actions.entrySet()) {
            JAction action = entry.getValue();
            if (null != action) {
                action.onEvent(context, type, interval);
            }
        }
    }

    /**
     * Dispatch upper layer order to the first action supporting its command
     *
     * @param context Context
     * @param command The command of upper layer
     * @param buff    upper layer package
     */
    public static void dispatchCommand(Context context, Command command, ByteBuffer buff) {
        for (Map.Entry<String, JAction> entry : actions.entrySet()) {
            JAction action = entry.getValue();
            if (action != null && action.isSupportedCMD(command.getCmd())) {
                long time = action.dispatchMessage(context, NetworkGate.connection.get(), command.getCmd(), command, buff);
                command.setDispatchResult(time);
                StateHolder.getInstance().recordCommand(entry.getKey(), command);
                break;
            }
        }
    }

    /**
     * Run the action
     *
     * @param actionId The id of one action
     * @param context  Context
     * @param delay    delay time to run this task
     * @param data     data to Bundle
     */
    public static void runAction(Context context, String actionId, long delay, Bundle data, Handler handler) {
        JAction action = actions.get(actionId);
        if (action != null) {
            action.onActionRun(context, delay, data, handler);
        }
    }

    /**
     * Handle upper layer input message
     * <p/>
     * An empty action id sends the message to every registered action
     *
     * @param context Context
     * @param actionId  The id of one action
     * @param object  object to transfer
     */
    public static void sendMessage(Context context, String actionId, Object object) {
        Logger.debug(strings[1], strings[0] + actionId);
        if (StringUtils.isEmpty(actionId)) {
            for (Map.Entry<String, JAction> entry : actions.entrySet()) {
                JAction action = entry.getValue();
                action.handleMessage(
                        context,
                        StateHolder.getInstance().getCurrentSeq(),
                        object);
            }
        } else {
            JAction action = actions.get(actionId);
            if (action != null) {
                action.handleMessage(
                        context,
                        StateHolder.getInstance().getCurrentSeq(),
                        object);
            }
        }
    }

    /**
     * Register an action by instantiating the given class
     *
     * @param actionId  The id of one action
     * @param type      The class name of the action
     */
    public static void registerAction(String actionId, String type) {
        Logger.debug(strings[1], strings[2] + actionId + strings[3] + type);
        if (!ActionDispatcher.actions.containsKey(actionId)) {
            try {
                Class actionType = Class.forName(type);
                Object actionInstance = actionType.newInstance();
                if (actionInstance instanceof JAction) {
                    ActionDispatcher.actions.put(actionId, (JAction) actionInstance);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.warn(strings[1], strings[4]);
        }
    }

    /**
     * get service interface
     *
     * @param actionId The id of one action
     * @param type     The type of binder
     */
    public static IBinder getBinder(String actionId, String type) {
        IBinder ibinder = null;
        JAction action = actions.get(actionId);
        if (action != null) {
            ibinder = action.getBinderByType(type);
        }
        return ibinder;
    }

    /**
     * dispatch timeout message to every registered action
     *
     * @param context  Context
     * @param type     the type of action
     * @param interval short delay to start timer
     */
    public static void dispatchTimeOut(Context context, long type, int interval) {
        for (Map.Entry<String, JAction> entry : actions.entrySet()) {
            JAction action = entry.getValue();
            if (null != action) {
                action.dispatchTimeOutMessage(context, NetworkGate.connection.get(), type, interval);
            }
        }
    }

    /**
     * Get the version of the SDK
     * <p/>
     * Returns the version reported by the registered action, or the default one
     *
     * @param sdkName        jiguang sdk
     * @param sdkDefVersion  default version
     */
    public static String checkSdkVersion(String sdkName, String sdkDefVersion) {
        if (actions.containsKey(sdkName)) {
            JAction action = actions.get(sdkName);
            if (null != action) {
                if (!TextUtils.isEmpty(action.getSdkVersion())) {
                    sdkDefVersion = action.getSdkVersion();
                } else {
                    Logger.debug(strings[1], sdkName + strings[7] + action.getSdkVersion());
                }
            } else {
                Logger.debug(strings[1], sdkName + strings[5]);
            }
        } else {
            Logger.debug(strings[1], sdkName + strings[6]);
        }
        return sdkDefVersion;
    }

    public final boolean fillVersions(JSONObject obj) {
        if (obj == null) {
            Logger.error(strings[1], strings[8]);
            return false;
        }

        try {
            obj.put(strings[10], checkSdkVersion(SdkType.JPUSH.name(), ""));
            obj.put(strings[9], checkSdkVersion(SdkType.JCORE.name(), ""));
            obj.put(strings[12], checkSdkVersion(SdkType.JSHARE.name(), ""));
            obj.put(strings[11], checkSdkVersion(SdkType.JANALYTICS.name(), ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
}
