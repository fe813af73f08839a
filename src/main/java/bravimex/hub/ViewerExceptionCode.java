package bravimex.hub;

/**
 * Codes for ViewerExceptions.  These are used internally by this application for identifying
 * the specific type of error that occurred.
 */
public enum ViewerExceptionCode
{
    /**
     * Network is not currently available.
     */
    NETWORK_UNAVAILABLE(1000),

    /**
     * The app encountered an unknown problem.
     */
    UNKNOWN_ERROR(1200),

    /**
     * Invalid Ticket.
     */
    INVALID_TICKET(1210),

    /**
     * Invalid Arguments.
     */
    INVALID_ARGUMENTS(1400),

    /**
     * Not Found.
     */
    NOT_FOUND(1410),

    /**
     * Service Unavailable.
     */
    SERVICE_UNAVAILABLE(1420),

    /**
     * Unauthorized.
     */
    UNAUTHORIZED(1430),

    /**
     * Invalid Purchase.
     */
    INVALID_PURCHASE(1440),

    /**
     * Invalid Broker.
     */
    INVALID_BROKER(1450),

    /**
     * The store appears to be down.
     */
    STORE_DOWN(1460),

    /**
     * An error occurred with the publication configuration.
     */
    PUBLICATION_CONFIGURATION(1470),

    /**
     * Verification failed.
     */
    VERIFICATION_FAILED(1480),

    /**
     * The validation credentials for this user were not valid.
     */
    INVALID_CREDENTIALS(1490),

    /**
     * Server sent back an unexpected response
     */
    BAD_RESPONSE(1600),

    /**
     * Server's response didn't match is expectation of the content it responded back with
     */
    UNEXPECTED_CONTENT_TYPE(1610),

    /**
     * Internal Server Error.
     */
    INTERNAL_SERVER_ERROR(1800),

    /**
     * A parsing error occurred.
     */
    PARSE_ERROR(1810),

    /**
     * An attempt at completing an operation was made after it had already completed.
     */
    DOUBLE_COMPLETION(2000),

    /**
     * An operation tried to become activated when it was in an invalid state for activation.
     */
    INVALID_OPERATION_STATE(2010),

    /**
     * This app version isn't supported.
     */
    APP_VERSION_NOT_SUPPORTED(2200),

    /**
     * The Download manager did not complete the download successfully
     */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),

    /**
     * Download verification failed.
     */
    DOWNLOAD_VERIFICATION_FAILED(2220),

    /**
     * Entitlement verification failed.
     */
    ENTITLEMENT_VERIFICATION_FAILED(2230),

    /**
     * A free disk space check indicated that there's not enough space left on this device to
     * complete the download.
     */
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),

    /**
     * A Secure Digital file system error occurred.
     */
    SD_FILESYSTEM_ERROR(2250),

    /**
     * External storage cannot be used at this time.
     */
    EXTERNAL_STORAGE_ERROR(2260),

    /**
     * The Folio's format version is not supported by this app version viewer.
     */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),

    /**
     * All article assets could not be downloaded.
     */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    /**
     * When trying to check the remaining available free space, the file system threw an exception
     * and the operation was not performed
     */
    NO_FREE_DISK_SPACE(2400),

    /**
     * Fulfillment failed.
     */
    FULFILLMENT_ERROR(2410),

    /**
     * An error occurred checking the users entitlement
     */
    ENTITLEMENT_ERROR(2420),

    /**
     * Any internal filesystem IO exception occurs.
     */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),

    /**
     * Any error occurs while extracting.
     */
    EXTRACTION_EXCEPTION(2610),

    /**
     * MD5 checksum did not match.
     */
    INVALID_MD5(2620),

    /**
     * A purchasing exception occurred.
     */
    PURCHASING_EXCEPTION(2800);


    /**
     * Codes are grouped by hundreds: 1000 network, 1200–1490 request and service, 1600–1810 server
     * response, 2000–2010 operation state, 2200–2280 download, 2400–2420 space and fulfillment,
     * 2600–2620 filesystem, and 2800 purchasing. Nothing here enforces uniqueness, so a new
     * constant must pick an unused number within its group.
     */
    private final int _code;

    private ViewerExceptionCode(int code)
    {
        this._code = code;
    }

    /**
     * Returns the number. The constant's toString, used in ViewerException messages, gives the
     * name instead.
     */
    public int getCode()
    {
        return this._code;
    }
}
