/*
 * Stand-in for GetUserIdResponse of the Amazon Appstore's in-app purchasing SDK
 * (com.amazon.inapp.purchasing): the store account's user id.
 */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse
{
	public enum GetUserIdRequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final String _requestId;
	private final GetUserIdRequestStatus _status;
	private final String _userId;

	GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId)
	{
		_requestId = requestId;
		_status = status;
		_userId = userId;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return _status;
	}

	public String getUserId()
	{
		return _userId;
	}
}
