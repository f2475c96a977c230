package com.torvaren.API;

import android.content.DialogInterface;

// Referenced classes of package com.torvaren.API:
//            SubscriptionApi

final class CancelClickListener3
    implements android.content.DialogInterface.OnClickListener {

    CancelClickListener3(SubscriptionApi subscriptionapi) {
        super();
        owner = subscriptionapi;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }

    private SubscriptionApi owner;
}
