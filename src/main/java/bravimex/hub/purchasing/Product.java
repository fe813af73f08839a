package bravimex.hub.purchasing;

/**
 * A store product as the purchasing services report it. The price fields are kept as the store
 * gives them: micros are millionths of the currency unit, as text.
 */
public class Product
{
	/**
	 * SINGLE is one folio, SUBSCRIPTION a subscription to the publication.
	 */
	public enum Type
	{
		SINGLE,
		SUBSCRIPTION
	}

	public String id;
	public String price;
	public String priceAmountMicros;
	public String priceCurrencyCode;
	public String description;
}
