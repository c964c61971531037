/*
 * Hosts a single in-app purchase. It owns a GooglePlayPurchase observer, which is registered with
 * ResponseHandler while the activity is started, and it sends the purchase request. When the
 * observer reports an outcome, the activity returns that code to its caller through the result
 * intent and finishes. Subclasses supply the item ID by calling RequestPurchase.
 */
package com.evvorix.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;

public class GooglePlayActivity extends Activity {
	private GooglePlayPurchase mGoolgePlayPurchase;
	
	private String mPID;
	protected Handler mHandler;
    protected boolean bPause = false;
    protected Runnable mPurchaseRunable = null;
    public ArrayAdapter<String> adapter;
    
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
        mGoolgePlayPurchase = new GooglePlayPurchase(this, mHandler);
        ResponseHandler.register(mGoolgePlayPurchase);
	}
	
	public void ProccessPurchase(){
		// Sends the stored ID as an in-app item with a fixed developer payload; the outcome
		// arrives later through the observer callbacks.
		mGoolgePlayPurchase.RequestPurchase(mPID, "inapp", "REQUEST_PURCHASE");
		bPause = true;
	}
	
	public void onResponseRequestPurchase(int nAction){
		
	}
	
	public void ProccessRespnseRequestPurchase(int nAction){
		Intent  intent = getIntent();
	       intent.putExtra("InappResultID", nAction);
		// RESULT_OK is returned whatever the code is, so the caller must read InappResultID to
		// learn the outcome: 2 for a purchase, 4 otherwise.
		this.setResult(RESULT_OK, intent);
		bPause = false;
	    this.finish();
	}
	
	public void RequestPurchase(String strInAppID){
		mPID = strInAppID;
		ProccessPurchase();
	}
	
	@Override protected void onStart(){
		super.onStart();
		
		ResponseHandler.register(mGoolgePlayPurchase);
        // Owned items are loaded on a background thread each time the activity starts.
        mGoolgePlayPurchase.initializeOwnedItems();
	}
	
	public void onDestroy() {
		onStop();
		super.onDestroy();
		
		if ( mPurchaseRunable != null )
			mHandler.removeCallbacks(mPurchaseRunable);
		
		mGoolgePlayPurchase.Destroy();
        mGoolgePlayPurchase = null;
        
	}
	
	public  void onStop(){
		super.onStop();
		
		ResponseHandler.unregister(mGoolgePlayPurchase);
	}
	
	public void Shutdown(){
		onDestroy();
		
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
