/*
 * Stand-in for PurchasingManager of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing), which is not served here. No Appstore runs on this machine, so it
 * answers unpaid: there is no store account, so the user-id, purchase and purchase-updates
 * requests fail; there is no catalogue, so item-data requests fail; no purchase completes and no
 * receipt exists. setPurchases is the hook a test uses to hand out an account and receipts; no app
 * code calls it.
 */
package com.amazon.inapp.purchasing;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager
{
	private static final Executor _sdkThread = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "PurchasingManager");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final AtomicInteger _requestCount = new AtomicInteger();
	private static volatile PurchasingObserver _observer;
	private static String _userId;
	private static List<Receipt> _receipts = Collections.emptyList();

	private PurchasingManager()
	{
	}

	public static void registerObserver(PurchasingObserver observer)
	{
		_observer = observer;
	}

	/**
	 * For tests only: signs a user into the store, which then hands out these receipts. A purchase
	 * of one of their skus completes with its receipt. A null user id makes the store unpaid again.
	 */
	public static synchronized void setPurchases(String userId, Receipt... receipts)
	{
		_userId = userId;
		_receipts = Arrays.asList(receipts);
	}

	public static String initiateGetUserIdRequest()
	{
		final String requestId = nextRequestId();
		final String userId = getUserId();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				_observer.onGetUserIdResponse(new GetUserIdResponse(requestId, userId == null
						? GetUserIdResponse.GetUserIdRequestStatus.FAILED
						: GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		final String requestId = nextRequestId();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				_observer.onItemDataResponse(new ItemDataResponse(requestId,
						ItemDataResponse.ItemDataRequestStatus.FAILED, Collections.<String, Item>emptyMap()));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = nextRequestId();
		final String userId = getUserId();
		Receipt found = null;
		for (Receipt receipt : getReceipts())
		{
			if (userId != null && receipt.getSku().equals(sku))
			{
				found = receipt;
				break;
			}
		}
		final Receipt receipt = found;
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				_observer.onPurchaseResponse(new PurchaseResponse(requestId, receipt == null
						? PurchaseResponse.PurchaseRequestStatus.FAILED
						: PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt, userId));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final String requestId = nextRequestId();
		final String userId = getUserId();
		final Set<Receipt> receipts = new HashSet<Receipt>(getReceipts());
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				_observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId == null
						? PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED
						: PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Offset.BEGINNING, false));
			}
		});
		return requestId;
	}

	private static synchronized String getUserId()
	{
		return _userId;
	}

	private static synchronized List<Receipt> getReceipts()
	{
		return _receipts;
	}

	private static String nextRequestId()
	{
		return String.valueOf(_requestCount.incrementAndGet());
	}

	// Like the SDK, answers on its own thread, after the request id has been returned.
	private static void answer(Runnable response)
	{
		_sdkThread.execute(response);
	}
}
