/*
 * Robolectric tests of the purchase round trip. answer() sets the billing service's static reply
 * by reflection. purchase() makes LodActivity request an item, runs the InappActivity it starts,
 * and hands that activity's result back. purchase() then returns the InappResultID that the engine
 * log must also show.
 */
package com.evvorix.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final LodActivity game = Robolectric.buildActivity(LodActivity.class).setup().get();

	@After
	public void unpaid() {
		// The reply lives in static fields that outlive one test, so it is reset to a canceled
		// purchase after each test.
		answer(Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.CANCELED);
	}

	/** Sets the billing stand-in's answer to the next purchase requests. */
	private static void answer(Consts.ResponseCode responseCode, Consts.PurchaseState purchaseState) {
		ReflectionHelpers.setStaticField(BillingService.class, "sResponseCode", responseCode);
		ReflectionHelpers.setStaticField(BillingService.class, "sPurchaseState", purchaseState);
	}

	/** Runs the engine's purchase request through InappActivity and hands its result back. */
	private int purchase(String itemId) {
		game.RequestPurchase(itemId);
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		// LodActivity must start the purchase screen for a result with request code 1.
		assertEquals(1, request.requestCode);
		Activity inapp = Robolectric.buildActivity(InappActivity.class, request.intent).setup().get();
		// Idling delivers the posted observer callbacks; the purchase screen must then finish with
		// RESULT_OK whatever the purchase outcome.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(inapp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(inapp).getResultCode());
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(inapp).getResultIntent());
		int result = shadowOf(inapp).getResultIntent().getIntExtra("InappResultID", 0);
		assertTrue(LodActivityTest.engine().contains("onResponseRequestPurchase(" + result + ")"));
		return result;
	}

	@Test
	public void unpaidPurchaseGivesFour() {
		assertEquals(4, purchase("some_item"));
	}

	@Test
	public void paidPurchaseGivesTwoAndIsRecorded() {
		answer(Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.PURCHASED);
		// A completed purchase gives 2, while a canceled one or a user cancel gives 4, and only
		// the completed one is written to PurchaseDatabase.
		assertEquals(2, purchase("some_item"));
		Cursor items = new PurchaseDatabase(game).queryAllPurchasedItems();
		assertTrue(items.moveToFirst());
		assertEquals("some_item", items.getString(items.getColumnIndexOrThrow("_id")));
		items.close();
	}

	@Test
	public void userCancelGivesFour() {
		// A user-cancel code comes with no purchase state at all.
		answer(Consts.ResponseCode.RESULT_USER_CANCELED, null);
		assertEquals(4, purchase("some_item"));
	}
}
