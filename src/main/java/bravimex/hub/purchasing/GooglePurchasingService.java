/*
 * Talks to the Play billing service over a bound interface and turns its bundles into the
 * library's Response, Receipt and Product types. getService binds lazily and waits on a latch that
 * the ServiceConnection counts down; a disconnect swaps in a fresh latch, so later calls wait for
 * the reconnect. purchase fetches a buy intent, starts it on the UI thread, then blocks on a
 * second latch until handleActivityResult, reached from PurchasingActivity.onActivityResult,
 * stores the result and counts it down. The shared fields are guarded by the instance monitor,
 * while _purchaseLock lets one purchase run at a time.
 */
package bravimex.hub.purchasing;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.logging.LoggingService;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play, through the billing service (in-app billing API 3) that the Play store app runs on
 * the device. The service is bound on first use; where no store app answers the binding, billing
 * is unavailable. A purchase shows the store's screen over the activity and waits for the result that
 * the activity hands back.
 */
public class GooglePurchasingService implements PurchasingService
{
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int SKU_DETAILS_BATCH_SIZE = 20;
	/**
	 * Only the first wait on each binding uses this timeout. After it runs out, later calls check
	 * the latch without waiting until a disconnect clears the flag.
	 */
	private static final long BIND_TIMEOUT_SECONDS = 5;
	/**
	 * Marks the store's purchase screen, and handleActivityResult ignores results with any other
	 * code.
	 */
	private static final int PURCHASE_REQUEST_CODE = 1001;

	/**
	 * Codes the service returns under RESPONSE_CODE. toResponse maps them, and any code it has no
	 * case for becomes ERROR.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final LoggingService _loggingService;
	private final Context _context;
	/**
	 * Held for a whole purchase so a second purchase waits its turn. It is kept apart from the
	 * instance monitor so that handleActivityResult, which is synchronized on this, can run while
	 * a purchase waits.
	 */
	private final Object _purchaseLock = new Object();

	/**
	 * Set on connect and cleared on disconnect; null means there is no usable service.
	 */
	private IInAppBillingService _service;
	/**
	 * Latch of the current binding, counted down on connect. It is null before the first bind and
	 * after a failed bindService.
	 */
	private CountDownLatch _bound;
	/**
	 * True once a wait on the current _bound latch has timed out.
	 */
	private boolean _bindTimedOut;
	/**
	 * Latch of the purchase in progress, or null when none is waiting.
	 */
	private CountDownLatch _purchaseDone;
	/**
	 * Written by handleActivityResult and read by purchase once the latch opens, both under the
	 * instance monitor.
	 */
	private int _purchaseResultCode;
	private Intent _purchaseResultData;

	private final ServiceConnection _connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			synchronized (GooglePurchasingService.this)
			{
				_service = IInAppBillingService.Stub.asInterface(binder);
				// The latch opens even when asInterface gives null, so waiting callers wake at
				// once and get null instead of waiting out the timeout.
				_bound.countDown();
				// Nothing that speaks the billing interface answered: billing stays unavailable.
				if (_service == null)
				{
					// _bound stays set and already counted down, so later calls do not bind again
					// and get null at once.
					_context.unbindService(this);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The binding stays, and the service connects again when the store restarts.
			synchronized (GooglePurchasingService.this)
			{
				// Only a live connection resets the state. The fresh latch and cleared flag make
				// the next getService wait the full timeout for the reconnect instead of returning
				// null.
				if (_service != null)
				{
					_service = null;
					_bound = new CountDownLatch(1);
					_bindTimedOut = false;
				}
			}
		}
	};

	public GooglePurchasingService(LoggingService loggingService)
	{
		_loggingService = loggingService;
		// The binding is held by the application context, not by the activity that starts a
		// purchase.
		_context = MainApplication.getAppContext();
	}

	@Override
	public PurchaseResponse purchase(final PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException
	{
		IInAppBillingService service = getService();
		if (service == null)
		{
			logPurchaseError(RESULT_BILLING_UNAVAILABLE, LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE);
			return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
		}

		synchronized (_purchaseLock)
		{
			final PendingIntent buyIntent;
			try
			{
				Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, _context.getPackageName(), productId, ITEM_TYPE_INAPP, developerPayload);
				int responseCode = getResponseCode(buyIntentBundle);
				// Any non-OK code ends the purchase before a screen is shown and without a
				// receipt; ITEM_ALREADY_OWNED is not logged as an error.
				if (responseCode != RESULT_OK)
				{
					DpsLog.w(DpsLogCategory.PURCHASING, "Google Play buy intent for [%s] answered %d", productId, responseCode);
					if (responseCode != RESULT_ITEM_ALREADY_OWNED)
					{
						logPurchaseError(responseCode, LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED);
					}
					return new PurchaseResponse(toResponse(responseCode), null);
				}
				buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			}
			catch (RemoteException e)
			{
				DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not get a buy intent for [%s]", productId);
				logPurchaseError(RESULT_ERROR, LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE);
				return new PurchaseResponse(Response.ERROR, null);
			}

			// A fresh latch is published before the screen starts, so the result always finds a
			// latch to count down. The reset means a result that was never recorded reads as
			// canceled with no data.
			final CountDownLatch purchaseDone = new CountDownLatch(1);
			synchronized (this)
			{
				_purchaseDone = purchaseDone;
				_purchaseResultCode = Activity.RESULT_CANCELED;
				_purchaseResultData = null;
			}

			// The screen is started on the UI thread while this caller goes on to block on the
			// latch.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
					}
					catch (IntentSender.SendIntentException e)
					{
						DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not show the Google Play purchase screen");
						logPurchaseError(RESULT_ERROR, LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG);
						// Passing a canceled result through handleActivityResult opens the latch
						// so the purchase returns. With no data, readPurchaseResult takes
						// RESULT_USER_CANCELED, which toResponse maps to ERROR.
						handleActivityResult(PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
					}
				}
			});
			// Waits with no timeout until handleActivityResult opens the latch.
			purchaseDone.await();

			synchronized (this)
			{
				// Read under the monitor that handleActivityResult wrote under, so this thread
				// sees its values.
				return readPurchaseResult(_purchaseResultCode, _purchaseResultData);
			}
		}
	}

	@Override
	public synchronized boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with other request codes go on to the activity's superclass.
		if (requestCode != PURCHASE_REQUEST_CODE)
		{
			return false;
		}

		// A store result with no purchase waiting is still claimed and then dropped. Clearing the
		// latch makes a second result for the same purchase a no-op.
		if (_purchaseDone != null)
		{
			_purchaseResultCode = resultCode;
			_purchaseResultData = data;
			_purchaseDone.countDown();
			_purchaseDone = null;
		}
		return true;
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		IInAppBillingService service = getService();
		if (service == null)
		{
			return null;
		}

		List<Receipt> receipts = new ArrayList<Receipt>();
		// A null token asks for the first page, and each page's INAPP_CONTINUATION_TOKEN asks for
		// the next; a missing token ends the loop.
		String continuationToken = null;
		try
		{
			do
			{
				Bundle purchases = service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				// A failed page discards the receipts gathered so far and returns null.
				if (getResponseCode(purchases) != RESULT_OK)
				{
					DpsLog.w(DpsLogCategory.PURCHASING, "Google Play purchases answered %d", getResponseCode(purchases));
					return null;
				}

				List<String> purchaseData = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are read pairwise by index, each purchase with its own signature.
				for (int i = 0; i < purchaseData.size(); i++)
				{
					try
					{
						// A purchase that cannot be read is logged and skipped; the rest are still
						// returned.
						receipts.add(new Receipt(purchaseData.get(i), signatures.get(i)));
					}
					catch (JSONException | IllegalArgumentException e)
					{
						DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping a Google Play purchase that cannot be read");
					}
				}
				continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (continuationToken != null);
		}
		catch (RemoteException e)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not get the purchases from Google Play");
			return null;
		}
		return receipts;
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{
		IInAppBillingService service = getService();
		if (service == null)
		{
			return null;
		}

		List<Product> products = new ArrayList<Product>();
		try
		{
			// The store takes at most 20 skus a request.
			for (List<String> batch : Lists.partition(productIds, SKU_DETAILS_BATCH_SIZE))
			{
				Bundle skus = new Bundle();
				skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(batch));
				Bundle details = service.getSkuDetails(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, skus);
				// A failed batch discards the products of earlier batches and returns null.
				if (getResponseCode(details) != RESULT_OK)
				{
					DpsLog.w(DpsLogCategory.PURCHASING, "Google Play sku details answered %d", getResponseCode(details));
					return null;
				}

				for (String detail : details.getStringArrayList("DETAILS_LIST"))
				{
					JSONObject json = new JSONObject(detail);
					Product product = new Product();
					// optString gives an empty string, not null, for a missing key.
					product.id = json.optString("productId");
					product.price = json.optString("price");
					product.priceAmountMicros = json.optString("price_amount_micros");
					product.priceCurrencyCode = json.optString("price_currency_code");
					product.description = json.optString("description");
					products.add(product);
				}
			}
		}
		catch (RemoteException | JSONException e)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not get the sku details from Google Play");
			return null;
		}
		return products;
	}

	/**
	 * Binds the store's billing service if it is not bound, and waits for it a while, once per
	 * binding.
	 * @return the service, or null if no store answered
	 */
	private IInAppBillingService getService() throws InterruptedException
	{
		CountDownLatch bound;
		long timeoutSeconds;
		synchronized (this)
		{
			if (_bound == null)
			{
				// Each binding starts with a new latch and a cleared timeout flag.
				_bound = new CountDownLatch(1);
				_bindTimedOut = false;
				Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
				// False means nothing in the store package answered BIND_ACTION. _bound goes back
				// to null so that a later call tries to bind again.
				if (!_context.bindService(intent, _connection, Context.BIND_AUTO_CREATE))
				{
					DpsLog.w(DpsLogCategory.PURCHASING, "No Google Play billing service on this device");
					_bound = null;
					return null;
				}
			}
			bound = _bound;
			// For example, the first wait of a binding gets 5 seconds; once that has run out,
			// later calls get 0, and await returns the latch's state at once.
			timeoutSeconds = _bindTimedOut ? 0 : BIND_TIMEOUT_SECONDS;
		}

		// The wait runs outside the monitor so that the connection callbacks, which lock this, can
		// run and count the latch down.
		boolean connected = bound.await(timeoutSeconds, TimeUnit.SECONDS);
		synchronized (this)
		{
			// Only the first timeout of a binding is logged.
			if (!connected && !_bindTimedOut)
			{
				DpsLog.w(DpsLogCategory.PURCHASING, "The Google Play billing service did not connect");
				_bindTimedOut = true;
			}
			// Returns whatever service is set now, so a connection that arrived after the timeout
			// is still used.
			return _service;
		}
	}

	private PurchaseResponse readPurchaseResult(int resultCode, Intent data)
	{
		// No data counts as a user cancel; otherwise the code comes from the data's extras.
		int responseCode = data != null ? getResponseCode(data.getExtras()) : RESULT_USER_CANCELED;
		// For example, RESULT_CANCELED with an OK response code goes through RESULT_USER_CANCELED
		// to ERROR, while a store code such as ITEM_ALREADY_OWNED maps to its own Response.
		if (resultCode != Activity.RESULT_OK || responseCode != RESULT_OK)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Google Play purchase ended with result %d, response %d", resultCode, responseCode);
			return new PurchaseResponse(toResponse(responseCode == RESULT_OK ? RESULT_USER_CANCELED : responseCode), null);
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try
		{
			// A missing purchase or signature falls through to the error below, as does a receipt
			// that cannot be read.
			if (purchaseData != null && signature != null)
			{
				return new PurchaseResponse(Response.OK, new Receipt(purchaseData, signature));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, e, "Cannot read the Google Play purchase");
		}
		// Logged with RESULT_OK as the external code, since the store itself reported success.
		logPurchaseError(RESULT_OK, LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO);
		return new PurchaseResponse(Response.ERROR, null);
	}

	/**
	 * The store leaves out the code when all went well, and may give it as an int or a long.
	 */
	private static int getResponseCode(Bundle bundle)
	{
		// A null bundle, such as an intent with no extras, reads as RESULT_ERROR; any value that
		// is not a Number reads as RESULT_OK.
		if (bundle == null)
		{
			return RESULT_ERROR;
		}
		Object responseCode = bundle.get("RESPONSE_CODE");
		return responseCode instanceof Number ? ((Number)responseCode).intValue() : RESULT_OK;
	}

	private static Response toResponse(int responseCode)
	{
		// RESULT_USER_CANCELED and RESULT_ERROR have no case, so they fall to ERROR like any
		// unlisted code.
		switch (responseCode)
		{
			case RESULT_OK:
				return Response.OK;
			case RESULT_BILLING_UNAVAILABLE:
				return Response.BILLING_UNAVAILABLE;
			case RESULT_ITEM_UNAVAILABLE:
				return Response.ITEM_UNAVAILABLE;
			case RESULT_ITEM_ALREADY_OWNED:
				return Response.ITEM_ALREADY_OWNED;
			default:
				return Response.ERROR;
		}
	}

	private void logPurchaseError(int responseCode, LoggingService.ClientEventUnderlyingReason reason)
	{
		// Each failure is sent as VIEWER_FOLIOPURCHASE_ERROR with FAILURE_RESPONSE, the store's
		// code as text and the given reason.
		_loggingService.createLogBuilder()
				.setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
				.setExternalErrorCode(String.valueOf(responseCode))
				.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
				.setClientEventUnderlyingReason(reason)
				.send();
	}
}
