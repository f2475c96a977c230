/*
 * Keeps one BillingObserver in a static field shared by the whole process. setHandler and clear
 * swap it under the class lock. Each forwarding method passes its call on only while an observer
 * is set and drops it otherwise.
 */
package com.torvaren.API;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Holds one static observer and forwards calls to it while it is set.
 */
public class ObserverRegistry {
    /**
     * Package-visible so ObserverRegistry$1 can read it under the same class lock.
     */
    static BillingObserver handler;

    public static synchronized void setHandler(BillingObserver observer) {
        handler = observer;
    }

    public static synchronized void clear() {
        handler = null;
    }

    public static void setEnabled(boolean enabled){
    	if(handler != null ){
    		handler.setEnabled(enabled);
    	}
    }
    public static void dispatchEvent(Consts.ResponseCode code) {
        if (handler != null) {
            handler.dispatchEvent(code);
        }
    }
    public static void dispatchIntent(PendingIntent purchaseIntent,
            Intent intent) {
        if (handler != null) {
            handler.dispatchIntent(purchaseIntent, intent);
        }
    }
}
