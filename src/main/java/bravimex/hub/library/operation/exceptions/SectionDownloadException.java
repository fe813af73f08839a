package bravimex.hub.library.operation.exceptions;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gathers all failures of one section download. Its error code is the dominant cause among them.
 */
public class SectionDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	private final List<Throwable> _throwables;

	public SectionDownloadException(String message, List<Throwable> throwables)
	{
		// throwables must not be null, because size() is called on it here. A cause is set only
		// for exactly one throwable; with several, they are printed as "Suppressed" entries
		// instead.
		super(getDominantCauseError(throwables), message, (throwables.size() == 1 ? throwables.iterator().next() : null));
		_throwables = throwables;
	}

	/**
	 * Prints all sub-exceptions and this exception's stack trace
	 * to the specified print stream.
	 * @param s PrintStream to use for output
	 */
	@Override
	public void printStackTrace(PrintStream s)
	{
		super.printStackTrace(s);
		// A single throwable already prints as the cause, so the list is added only for two or
		// more.
		if(_throwables.size() > 1)
		{
			for(Throwable e : _throwables)
			{
				s.append("\tSuppressed: ");
				e.printStackTrace(s);
			}
		}
	}

	/**
	 * Prints all sub-exceptions and this exception's stack trace
	 * to the specified print stream.
	 * @param s PrintWriter to use for output
	 */
	@Override
	public void printStackTrace(PrintWriter s)
	{
		super.printStackTrace(s);
		if(_throwables.size() > 1)
		{
			for(Throwable e : _throwables)
			{
				s.append("\tSuppressed: ");
				e.printStackTrace(s);
			}
		}
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		switch (getErrorCode())
		{
		case NETWORK_UNAVAILABLE:
			return MainApplication.getResourceString(R.string.error_network_unavailable);
		case INVALID_MD5:
			return MainApplication.getResourceString(R.string.error_invalid_md5);
		case SD_FILESYSTEM_ERROR:
			return MainApplication.getResourceString(R.string.error_storage);
		case NO_FREE_DISK_SPACE:
			return MainApplication.getResourceString(R.string.error_no_free_disk_space);
		case FULFILLMENT_ERROR:
			return MainApplication.getResourceString(R.string.error_download_failed);
		case ENTITLEMENT_ERROR:
			return MainApplication.getResourceString(R.string.error_entitlement);
		default:
			return MainApplication.getResourceString(R.string.error_download_failed);
		}
	}

	/**
	 * Only DistributionException and PartDownloadException are classified. Any other throwable,
	 * including null, gives UNKNOWN_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
	{
		ViewerExceptionCode code = ViewerExceptionCode.UNKNOWN_ERROR;

		if(t instanceof DistributionException)
		{
			code = ViewerExceptionCode.FULFILLMENT_ERROR;
		}
		else if(t instanceof PartDownloadException)
		{
			PartDownloadException pdException = (PartDownloadException) t;
			switch(pdException.getErrorCode())
			{
			case NETWORK_UNAVAILABLE:
				code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				break;

			case INVALID_MD5:
				code = ViewerExceptionCode.INVALID_MD5;
				break;

			case SD_FILESYSTEM_ERROR:
			// All three filesystem-related part codes become SD_FILESYSTEM_ERROR, so one such
			// failure decides the result when there are several.
			case INTERNAL_FILESYSTEM_EXCEPTION:
			case EXTRACTION_EXCEPTION:
				code = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				break;

			default:
				code = ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}

		return code;
	}

	/**
	 * Determines which error code is the most likely cause of a set of errors that occured during a download.
	 * The current algorithm naively relies on which type of error occurs the most often. The single exception
	 * is an SD Filesystem error. If that error occurs once, it is returned as the error code.
	 *
	 * @param t throwables to inspect for their error code.
	 * @return the most likely cause error code.
	 */
	public static ViewerExceptionCode getDominantCauseError(List<Throwable> t)
	{
		// A null or empty list gives UNKNOWN_ERROR.
		if (t == null || t.size() == 0)
		{
			return ViewerExceptionCode.UNKNOWN_ERROR;
		}

		int size = t.size();

		int networkUnavailableCount = 0;
		int fulfillmentErrorCount = 0;
		int unknownErrorCount = 0;
		Collection<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();

		//If there's only one, return that one
		if(size == 1)
		{
			// A single throwable keeps its own code. INVALID_MD5 can only result here, because
			// with several throwables it counts as unknown.
			return getErrorCodeFromThrowable(t.get(0));
		}
		else
		{
			//If there's more than one, return the dominant one, or the dominant category after grouping
			for(Throwable ti : t)
			{
				//if this is an SD filesystem error, that is likely to be the problem. Return it directly.
				if(getErrorCodeFromThrowable(ti) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
				{
					return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				}

				errorCodes.add(getErrorCodeFromThrowable(ti));
			}

			for(ViewerExceptionCode e : errorCodes)
			{
				switch (e)
				{
				case NETWORK_UNAVAILABLE:
					networkUnavailableCount++;
					break;

				case FULFILLMENT_ERROR:
					fulfillmentErrorCount++;
					break;

				case UNKNOWN_ERROR:
					unknownErrorCount++;
					break;

				// INVALID_MD5 and every other code are counted as unknown.
				default:
					unknownErrorCount++;
				}
			}

			// A code wins outright with more than half the throwables, checked in the order
			// network, unknown, fulfillment. Otherwise network wins only if both network and
			// fulfillment reach a third. For example, size 4 gives ceiling 2 and passingGrade 2,
			// so 3 network wins and 2 network plus 2 fulfillment also gives NETWORK_UNAVAILABLE.
			// For size 2, one network and one fulfillment give NETWORK_UNAVAILABLE.
			int ceiling = (int)Math.floor((double)size / 2.0);
			int passingGrade = (int)Math.ceil((double)size / 3.0);
			return networkUnavailableCount > ceiling ? ViewerExceptionCode.NETWORK_UNAVAILABLE :
				unknownErrorCount > ceiling ? ViewerExceptionCode.UNKNOWN_ERROR :
				fulfillmentErrorCount > ceiling ? ViewerExceptionCode.FULFILLMENT_ERROR :
				(networkUnavailableCount >= passingGrade && fulfillmentErrorCount >= passingGrade ? ViewerExceptionCode.NETWORK_UNAVAILABLE : ViewerExceptionCode.UNKNOWN_ERROR);
		}

	}
}
