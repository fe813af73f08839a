/*
 * Exception for a failed metadata retrieval. It carries an empty message, and every error code
 * gives the same download-failed user-facing text. The no-argument constructor defaults to
 * UNKNOWN_ERROR.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
	{
		super(errorCode, "");
	}

	public MetadataRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		return MainApplication.getResourceString(R.string.error_download_failed);
	}
}
