/*
 * Activity that buys one subscription product and hands the outcome back to the activity that
 * launched it. onCreate maps the "product" extra (1 week, 2 month, 3 year) to a product id. It
 * then wires a Handler, a PurchaseObserver and a BillingService, registers the observer, checks
 * billing support and sends the purchase request. The observer's callbacks report the outcome with
 * setResult and close the activity. onStart re-registers the observer and onStop clears it, so
 * callbacks reach this activity only while it is started.
 */
package com.torvaren.API;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ProductManager extends Activity {
	/**
	 * Static, so it is shared by every instance; the observer reads it when it reports which
	 * product was bought.
	 */
	public static int type = 0;
	
	private BillingService mBillingService;
    private PurchaseObserver mPurchaseObserver;
    private Handler mHandler;
    private String product = "";

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.product_manager);
        
        Bundle extras = getIntent().getExtras();
        // The caller must supply extras: a null bundle throws here. A missing "product" key reads
        // as 0, which falls to the default case and leaves product unchanged.
        type  = extras.getInt("product");
        
        switch(type)
        {
	    	case 1:
	    		product = "infinitgame1week";
	    		break;
	    	case 2:
	    		product = "infinitgame1month";
	    		break;
	    	case 3:
	    		product = "infinitgame1year";
	    		break;
	        default:
	        	break;
        }
        
        mHandler = new Handler();
        mPurchaseObserver = new PurchaseObserver(mHandler);
        mBillingService = new BillingService();
        // The service must be attached before the support check and the purchase request below use
        // it.
        mBillingService.attach(this);
        ObserverRegistry.setHandler(mPurchaseObserver);
        
        if (!mBillingService.isBillingSupported()) {
            showDialog(1);
        }
        
        // The request is sent even after an unsupported result above; each failure shows its own
        // dialog.
        if(!mBillingService.requestPurchase(product, "")) {
        	showDialog(2);
        }
    }
    
    private final class PurchaseObserver extends BillingObserver {
    	private ProductManager activity;

        public PurchaseObserver(Handler handler) {
            super(ProductManager.this, handler);
            activity = ProductManager.this;
        }
        
        @Override
        public final void onPurchaseFinished(Consts.ResponseCode response) {
        	if(response == Consts.ResponseCode.RESULT_OK) {
        		Bundle bundle = new Bundle();
	        	
	        	bundle.putInt("res", type);
	        	bundle.putInt("result", 0);
	        	
	    		Intent i = new Intent();
	    		i.putExtra("inapp", bundle);
	    		
	    		activity.setResult(RESULT_OK, i);
	    		activity.finish();
        	}
        	else if(response == Consts.ResponseCode.RESULT_USER_CANCELED) {
        		Bundle bundle = new Bundle();
	        	
	        	bundle.putInt("res", type);
	        	bundle.putInt("result", 1);
	        	
	    		Intent i = new Intent();
	    		i.putExtra("inapp", bundle);
	    		
	    		activity.setResult(RESULT_OK, i);
	    		activity.finish();
        	}
        	else {
        		Bundle bundle = new Bundle();
	        	
	        	bundle.putInt("res", type);
	        	bundle.putInt("result", 2);
	        	
	    		Intent i = new Intent();
	    		i.putExtra("inapp", bundle);
	    		
	    		activity.setResult(RESULT_OK, i);
	    		activity.finish();
        	}
        }
        
        @Override
        public final void onSupportChecked(boolean supported) {
            if (!supported) {
            	// Dialog 2 is shown here, not dialog 1.
            	activity.showDialog(2);
            }
        }
    }
    
    /** 1: no market billing service to bind; 2: the market refused or could not take the request. */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setTitle(id == 1 ? R.string.infinitgame_billing_not_supported_title : R.string.infinitgame_billing_cannot_connect_title)
                .setMessage(id == 1 ? R.string.infinitgame_billing_not_supported : R.string.infinitgame_billing_cannot_connect)
                .setPositiveButton(android.R.string.ok, null).create();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here pairs with the attach in onCreate.
        mBillingService.unbind();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ObserverRegistry.setHandler(mPurchaseObserver);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Clearing on stop pairs with the setHandler in onStart, so a stopped activity gets no
        // callbacks.
        ObserverRegistry.clear();
    }
}
