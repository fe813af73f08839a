/*
 * Stand-in for Offset of the Amazon Appstore's in-app purchasing SDK (com.amazon.inapp.purchasing):
 * where a purchase-updates request starts reading the user's receipts.
 */
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset();

	private Offset()
	{
	}
}
