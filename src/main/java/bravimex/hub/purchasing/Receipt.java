/*
 * Holds one store purchase in a single shape for Google, Amazon and Samsung. Each constructor
 * fills the fields for its own marketplace and sets the other marketplaces' fields to null, false
 * or SINGLE, so callers check marketplace before reading store-specific fields. toString turns the
 * receipt back into that store's string form: a JSON object for Google and Amazon, and
 * Base64-encoded JSON for Samsung.
 */
package bravimex.hub.purchasing;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.Marketplace;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to pass around Purchasing Receipts in a cross-platform way.
 *
 */
public class Receipt
{
	/**
	 * Purchase states keyed by integer code, used to read Google's purchaseState value.
	 */
	public enum State
	{
		PURCHASED(0),
		CANCELLED(1),
		REFUNDED(2);

		private final int _state;

		State(int state)
		{
			_state = state;
		}

		public int toInt()
		{
			return _state;
		}

		/**
		 * Does a linear search over the constants. For example, 2 maps to REFUNDED, while a code
		 * such as 5 throws IllegalArgumentException.
		 */
		public static State fromInt(int state)
		{
			for (State purchaseState : State.values())
			{
				if (purchaseState.toInt() == state)
				{
					return purchaseState;
				}
			}
			throw new IllegalArgumentException("Unknown purchase state");
		}
	}

	public final Marketplace marketplace;
	public final Product.Type type;
	public final String productId;
	public final String userId;
	public final String purchaseToken;

	public final String samsungProductId;
	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final boolean samsungIsTest;

	public final String googleSignature;
	public final String googleOriginalJson;
	public final String googleOrderId;
	public final String googlePackageName;
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;

	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;

	/**
	 * Builds a Google receipt from the purchase JSON and its signature, keeping both verbatim for
	 * toString. Throws JSONException if originalJson does not parse as a JSON object.
	 */
	public Receipt(String originalJson, String signature) throws JSONException
	{
		marketplace = Marketplace.GOOGLE;

		googleOriginalJson = originalJson;
		googleSignature = signature;

		JSONObject json = new JSONObject(googleOriginalJson);

		// The opt getters never throw for missing keys. An absent string becomes empty, an absent
		// purchaseTime gives a Date at epoch zero, and an absent purchaseState reads as 0, which
		// is PURCHASED. A present but unknown state still throws from fromInt.
		productId = json.optString("productId");
		purchaseToken = json.optString("purchaseToken");
		googleOrderId = json.optString("orderId");
		googlePackageName = json.optString("packageName");
		googlePurchaseTime = new Date(json.optLong("purchaseTime"));
		googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
		googlePayload = json.optString("developerPayload");

		// set N/A Amazon fields
		userId = null;
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;

		// set N/A Samsung fields
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	/**
	 * Builds an Amazon receipt from the SDK receipt plus the user id. Only subscription items get
	 * the SUBSCRIPTION type and start and end dates.
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException
	{

		if (receipt == null)
		{
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.AMAZON;

		this.userId = userId;

		purchaseToken = receipt.getPurchaseToken();
		productId = receipt.getSku();
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
		{
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
		}
		else
		{
			type = Product.Type.SINGLE;
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}

		// Should set Google field to null
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;

		// set N/A Samsung fields
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	/**
	 * Builds a Samsung receipt from a Bundle that uses the same keys toString writes. A missing
	 * string reads as null, a missing isTest as false, and a missing orderType as 0.
	 */
	public Receipt(Bundle receipt)
	{
		if (receipt == null)
		{
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.SAMSUNG;

		productId = receipt.getString("adobeProductId");
		purchaseToken = receipt.getString("purchaseId");
		userId = receipt.getString("userId");
		samsungDeviceId = receipt.getString("deviceId");
		samsungPublisherId = receipt.getString("publisherId");
		samsungProductId = receipt.getString("samsungProductId");
		samsungIsTest = receipt.getBoolean("isTest");

		int orderType = receipt.getInt("orderType");
		// Only orderType 4 marks a subscription; every other value, including the default 0, gives
		// SINGLE.
		if (orderType == 4)
		{
			type = Product.Type.SUBSCRIPTION;
		}
		else
		{
			type = Product.Type.SINGLE;
		}

		// set N/A Google fields
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
	}

	@Override
	public String toString()
	{
		// If the marketplace matches none of the branches, or encoding fails, the method logs the
		// error and returns an empty string.
		JSONObject json = new JSONObject();
		try
		{
			if (marketplace == Marketplace.GOOGLE)
			{
				json.put("signedData", googleOriginalJson);
				json.put("signature", googleSignature);
				return json.toString();
			}
			else if (marketplace == Marketplace.AMAZON)
			{
				json.put("purchaseToken", purchaseToken);
				json.put("userId", userId);
				return json.toString();
			}
			else if (marketplace == Marketplace.SAMSUNG)
			{
				json.put("adobeProductId", productId);
				json.put("purchaseId", purchaseToken);
				json.put("userId", userId);
				// orderType is written as 4 or 1 from the type alone. So a Samsung receipt read
				// with an orderType of 2 is written back as 1.
				json.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
				json.put("deviceId", samsungDeviceId);
				json.put("publisherId", samsungPublisherId);
				json.put("samsungProductId", samsungProductId);
				json.put("isTest", samsungIsTest);

				// Base64.DEFAULT wraps the encoded text with line breaks, so longer payloads come
				// out as several lines.
				return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT);
			}
		}
		catch (JSONException ex)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", ex);
		}
		catch (UnsupportedEncodingException ex)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", ex);
		}

		return "";
	}
}
