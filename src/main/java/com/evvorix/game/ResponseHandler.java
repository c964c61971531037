/*
 * Relays billing answers to the single registered PurchaseObserver. Every method synchronizes on
 * the class, so registering and delivering never overlap. An answer that arrives with no observer
 * registered is dropped, but a completed purchase is still written to PurchaseDatabase first.
 */
package com.evvorix.game;

import android.content.Context;

/**
 * Hands the billing service's answers to the registered PurchaseObserver.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// The field is cleared only when the registered observer itself unregisters, so a late
		// call from an older observer cannot remove a newer registration.
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	public static synchronized void responseCodeReceived(Context context,
			BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}

	public static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
			String itemId, long purchaseTime, String developerPayload) {
		// Only PURCHASED writes a row, and it does so before the observer hears of it; CANCELED
		// goes straight to the observer, and the quantity passed on is always 1.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			PurchaseDatabase db = new PurchaseDatabase(context);
			db.insertPurchasedItem(itemId);
			db.close();
		}
		if (sPurchaseObserver != null)
			sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload);
	}
}
