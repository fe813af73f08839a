/*
 * Adapts the blocking AmazonPurchasingManager calls to the PurchasingService contract, mapping
 * Amazon statuses, receipts and items to the library's Response, Receipt and Product types.
 * Purchases and receipt queries first ask for the store user and end early without one. Each call
 * blocks while the manager waits for the SDK's answer.
 */
package bravimex.hub.purchasing;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Amazon Appstore, through its in-app purchasing SDK. Its purchase screen is the SDK's own, so
 * no activity result is the store's.
 */
public class AmazonPurchasingService implements PurchasingService
{
	private final AmazonPurchasingManager _manager;

	public AmazonPurchasingService(AmazonPurchasingManager manager)
	{
		_manager = manager;
	}

	/**
	 * The SDK takes no developer payload. Without a store user nothing can be bought, which is
	 * BILLING_UNAVAILABLE.
	 */
	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException
	{
		// Each purchase asks the SDK for the user again before anything is bought.
		if (_manager.getUserId() == null)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "No Amazon user, so [%s] cannot be bought", productId);
			return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
		}

		com.amazon.inapp.purchasing.PurchaseResponse response = _manager.purchase(productId);
		DpsLog.d(DpsLogCategory.PURCHASING, "Amazon purchase of [%s]: %s", productId, response.getPurchaseRequestStatus());
		// SUCCESSFUL pairs the SDK receipt with the response's user id. ALREADY_ENTITLED maps to
		// ITEM_ALREADY_OWNED and INVALID_SKU to ITEM_UNAVAILABLE, and any other status becomes
		// ERROR, all without a receipt.
		switch (response.getPurchaseRequestStatus())
		{
			case SUCCESSFUL:
				return new PurchaseResponse(Response.OK, new Receipt(response.getReceipt(), response.getUserId()));
			case ALREADY_ENTITLED:
				return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
			case INVALID_SKU:
				return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
			default:
				return new PurchaseResponse(Response.ERROR, null);
		}
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		String userId = _manager.getUserId();
		// With no user the updates are never requested. That case and a failed page both leave
		// null here, which callers read as the store not being asked.
		Set<com.amazon.inapp.purchasing.Receipt> amazonReceipts = userId != null ? _manager.getPurchaseUpdates() : null;
		if (amazonReceipts == null)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Could not get the receipts from Amazon");
			return null;
		}

		List<Receipt> receipts = new ArrayList<Receipt>();
		for (com.amazon.inapp.purchasing.Receipt amazonReceipt : amazonReceipts)
		{
			// Every receipt gets the one user id read at the start of this call.
			receipts.add(new Receipt(amazonReceipt, userId));
		}
		return receipts;
	}

	/**
	 * The SDK gives a price only as the text it shows, so the price in micros and the currency stay
	 * null.
	 */
	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{
		// The set drops duplicate ids, and only FAILED counts as failure, so any other status is
		// read.
		ItemDataResponse response = _manager.getItemData(new HashSet<String>(productIds));
		if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Could not get the item data from Amazon");
			return null;
		}

		List<Product> products = new ArrayList<Product>();
		// Products follow the item data map's order, not necessarily the order of productIds.
		for (Item item : response.getItemData().values())
		{
			Product product = new Product();
			product.id = item.getSku();
			product.price = item.getPrice();
			product.description = item.getDescription();
			products.add(product);
		}
		return products;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Always false, so PurchasingActivity passes every result on to its superclass.
		return false;
	}
}
