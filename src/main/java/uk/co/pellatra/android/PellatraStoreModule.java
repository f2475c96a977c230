/*
 * Connects native code to in-app billing. initialize wires up a purchase observer, a billing
 * service and PurchaseSecurity's public key, starts the service, then checks billing support. The
 * observer passes purchase outcomes to the native jniPurchasedItem or jniFailedItem. It asks for a
 * restore of earlier purchases once billing is supported. It records a DATABASE_CREATED preference
 * when a RESULT_OK response arrives, so the restore is not requested again. initialize must run
 * first, because the other methods use the fields it sets.
 */
package uk.co.pellatra.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class PellatraStoreModule
{	
	private static PellatraStoreModule instance = null;
	
	private Context context;
	private Activity activity;
	private StoreObserver purchaseObserver;
	private BillingService billingService;
	private StoreHelper storeHelper;
	private Handler handler;
	private boolean billingSupported;
	
	public static PellatraStoreModule getInstance()
    {
		if( null == instance )
		{
			instance = new PellatraStoreModule();
		}
    	
		return instance;
    }
	
	public final void initialize( Activity activityIn, String aPublicKey )
	{
		activity = activityIn;
		context = activityIn;
		
		// The Handler is created on the calling thread, which therefore needs a Looper. The
		// observer receives it.
		handler = new Handler();
		purchaseObserver = new StoreObserver( activityIn, handler );
		billingService = new BillingService();
		billingService.attachContext( activityIn );
		
		PurchaseSecurity.setPublicKey(aPublicKey);
		storeHelper = new StoreHelper( activityIn );
		
        // Native binding comes before the service starts and before support is checked, because
        // the observer's callbacks call native methods.
        bindModule();
        
        Intent intent = new Intent( context, BillingService.class);
        activityIn.startService(intent);
        
        checkBillingSupport();
	}
	
    public final void checkBillingSupport() 
    {
    	// The listener is set before the support check is made. billingSupported holds the check's
    	// return value until onBillingSupported overwrites it.
    	ObserverRegistry.setListener( purchaseObserver );

        billingSupported = billingService.checkBillingSupported();
    }
	
	public native void bindModule();
	
	public final void restoreTransactions()
    {
        final boolean databaseCreated = 
        	activity.getPreferences(Context.MODE_PRIVATE).getBoolean("DATABASE_CREATED", false);
        
        // A restore is requested only while DATABASE_CREATED is false; onResponseCode sets it to
        // true on RESULT_OK.
        if( !databaseCreated ) 
        {
            billingService.restoreTransactions();
        }
    }
	
	public native void jniFailedItem( String itemName, String developerPayload);
    
    public native void jniPurchasedItem( String itemName, String developerPayload);
	
	private final class StoreObserver extends PurchaseObserver 
	{
        public StoreObserver(Activity activity, Handler handler) 
        {
            super(activity, handler);
        }

        @Override
        public final void onPurchaseStateChanged( BillingConstants.PurchaseState purchaseState, String itemName, int quantity,
                long purchaseTime, String developerPayload ) 
        {
            Log.i("PellatraStore", "onPurchaseStateChange: itemId: " + itemName +
                    "State: " + purchaseState + " quantity: " + quantity + " purchaseTime: " +
                    purchaseTime + " payload: " + developerPayload);

            // Only PURCHASED counts as success. Every other state goes to jniFailedItem with the
            // same item name and payload.
            if( purchaseState == BillingConstants.PurchaseState.PURCHASED )
            {
                Log.i("PellatraStore", "Product Purchase State: PURCHASED");
                jniPurchasedItem( itemName, developerPayload );
            }
            else
            {
            	Log.i("PellatraStore", "Product Purchase State: OTHER/UNKNOWN");
            	jniFailedItem( itemName, developerPayload );
            	
            }
        }

        @Override
        public final void onResponseCode( BillingConstants.ResponseCode responseCode ) 
        {
            if( responseCode == BillingConstants.ResponseCode.RESULT_OK )
            {
                Log.d("PellatraStore", "Completed RestoreTransactions Request");
                // Written to the activity's own preferences, the same ones restoreTransactions
                // reads.
                SharedPreferences.Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
                edit.putBoolean("DATABASE_CREATED", true);
                edit.commit();
            } 
            else 
            {
                Log.d("PellatraStore", "RestoreTransactions error: " + responseCode);
            }
        }
        
        @Override
        public final void onBillingSupported( boolean supported )
        {
        	Log.i("PellatraStore", "Supported: " + supported );
        	if( true == supported )
        	{
        		// The restore is requested before the flag is set. When billing is unsupported,
        		// nothing is restored.
        		PellatraStoreModule.this.restoreTransactions();
        		billingSupported = true;
        	}
        	else
        	{
        		billingSupported = false;		
        	}
        }
	}
}
