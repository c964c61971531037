/*
 * Two enums: a purchase's outcome and a billing request's response code.
 */
package com.evvorix.game;

public class Consts {
	public enum PurchaseState {
		PURCHASED,
		CANCELED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
