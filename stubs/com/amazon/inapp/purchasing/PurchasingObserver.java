/*
 * Stand-in for PurchasingObserver of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing): the callbacks through which PurchasingManager answers requests.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver
{
	void onGetUserIdResponse(GetUserIdResponse response);

	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
