/*
 * Dialog button listener whose click cancels the dialog, so any cancel listener set on that dialog
 * runs as well.
 */
package com.torvaren.API;

import android.content.DialogInterface;

final class CancelClickListener
    implements android.content.DialogInterface.OnClickListener {

    CancelClickListener(SubscriptionApi subscriptionapi) {
        super();
        owner = subscriptionapi;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }

    private SubscriptionApi owner;
}
