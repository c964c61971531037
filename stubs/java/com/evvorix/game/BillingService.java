// Stand-in for Google Play billing, which can't be had here. It answers every purchase unpaid:
// the request is answered RESULT_OK, then the item's state CANCELED. Only a test's own code sets
// the two answer fields below to another answer.
package com.evvorix.game;

import android.content.Context;

public class BillingService {
	private static Consts.ResponseCode sResponseCode = Consts.ResponseCode.RESULT_OK;
	private static Consts.PurchaseState sPurchaseState = Consts.PurchaseState.CANCELED;

	private Context mContext;

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return true;
	}

	public boolean checkBillingSupported(String itemType) {
		return true;
	}

	public boolean requestPurchase(String itemId, String itemType, String developerPayload) {
		ResponseHandler.responseCodeReceived(mContext, new RequestPurchase(), sResponseCode);
		if (sResponseCode == Consts.ResponseCode.RESULT_OK)
			ResponseHandler.purchaseResponse(mContext, sPurchaseState, itemId,
					System.currentTimeMillis(), developerPayload);
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
