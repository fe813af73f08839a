package bravimex.hub.purchasing;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns the Amazon SDK's requests and observer callbacks into blocking calls: each call sends a
 * request and waits for the response carrying its request id. Calls are made off the UI thread.
 */
public class AmazonPurchasingManager implements PurchasingObserver
{
	private final Map<String, Object> _responses = new HashMap<String, Object>();

	public AmazonPurchasingManager()
	{
		PurchasingManager.registerObserver(this);
	}

	/**
	 * @return the signed in store user, or null if the store has none
	 */
	public String getUserId() throws InterruptedException
	{
		GetUserIdResponse response = awaitResponse(PurchasingManager.initiateGetUserIdRequest());
		return response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL
				? response.getUserId() : null;
	}

	public ItemDataResponse getItemData(Set<String> skus) throws InterruptedException
	{
		return awaitResponse(PurchasingManager.initiateItemDataRequest(skus));
	}

	public PurchaseResponse purchase(String sku) throws InterruptedException
	{
		return awaitResponse(PurchasingManager.initiatePurchaseRequest(sku));
	}

	/**
	 * Reads every page of the user's purchase updates.
	 * @return the user's receipts, or null if a page failed
	 */
	public Set<Receipt> getPurchaseUpdates() throws InterruptedException
	{
		Set<Receipt> receipts = new HashSet<Receipt>();
		Offset offset = Offset.BEGINNING;
		PurchaseUpdatesResponse response;
		do
		{
			response = awaitResponse(PurchasingManager.initiatePurchaseUpdatesRequest(offset));
			if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
			{
				return null;
			}
			receipts.addAll(response.getReceipts());
			offset = response.getOffset();
		}
		while (response.isMore());
		return receipts;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		putResponse(response.getRequestId(), response);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response)
	{
		putResponse(response.getRequestId(), response);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		putResponse(response.getRequestId(), response);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		putResponse(response.getRequestId(), response);
	}

	private synchronized void putResponse(String requestId, Object response)
	{
		_responses.put(requestId, response);
		notifyAll();
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> T awaitResponse(String requestId) throws InterruptedException
	{
		while (!_responses.containsKey(requestId))
		{
			wait();
		}
		return (T)_responses.remove(requestId);
	}
}
