/*
 * Checked exception for distribution parsing errors; each constructor also logs at error level
 * under DISTRIBUTION.
 */
package bravimex.hub.distribution;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception
{
    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String detailMessage)
    {
        super(detailMessage);

        // Logging happens at construction, so an exception that is created but never thrown still
        // logs.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, detailMessage);
    }

    public DistributionParserException(Throwable throwable)
    {
        super(throwable);

        DpsLog.e(DpsLogCategory.DISTRIBUTION, throwable);
    }
}
