package bravimex.hub.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * A marketplace's store, as the library sees it. The calls block until the store answers, so they
 * are made off the UI thread.
 */
public interface PurchasingService
{
	enum Response
	{
		OK,
		ITEM_ALREADY_OWNED,
		ITEM_UNAVAILABLE,
		BILLING_UNAVAILABLE,
		ERROR
	}

	/**
	 * The store's answer to a purchase. The receipt is set for OK, and may be filled in later for
	 * ITEM_ALREADY_OWNED.
	 */
	class PurchaseResponse
	{
		public final Response response;
		public Receipt receipt;

		public PurchaseResponse(Response response, Receipt receipt)
		{
			this.response = response;
			this.receipt = receipt;
		}
	}

	/**
	 * Buys a product, showing the store's purchase screen over the activity when it has one.
	 */
	PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;

	/**
	 * @return the receipts the store holds for the user, or null if the store could not be asked
	 */
	List<Receipt> getReceipts() throws InterruptedException;

	/**
	 * @return the store's details of the products it knows, or null if the store could not be asked
	 */
	List<Product> getProducts(List<String> productIds) throws InterruptedException;

	/**
	 * Takes a result that the store's purchase screen gave the activity.
	 * @return true if the result was the store's
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
