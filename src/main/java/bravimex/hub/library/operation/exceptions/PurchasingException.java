/*
 * Purchasing failure that always carries the PURCHASING_EXCEPTION code, with a default message
 * when null is given. It also holds an integer alert message id, which is 0 when not supplied.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final int _alertMessageId ;

	public PurchasingException(String message)
	{
		this(message, 0);
	}

	public PurchasingException(String message, int alertMessageId)
	{
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, message!=null ? message : "Unknown purchasing exception");
		_alertMessageId = alertMessageId;
	}

	public int getAlertMessageId()
	{
		return _alertMessageId;
	}

}
