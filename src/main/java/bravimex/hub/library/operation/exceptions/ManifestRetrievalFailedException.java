/*
 * Metadata retrieval failure for manifests. It inherits the download-failed user message, and with
 * no arguments it uses UNKNOWN_ERROR.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode errorCode)
	{
		super(errorCode);
	}

	public ManifestRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
