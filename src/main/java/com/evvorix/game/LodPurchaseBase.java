/*
 * Interface of three methods: a boolean query, an int result query and Destroy.
 */
package com.evvorix.game;

public interface LodPurchaseBase {
	boolean IsInappEnable();
	int GetPurchaseResult();
	void Destroy();
}
