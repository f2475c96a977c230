package com.torvaren.API;

import android.content.DialogInterface;

// Referenced classes of package com.torvaren.API:
//            SubscriptionApi

final class CancelClickListener1
    implements android.content.DialogInterface.OnClickListener {

    CancelClickListener1(SubscriptionApi subscriptionapi) {
        super();
        owner = subscriptionapi;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }

    private SubscriptionApi owner;
}
