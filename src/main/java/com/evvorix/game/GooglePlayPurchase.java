/*
 * Adapts billing service callbacks to GooglePlayActivity. It binds a BillingService, forwards
 * purchase requests to it, and turns each outcome into a result code for the activity. The code is
 * 2 when the item reaches PURCHASED, and 4 for any other state or for a request that is canceled
 * or rejected. A request answered with RESULT_OK produces nothing until onPurchaseStateChange
 * fires. It also reads the local purchase database on a worker thread when the activity starts.
 */
package com.evvorix.game;

import android.database.Cursor;
import android.os.Handler;

public class GooglePlayPurchase extends PurchaseObserver implements LodPurchaseBase {
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    
	private boolean InappEnable = false;
	private int PurchaseResult = 0;
	
	private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    private GooglePlayActivity mActivity;
    private Handler mHandler;
    
    private void showDialog(int dialog){
    	
    }
    
	public GooglePlayPurchase(GooglePlayActivity activity, Handler handler){
		super(activity, handler);
		mActivity = activity;
		mHandler = handler;
		
		// The service needs the activity as its context before any support check or purchase
		// request is made.
		mBillingService = new BillingService();
        mBillingService.setContext(activity);
        
        mPurchaseDatabase = new PurchaseDatabase(activity);

        // Check if billing is supported.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        if (!mBillingService.checkBillingSupported("subs")) {
            showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }
	}
	
	@Override
	public void onBillingSupported(boolean supported, String type) {
        if (type == null || type.equals("inapp")) {
            // In-app support is not tracked here.
        } else if (type.equals("subs")) {
            // Subscription support is not tracked here.
        }
    }
	
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        // Every state change ends the purchase activity: PURCHASED maps to 2 and any other state
        // to 4, which the activity passes back as InappResultID.
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
        	mActivity.ProccessRespnseRequestPurchase(2);
        } else {
        	mActivity.ProccessRespnseRequestPurchase(4);
        }
    }
	
    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) 
        {
        	// The request was sent; the result is reported by onPurchaseStateChange.
        } 
        else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
        {
        	// A user cancel and any other failure code both map to 4, so the caller cannot tell
        	// them apart.
        	mActivity.ProccessRespnseRequestPurchase(4);
        } 
        else
        {
        	mActivity.ProccessRespnseRequestPurchase(4);
        }
    }
    
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
        }
    }

	@Override
	public boolean IsInappEnable() {
		return InappEnable;
	}

	@Override
	public int GetPurchaseResult() {
		return PurchaseResult;
	}

	@Override
	public void Destroy() {
		// Releases the billing service binding; the activity calls this from its onDestroy.
		mBillingService.unbind();
	}
	
	public void RequestPurchase(String itemId, String itemType, String developerPayload)
    {
		mBillingService.requestPurchase(itemId, itemType, developerPayload);
    }
	
	public void doInitializeOwnedItems()
    {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        
        if (cursor != null)
        {
	        try {
	        	// getColumnIndexOrThrow throws if the cursor has no _id column; the finally block
	        	// still closes the cursor in that case.
	        	int productIdCol = cursor.getColumnIndexOrThrow("_id");
	            while (cursor.moveToNext()) {
	                cursor.getString(productIdCol);
	            }

	        } 
	        finally {
	            cursor.close();
	        }
	        
	        mHandler.post(new Runnable() {
	                public void run() {
	                }
	            });
        }
    }
    
    public void initializeOwnedItems() {
        // The database query runs on a new thread so it stays off the main thread when onStart
        // calls this.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
}
