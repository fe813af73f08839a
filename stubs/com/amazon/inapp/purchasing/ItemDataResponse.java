/*
 * Stand-in for ItemDataResponse of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing): the catalogue's items for the skus asked, by sku.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final String _requestId;
	private final ItemDataRequestStatus _status;
	private final Map<String, Item> _itemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData)
	{
		_requestId = requestId;
		_status = status;
		_itemData = itemData;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return _status;
	}

	public Map<String, Item> getItemData()
	{
		return _itemData;
	}
}
