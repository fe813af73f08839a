/*
 * Exception for a failed distribution request. It records the request URL and the HTTP-style
 * response code, and folds both into its message. The user-facing text has two cases:
 * invalid-ticket text for INVALID_TICKET, and library-update text for every other code.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final URL _url;
	private final int _responseCode;

	public DistributionException(ViewerExceptionCode code, String message, Throwable cause, URL url, int responseCode)
	{
		// The URL text is appended right after message, with no separator. For example, "Fetch
		// failed", a null url and 404 give "Fetch failedURL: Unknown, ResponseCode: 404".
		super(code,  message +
				"URL: " + ((url != null) ? url.toString() : "Unknown") +
				", ResponseCode: " + responseCode, cause);
		_url = url;
		_responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return _responseCode;
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		switch (getErrorCode())
		{
		case INVALID_TICKET:
			return MainApplication.getResourceString(R.string.error_invalid_ticket);
		default:
			return MainApplication.getResourceString(R.string.error_library_update);
		}
	}
}
