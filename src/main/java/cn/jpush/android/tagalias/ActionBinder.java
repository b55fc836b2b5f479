package cn.jpush.android.tagalias;

import android.os.Binder;

/**
 * The binder the push service gives the clients that bind to it (ServiceActionHandler.getBinderByType):
 * it answers the stock Binder calls, so a bound client can tell the service is alive.
 */
public class ActionBinder extends Binder {
}
