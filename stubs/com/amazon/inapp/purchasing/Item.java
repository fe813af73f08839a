/*
 * Stand-in for Item of the Amazon Appstore's in-app purchasing SDK (com.amazon.inapp.purchasing):
 * a product of the store's catalogue.
 */
package com.amazon.inapp.purchasing;

public final class Item
{
	public enum ItemType
	{
		ENTITLED,
		SUBSCRIPTION
	}

	private final String _sku;
	private final String _price;
	private final String _description;

	public Item(String sku, String price, String description)
	{
		_sku = sku;
		_price = price;
		_description = description;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getPrice()
	{
		return _price;
	}

	public String getDescription()
	{
		return _description;
	}
}
