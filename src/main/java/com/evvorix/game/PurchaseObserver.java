/*
 * Base class for purchase callbacks. Subclasses implement the four abstract handlers. The two
 * package-private post methods wrap two of those handlers in Runnables and queue them on the
 * Handler given at construction, so they run on that Handler's thread instead of the caller's.
 */
package com.evvorix.game;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing service's answers; ResponseHandler hands them over and each one is
 * delivered on the observer's Handler.
 */
public abstract class PurchaseObserver {
	/**
	 * Every posted callback goes through this Handler, so its looper decides the thread and the
	 * order of delivery.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The parameters are final so the Runnable captures them, and the handler sees the values
		// as they were when posted.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
