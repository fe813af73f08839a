/*
 * Lists three download priority levels, each tied to a lowercase string that toString returns and
 * fromString matches back to the constant.
 */
package bravimex.hub.model.vo;

public enum DownloadPriority {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String _priority;

    private DownloadPriority(String priority) {
        this._priority = priority;
    }

    /**
     * Compares case-insensitively against each constant's lowercase string, so "HIGH" or "High"
     * yields HIGH, while null or an unknown string such as "urgent" yields null.
     */
    public static DownloadPriority fromString(String value) {
        if (value != null) {
            for (DownloadPriority priority : DownloadPriority.values()) {
                if (value.equalsIgnoreCase(priority.toString())) {
                    return priority;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this._priority;
    }
}
