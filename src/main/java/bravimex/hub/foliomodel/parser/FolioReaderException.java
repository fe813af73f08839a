/*
 * A checked exception for folio reading failures. It logs its cause or message under the
 * folio-processing category as soon as it is constructed.
 */
package bravimex.hub.foliomodel.parser;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {
    private static final long serialVersionUID = -857706129862830410L;

    /**
     * Logging happens in the constructor, so each instance logs once even if it is never thrown.
     */
    public FolioReaderException(Throwable cause) {
        super(cause);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
    }
    
    public FolioReaderException(String detailMessage) {
        super(detailMessage);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, detailMessage);        
    }
}
