/*
 * Routes push-service traffic that arrives through the JAction interface. A static block builds a
 * 49-entry string table at class load, and every log tag, message, intent action, extra key and
 * the SDK version are read from it by index. Network commands 3 and 10 are parsed into responses,
 * and command 3 is handed to ResponseSender; timeouts for command 10 go to ResultCallback.
 * Bundles, action runs and event 19 are delegated to the ServiceHelper singleton. Intents are
 * routed by action to message storage, URI payload handling, connectivity logging,
 * IntentDispatcher or a rebroadcast, and dispatchMessage, onEvent and the intent path first return
 * early when SdkSwitch is off.
 */
package cn.jpush.android.tagalias;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.jiguang.api.JAction;
import cn.jiguang.api.JResponse;
import cn.jpush.android.SdkSwitch;
import cn.jpush.android.api.ApiDispatcher;
import cn.jpush.android.data.PayloadReader;
import cn.jpush.android.data.PushMessage2;
import cn.jpush.android.service.IntentDispatcher;
import cn.jpush.android.service.ServiceHelper;
import cn.jpush.android.service.ServiceInterface;
import cn.jiguang.log.Logger;
import cn.jpush.protocol.ResponseAction;
import cn.jpush.protocol.TagAliasAction;

import java.nio.ByteBuffer;

public class ServiceActionHandler implements JAction {

	/**
	 * Filled once by the static block and never reassigned, so changing the order of entries
	 * changes which tag, key or action every method below reads.
	 */
	private static final String[] STRINGS;

	// decodes the encoded string table, one entry per state
	static {
		// Each round XORs the characters of encoded with a key picked by position modulo 5
		// (positions 0 to 4 use 29, 81, 99, 11, 75, so position 7 uses 99), interns the result and
		// stores it at the current index.
		String[] decoded = new String[49];
		String encoded = "";
		// The state starts at -1, so the first round takes the default branch, stores slot 0 and
		// moves to state 0 with index 1. After that, case k stores slot k+1 and sets index k+2, so
		// case 47 stores slot 48, the last of 49, and publishes the array.
		int state = -1;
		int index = 0;
		decode: while (true) {
			char[] chars = encoded.toCharArray();
			int length;
			int size = length = chars.length;
			int pos = 0;
			int needsDecode;
			// For any other length, the flag is raised only after the end-of-string check below
			// fails, so the XOR pass still runs before the value is stored.
			if (size == 1) {
				needsDecode = 1;
			} else {
				needsDecode = 0;
			}
			while (true) {
				if (needsDecode != 0) {
					int counter = pos;
					while (true) {
						char ch = chars[pos];
						int key = counter % 5;
						chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 75 : 11 : 99 : 81 : 29));
						counter++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					// Moving pos to the counter makes the length check that follows treat the
					// whole array as processed, so the decoded value is stored on the next pass.
					pos = counter;
					needsDecode = 0;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					switch (state) {
					case 0:
						decoded[index] = value;
						encoded = "";
						index = 2;
						state = 1;
						break;
					case 1:
						decoded[index] = value;
						encoded = "";
						index = 3;
						state = 2;
						break;
					case 2:
						decoded[index] = value;
						encoded = "";
						index = 4;
						state = 3;
						break;
					case 3:
						decoded[index] = value;
						encoded = "";
						index = 5;
						state = 4;
						break;
					case 4:
						decoded[index] = value;
						encoded = "";
						index = 6;
						state = 5;
						break;
					case 5:
						decoded[index] = value;
						encoded = "";
						index = 7;
						state = 6;
						break;
					case 6:
						decoded[index] = value;
						encoded = "";
						index = 8;
						state = 7;
						break;
					case 7:
						decoded[index] = value;
						encoded = "";
						index = 9;
						state = 8;
						break;
					case 8:
						decoded[index] = value;
						encoded = "";
						index = 10;
						state = 9;
						break;
					case 9:
						decoded[index] = value;
						encoded = "";
						index = 11;
						state = 10;
						break;
					case 10:
						decoded[index] = value;
						encoded = "";
						index = 12;
						state = 11;
						break;
					case 11:
						decoded[index] = value;
						encoded = "";
						index = 13;
						state = 12;
						break;
					case 12:
						decoded[index] = value;
						encoded = "";
						index = 14;
						state = 13;
						break;
					case 13:
						decoded[index] = value;
						encoded = "";
						index = 15;
						state = 14;
						break;
					case 14:
						decoded[index] = value;
						encoded = "";
						index = 16;
						state = 15;
						break;
					case 15:
						decoded[index] = value;
						encoded = "";
						index = 17;
						state = 16;
						break;
					case 16:
						decoded[index] = value;
						encoded = "";
						index = 18;
						state = 17;
						break;
					case 17:
						decoded[index] = value;
						encoded = "";
						index = 19;
						state = 18;
						break;
					case 18:
						decoded[index] = value;
						encoded = "";
						index = 20;
						state = 19;
						break;
					case 19:
						decoded[index] = value;
						encoded = "";
						index = 21;
						state = 20;
						break;
					case 20:
						decoded[index] = value;
						encoded = "";
						index = 22;
						state = 21;
						break;
					case 21:
						decoded[index] = value;
						encoded = "";
						index = 23;
						state = 22;
						break;
					case 22:
						decoded[index] = value;
						encoded = "";
						index = 24;
						state = 23;
						break;
					case 23:
						decoded[index] = value;
						encoded = "";
						index = 25;
						state = 24;
						break;
					case 24:
						decoded[index] = value;
						encoded = "";
						index = 26;
						state = 25;
						break;
					case 25:
						decoded[index] = value;
						encoded = "";
						index = 27;
						state = 26;
						break;
					case 26:
						decoded[index] = value;
						encoded = "";
						index = 28;
						state = 27;
						break;
					case 27:
						decoded[index] = value;
						encoded = "";
						index = 29;
						state = 28;
						break;
					case 28:
						decoded[index] = value;
						encoded = "";
						index = 30;
						state = 29;
						break;
					case 29:
						decoded[index] = value;
						encoded = "";
						index = 31;
						state = 30;
						break;
					case 30:
						decoded[index] = value;
						encoded = "";
						index = 32;
						state = 31;
						break;
					case 31:
						decoded[index] = value;
						encoded = "";
						index = 33;
						state = 32;
						break;
					case 32:
						decoded[index] = value;
						encoded = "";
						index = 34;
						state = 33;
						break;
					case 33:
						decoded[index] = value;
						encoded = "";
						index = 35;
						state = 34;
						break;
					case 34:
						decoded[index] = value;
						encoded = "";
						index = 36;
						state = 35;
						break;
					case 35:
						decoded[index] = value;
						encoded = "";
						index = 37;
						state = 36;
						break;
					case 36:
						decoded[index] = value;
						encoded = "";
						index = 38;
						state = 37;
						break;
					case 37:
						decoded[index] = value;
						encoded = "";
						index = 39;
						state = 38;
						break;
					case 38:
						decoded[index] = value;
						encoded = "";
						index = 40;
						state = 39;
						break;
					case 39:
						decoded[index] = value;
						encoded = "";
						index = 41;
						state = 40;
						break;
					case 40:
						decoded[index] = value;
						encoded = "";
						index = 42;
						state = 41;
						break;
					case 41:
						decoded[index] = value;
						encoded = "";
						index = 43;
						state = 42;
						break;
					case 42:
						decoded[index] = value;
						encoded = "";
						index = 44;
						state = 43;
						break;
					case 43:
						decoded[index] = value;
						encoded = "";
						index = 45;
						state = 44;
						break;
					case 44:
						decoded[index] = value;
						encoded = "";
						index = 46;
						state = 45;
						break;
					case 45:
						decoded[index] = value;
						encoded = "";
						index = 47;
						state = 46;
						break;
					case 46:
						decoded[index] = value;
						encoded = "";
						index = 48;
						state = 47;
						break;
					case 47:
						decoded[index] = value;
						STRINGS = decoded;
						break decode;
					default:
						decoded[index] = value;
						encoded = "";
						index = 1;
						state = 0;
						break;
					}
					// This leaves the inner loop so the outer loop restarts with the next encoded
					// value; only case 47 ends decoding, through the labelled break.
					break;
				}
				needsDecode = 1;
			}
		}
	}

	/**
	 * Only command 10 timeouts are forwarded, keyed by requestId, to the ResultCallback singleton;
	 * timeouts for any other command are dropped silently.
	 */
	@Override
	public void dispatchTimeOutMessage(Context context, long connection,
			long requestId, int command) {
		if (command == 10) {
			// time out message
			ResultCallback callback = ResultCallback.getInstance(context);
			callback.onTimeout(requestId);
		}

	}

	/**
	 * Returns -1 when the SDK switch is off or when a stopped service drops the response.
	 * Otherwise, command 3 returns whatever ResponseSender.handleResponse returns. Command 10 is
	 * only logged and falls through to return the response's rid.
	 */
	@Override
	public long dispatchMessage(Context context, long connection,
			int command, Object head, ByteBuffer body) {

		Logger.v(STRINGS[4], STRINGS[46]);
		if (!SdkSwitch.isEnabled(context)) {
			Logger.w(STRINGS[4], STRINGS[43]);
			return -1;
		}
		JResponse response = null;

		switch (command) {
		case 10:
			response = new TagAliasAction(head, body);
			break;
		case 3:
			response = new ResponseAction(head, body);
			break;
		default:
			Logger.w(STRINGS[39], STRINGS[45]);
			break;
		}

		// while the service is stopped, only responses with code 20 go on
		if (ServiceInterface.isServiceStopped(context)) {
			Logger.v(STRINGS[4], STRINGS[42]);
			// Only ResponseAction codes are checked here, so a TagAliasAction still passes while
			// the service is stopped. For example, a ResponseAction with code 20 continues and one
			// with code 5 returns -1.
			if (null != response && response instanceof ResponseAction) {
				ResponseAction pushStop = (ResponseAction) response;
				if (pushStop.getCode() != 20) {
					return -1;
				}
			}
		}

		if (response != null) {
			Logger.d(STRINGS[4], STRINGS[44] + response.toString());

			switch (response.getCommand()) {
			case 3:
				// This passes the static SdkSwitch.appContext rather than the context given to
				// this method.
				return ResponseSender.handleResponse(SdkSwitch.appContext, connection, response);
			case 10:
				Logger.w(STRINGS[4], STRINGS[41]);
				break;
			default:
				Logger.w(STRINGS[4], STRINGS[40] + response.getCommand());
				break;
			}
		}

		return response.getRid();
	}

	/**
	 * The type argument is not consulted. The first call creates an ActionBinder and keeps it in
	 * the static ServiceHelper.binder, and later calls return that same instance.
	 */
	@Override
	public IBinder getBinderByType(String type) {
		// lazily create the shared binder
		if (ServiceHelper.binder == null) {
			ServiceHelper.binder = new ActionBinder();
		}
		return ServiceHelper.binder;
	}

	@Override
	public boolean isSupportedCMD(int command) {
		// Keep this in step with the switch in dispatchMessage, which builds responses only for
		// these two commands.
		if (command == 3 || command == 10) {
			return true;
		}
		return false;
	}

	@Override
	public void onActionRun(Context context, long connection,
			Bundle data, Object handler) {
		Logger.d(STRINGS[4], STRINGS[48]);
		ServiceHelper helper = ServiceHelper.getInstance(context);
		// The handler object must be an android.os.Handler, or the cast throws ClassCastException.
		helper.runAction(data, (Handler) handler);
	}

	@Override
	public void onEvent(Context context, long connection, int event) {
		if (!SdkSwitch.isEnabled(context)) {
			Logger.w(STRINGS[4], STRINGS[38]);
			return;
		}
		switch (event) {
		// Event 19 is the only event acted on; all others are ignored after the switch check.
		case 19:
			ServiceHelper.getInstance(context).handleEvent();
			break;
		default:
			break;
		}
	}

	@Override
	public String getSdkVersion() {
		// The version string is slot 47 of the decoded table.
		return STRINGS[47];
	}

	@Override
	public void handleMessage(Context context, long connection,
			Object object) {
		// Bundles are passed to ServiceHelper without any SdkSwitch check. Intents go through a
		// chain of action tests in which the first match handles the intent and returns.
		if (null == object) {
			return;
		}
		if (object instanceof Bundle) {
			ServiceHelper.getInstance(context).handleBundle((Bundle) object);
			return;
		}

		if (object instanceof Intent) {
			Intent intent = (Intent) object;
			if (intent != null) {
				String action;
				// If reading the action throws NullPointerException, the error is logged and the
				// intent is abandoned.
				try {
					action = intent.getAction();
					Logger.d(STRINGS[32], STRINGS[15] + action);
				} catch (NullPointerException e) {
					Logger.error(STRINGS[32], STRINGS[1]);
					return;
				}

				// The enable check comes after the action has been logged, so intents are still
				// logged while the SDK is off.
				if (!SdkSwitch.isEnabled(context.getApplicationContext())) {
					return;
				}

				if (null == action) {
					return;
				}

				// messages handed over by the event service are parsed and stored
				if (action.startsWith(STRINGS[8])) {
					// A stopped push discards these messages. The message extra must be non-empty,
					// and it is parsed together with three other string extras.
					if (ServiceInterface.isPushStopped(context)) {
						Logger.w(STRINGS[32], STRINGS[11]);
						return;
					}

					int jPushMsgStatus = intent.getIntExtra(
							STRINGS[14], 0);

					Logger.v(STRINGS[32], STRINGS[31]
							+ jPushMsgStatus);

					String message = intent
							.getStringExtra(STRINGS[19]);

					if (TextUtils.isEmpty(message)) {
						Logger.error(STRINGS[32], STRINGS[18]);
						return;
					}

					String messageId = intent
							.getStringExtra(STRINGS[36]);
					PushMessage2 pushMessage = MessageStore.parse(context,
							message, intent.getStringExtra(STRINGS[13]),
							messageId, intent.getStringExtra(STRINGS[23]));

					if (null != pushMessage) {
						// A parsed message is marked as an inner message before it is stored. A
						// parse that returns null is only logged.
						pushMessage.innerMessage = true;
						MessageStore.store(context, pushMessage);
						return;
					}

					Logger.w(STRINGS[32], STRINGS[20]);
					return;
				}

				// view intents whose data carries an encoded payload after an 8-character prefix
				if (action.equals(STRINGS[33])) {
					String data = intent.getDataString();

					if (null == data) {
						Logger.error(STRINGS[32], action + STRINGS[26]);
						return;
					}

					// The data must be longer than 8 characters after trimming and must start with
					// STRINGS[7]. substring(8) skips exactly eight characters of the untrimmed
					// string, so 12-character data gives a 4-character payload to PayloadReader.
					if (data.trim().length() > 8
							&& data.startsWith(STRINGS[7])) {
						String dataStr = PayloadReader.read(context,
								data.substring(8));
						try {
							if (!TextUtils.isEmpty(dataStr)) {
								String[] msgArray = dataStr.split("");
								if (msgArray.length <= 0) {
									return;
								}

								// The first element goes to ActionSender with code 1002. When
								// there are at least three elements, the third is preferred for
								// ApiDispatcher; otherwise openUrl is dispatched. Any exception in
								// this block is logged at info level and ends handling.
								String openUrl = msgArray[0];

								ActionSender.send(openUrl, 1002, context);

								String apiCallBackContent = "";
								if (msgArray.length >= 3) {
									apiCallBackContent = msgArray[2];
								}

								Logger.i(STRINGS[32], apiCallBackContent);

								if (!TextUtils.isEmpty(apiCallBackContent)) {
									ApiDispatcher.dispatch(context, apiCallBackContent);
								} else {
									ApiDispatcher.dispatch(context, openUrl);
								}
							}
							return;
						} catch (Exception e) {
							Logger.i(STRINGS[32], e.getMessage());
							return;
						}
					} else {
						Logger.error(STRINGS[32], STRINGS[17] + data);
						return;
					}

				}

				if (action.equalsIgnoreCase(STRINGS[10])) {
					// MMS and SUPL network types are ignored. For other types the branch only
					// logs: the boolean extra is checked first, then CONNECTED, then DISCONNECTED,
					// and any other state is logged with its name. A missing NetworkInfo produces
					// a warning.
					NetworkInfo networkInfo = intent.getParcelableExtra(STRINGS[16]);
					if (networkInfo != null) {
						Logger.v(STRINGS[32], STRINGS[5] + networkInfo.toString());
						if ((ConnectivityManager.TYPE_MOBILE_MMS == networkInfo.getType())
								|| (ConnectivityManager.TYPE_MOBILE_SUPL == networkInfo.getType()))
						{
							Logger.v(STRINGS[32], STRINGS[35]);
							return;
						}
						if (intent.getBooleanExtra(STRINGS[3], false))
							Logger.v(STRINGS[32], STRINGS[22]);
						else if (NetworkInfo.State.CONNECTED == networkInfo.getState())
							Logger.v(STRINGS[32], STRINGS[28]);
						else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState())
							Logger.v(STRINGS[32], STRINGS[24]);
						else {
							Logger.v(STRINGS[32], STRINGS[12] + networkInfo.getState() + STRINGS[34]);
						}
					} else {
						Logger.w(STRINGS[32], STRINGS[30]);
					}
					return;
				}

				// Actions with this prefix are handed whole to the IntentDispatcher singleton.
				if (action.startsWith(STRINGS[0])) {
					IntentDispatcher.getInstance().dispatch(context, intent);
					return;
				}

				// re-send the received extras as a broadcast guarded by the app's permission
				if (action.startsWith(STRINGS[29])) {
					Logger.e(STRINGS[32], STRINGS[2]
									+ intent.getStringExtra(STRINGS[27]));
					try {
						// The broadcast is also categorised with the package name. Receivers must
						// hold the permission named by the package name followed by STRINGS[9],
						// and any Throwable from copying extras or sending is logged.
						Intent broadcast = new Intent(STRINGS[6]);
						broadcast.putExtras(intent.getExtras());
						broadcast.addCategory(context.getPackageName());
						context.sendBroadcast(broadcast, context.getPackageName() + STRINGS[9]);
						return;
					} catch (Throwable t) {
						Logger.error(STRINGS[32], STRINGS[21] + t.getMessage());
						return;
					}
				}
				// Actions that match none of the tests above are ignored silently.
				return;
			}
			Logger.error(STRINGS[32], STRINGS[37]);

		} else {
			// Objects that are neither a Bundle nor an Intent are only logged at debug level.
			Logger.d(STRINGS[4], STRINGS[25]);
		}
	}
}
