package bravimex.hub.configuration.exceptions;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

/**
 * Thrown when a configuration service reply can't be read or parsed.
 */
public class ConfigParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable throwable)
    {
        super(throwable);

        DpsLog.e(DpsLogCategory.CONFIG, throwable);
    }
}
