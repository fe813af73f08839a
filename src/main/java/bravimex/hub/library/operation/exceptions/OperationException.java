/*
 * Plain ViewerException subtype that passes an error code and message straight through.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

public class OperationException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}
}
