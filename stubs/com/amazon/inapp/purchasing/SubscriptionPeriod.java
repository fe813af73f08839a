/*
 * Stand-in for SubscriptionPeriod of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing): the dates a subscription receipt covers; no end date while it runs.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod
{
	private final Date _startDate;
	private final Date _endDate;

	public SubscriptionPeriod(Date startDate, Date endDate)
	{
		_startDate = startDate;
		_endDate = endDate;
	}

	public Date getStartDate()
	{
		return _startDate;
	}

	public Date getEndDate()
	{
		return _endDate;
	}
}
