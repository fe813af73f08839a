/*
 * Stand-in for the billing service that the Google Play store app runs on a device (in-app billing
 * API 3); no machine here has that app. It answers unpaid: it has no catalogue, so sku details
 * fail; no purchase completes, so a buy intent answers BILLING_UNAVAILABLE; and it holds no
 * purchases. No app code binds it or calls setPurchases: a test binds it in the store's place and
 * may hand out purchases with setPurchases, after which a buy intent for one of their items
 * answers ITEM_ALREADY_OWNED.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private static List<String> _purchaseData = Collections.emptyList();
	private static List<String> _signatures = Collections.emptyList();

	/**
	 * For tests only: the purchases (the store's purchase JSON and its signature, index by index)
	 * that the store hands out.
	 */
	public static synchronized void setPurchases(List<String> purchaseData, List<String> signatures)
	{
		_purchaseData = new ArrayList<String>(purchaseData);
		_signatures = new ArrayList<String>(signatures);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		return response(RESULT_ERROR);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		for (String purchase : purchases().getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
		{
			try
			{
				if (sku.equals(new JSONObject(purchase).optString("productId")))
				{
					return response(RESULT_ITEM_ALREADY_OWNED);
				}
			}
			catch (JSONException e)
			{
				// not a purchase of this sku
			}
		}
		return response(RESULT_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		return purchases();
	}

	private static synchronized Bundle purchases()
	{
		Bundle purchases = response(RESULT_OK);
		purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_purchaseData));
		purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(_signatures));
		return purchases;
	}

	private static Bundle response(int responseCode)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}
}
