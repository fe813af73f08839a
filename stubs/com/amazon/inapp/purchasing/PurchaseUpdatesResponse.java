/*
 * Stand-in for PurchaseUpdatesResponse of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing): one page of the user's receipts, and where the next page starts.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final String _requestId;
	private final PurchaseUpdatesRequestStatus _status;
	private final Set<Receipt> _receipts;
	private final Offset _offset;
	private final boolean _isMore;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset, boolean isMore)
	{
		_requestId = requestId;
		_status = status;
		_receipts = receipts;
		_offset = offset;
		_isMore = isMore;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return _status;
	}

	public Set<Receipt> getReceipts()
	{
		return _receipts;
	}

	public Offset getOffset()
	{
		return _offset;
	}

	public boolean isMore()
	{
		return _isMore;
	}
}
