/*
 * ViewerException subtype for part download failures. It takes a code and a message, and can also
 * take an underlying cause.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public PartDownloadException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}

	public PartDownloadException(ViewerExceptionCode code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
}
