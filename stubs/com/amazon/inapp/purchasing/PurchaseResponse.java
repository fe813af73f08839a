/*
 * Stand-in for PurchaseResponse of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing): how a purchase ended, with its receipt when it completed.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_ENTITLED
	}

	private final String _requestId;
	private final PurchaseRequestStatus _status;
	private final Receipt _receipt;
	private final String _userId;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt, String userId)
	{
		_requestId = requestId;
		_status = status;
		_receipt = receipt;
		_userId = userId;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return _status;
	}

	public Receipt getReceipt()
	{
		return _receipt;
	}

	public String getUserId()
	{
		return _userId;
	}
}
