package bravimex.hub.distribution;

import bravimex.hub.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to an entitlement check before a download: the folio's current
 * descriptor, and the nonce that the download-complete call must send back.
 */
public class EntitlementVerificationResponse {
    public FolioDescriptor folioDescriptor = null;
    public String downloadCompleteNonce = null;
}
