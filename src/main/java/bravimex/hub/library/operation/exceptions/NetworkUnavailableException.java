/*
 * Exception fixed to the NETWORK_UNAVAILABLE code with an empty message. Its user-facing text is
 * always the network-unavailable resource string.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException()
	{
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		return MainApplication.getResourceString(R.string.error_network_unavailable);
	}
}
