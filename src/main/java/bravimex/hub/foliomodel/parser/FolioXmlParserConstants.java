package bravimex.hub.foliomodel.parser;

import bravimex.hub.utils.Version;

final class FolioXmlParserConstants {
    /**
     * Shared constant default for the target viewer version, one instance for the whole parser
     * package.
     */
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
