/*
 * Handles the result of a subscription purchase. doWork branches on the response code. On OK it
 * builds a Subscription from the receipt through the injected folio factory. If the library model
 * has no subscription under that hash key, it registers the receipt with the entitlement service,
 * adds the subscription and persists it; otherwise it updates the stored subscription.
 * ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR are only logged, and any other response code
 * throws a PurchasingException. The injected fields must be set before doWork runs, and
 * postConstruct makes the library model the owner.
 */
package bravimex.hub.library.operation;

import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.exceptions.PurchasingException;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.model.Subscription;
import bravimex.hub.purchasing.PurchasingService;
import bravimex.hub.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
	/**
	 *
	 * @param model The Library Model
	 * @param productId sku of the subscription
	 * @param response the response received from the subscribe call
	 */
	protected Subscribe(LibraryModel model, String productId, PurchasingService.PurchaseResponse response)
	{
		super(true);
		_libraryModel = model;
		_response = response;
		_productId = productId;
	}

	protected void doWork() throws Throwable
	{
		// Fails at once when there is no response, before anything is read from it.
		if (_response == null)
		{
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}

		if (_response.response == PurchasingService.Response.OK)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

			// An OK response without a receipt cannot produce a Subscription, so the operation
			// fails here and the model is left unchanged.
			if (_response.receipt == null)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
			}

			Subscription subscription = _folioFactory.createSubscription(_response.receipt);
			if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
			{
				// No subscription registered, so register receipt and store subscription
				registerSubscriptionReceipt(_response.receipt);
				// Registration comes first, so if it throws, nothing is added to the model and
				// nothing is persisted.
				_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
				subscription.persist();
			}
			else
			{
				Subscription existingSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
				// updateWith reports whether anything changed, and persisting happens only in that
				// case.
				boolean subscriptionUpdated = existingSubscription.updateWith(_key, _response.receipt);
				if (subscriptionUpdated)
				{
					subscription.persist();
				}
			}
		}
		else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
		{
			// This branch and the next two only log, so doWork returns normally and the operation
			// does not fail for these outcomes.
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		}
		else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
		}
		else if (_response.response == PurchasingService.Response.ERROR)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		}
		else
		{
			// Any response code not handled above is treated as a failure and is thrown.
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			throw new PurchasingException("Reponse: " + _response);
		}
	}

	/**
	 * Filled by the members injector; both fields are null until injection has run.
	 */
	@Inject EntitlementService _entitlementService;
	@Inject FolioFactory _folioFactory;

	/**
	 * Register a users account ID with a purchase receipt.
	 * Throw a PurchasingException if registration not successful.
	 */
	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
	{
		// Turns every failure of receipt registration into a PurchasingException. INVALID_PURCHASE
		// and PUBLICATION_CONFIGURATION carry an alert message id, NOT_FOUND gets its own message,
		// and all other exceptions get a generic message.
		try
		{
			_entitlementService.registerSubscriptionReceipt(receipt);
		}
		catch (Exception e)
		{
			if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
				// The null message is replaced by PurchasingException's default text, and the
				// numeric argument travels as the alert message id.
				throw new PurchasingException(null, 2131296357);
			}
			else if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, 2131296360);
			}
			else if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			}
			else
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
				throw new PurchasingException("Subscription receipt validation failed.");
			}
		}
	}

	@Override
	public void postConstruct()
	{
		// The base setup runs before the library model is set as the owner.
		super.postConstruct();
		setOwner(_libraryModel);
	}

	private LibraryModel _libraryModel;
	private PurchasingService.PurchaseResponse _response;
	private String _productId;
}
