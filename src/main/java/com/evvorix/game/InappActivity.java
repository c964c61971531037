/*
 * Starts a purchase as soon as it is created, using the item ID in the "requstID" extra, which
 * LodActivity.RequestPurchase supplies.
 */
package com.evvorix.game;

import android.content.Intent;
import android.os.Bundle;

public class InappActivity extends GooglePlayActivity{
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.inappsublayout);
		
		Intent i = getIntent();
        Bundle bundle = i.getExtras();
        String requstID = bundle.getString("requstID");
        RequestPurchase(requstID);
	}
}
