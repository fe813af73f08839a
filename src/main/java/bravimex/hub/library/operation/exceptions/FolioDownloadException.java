/*
 * Exception for folio download failures. getUserFacingErrorMessage maps seven specific error codes
 * to localized resource strings.
 */
package bravimex.hub.library.operation.exceptions;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public FolioDownloadException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		// Stays null for any code not listed below, so callers can get a null user message.
		String userMessage = null;
		switch (getErrorCode())
		{
		case APP_VERSION_NOT_SUPPORTED:
			userMessage = MainApplication.getResourceString(R.string.error_app_version_not_supported);
			break;
		case DOWNLOAD_VERIFICATION_FAILED:
			userMessage = MainApplication.getResourceString(R.string.error_download_failed);
			break;
		case ENTITLEMENT_VERIFICATION_FAILED:
			userMessage = MainApplication.getResourceString(R.string.error_entitlement);
			break;
		case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			userMessage = MainApplication.getResourceString(R.string.error_no_free_disk_space);
			break;
		// SD filesystem errors get the SD card text, while EXTERNAL_STORAGE_ERROR uses the general
		// storage text.
		case SD_FILESYSTEM_ERROR:
			userMessage = MainApplication.getResourceString(R.string.error_sd_card);
            break;
		case EXTERNAL_STORAGE_ERROR:
			userMessage = MainApplication.getResourceString(R.string.error_storage);
			break;
		case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
			userMessage = MainApplication.getResourceString(R.string.error_folio_format_not_supported);
			break;
		default:
			break;
		}
		return userMessage;
	}
}
