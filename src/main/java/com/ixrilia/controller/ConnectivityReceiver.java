/*
 * For every delivered intent, logs the action under the receiver's simple class name, then calls
 * runWithRetries on HidGamepad's static disconnectTask.
 */
package com.ixrilia.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Logs each received broadcast and triggers the shared task. */
final class ConnectivityReceiver extends BroadcastReceiver
{
   @Override
   public final void onReceive(Context context, Intent intent)
   {
      Log.i(this.getClass().getSimpleName(), "onReceive:" + intent.getAction());
      HidGamepad.disconnectTask.runWithRetries();
   }
}
