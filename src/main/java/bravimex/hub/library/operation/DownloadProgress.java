/*
 * Holds four byte counters for one download: total, downloaded, validated and extracted, with
 * value equality over all four. The constructor sets only the total; the downloaded count has a
 * protected setter. The validated and extracted counts stay 0 unless `override` copies values into
 * another instance. `override` builds a derived snapshot: each non-null argument replaces a value,
 * and each null keeps this object's value.
 */
package bravimex.hub.library.operation;

/**
 * Class to read and manage download progress
 */
public class DownloadProgress
{
    /**
     * Every counter starts at 0 until set.
     */
    private long _totalBytes = 0;
    private long _bytesDownloaded = 0;
    private long _bytesValidated = 0;
    private long _bytesExtracted = 0;

    /**
     * Constructor
     */
    public DownloadProgress(long totalBytes)
    {
        _totalBytes = totalBytes;
    }

    /**
     * Set the bytes downloaded
     */
    protected void setBytesDownloaded(long bytesDownloaded)
    {
        _bytesDownloaded = bytesDownloaded;
    }

    /**
     * Get total bytes
     *
     * @return total bytes
     */
    public long getTotalBytes()
    {
        return _totalBytes;
    }

    /**
     * Get bytes downloaded
     *
     * @return bytes downloaded
     */
    public long getBytesDownloaded()
    {
        return _bytesDownloaded;
    }

    /**
     * Get bytes validated
     */
    public long getBytesValidated()
    {
        return _bytesValidated;
    }

    /**
     * Get bytes extracted
     */
    public long getBytesExtracted()
    {
        return _bytesExtracted;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR of its high and low halves, then combined with the
        // multiplier 31. Equal objects hash alike because `equals` checks the same four fields.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Using `getClass` instead of `instanceof` means an instance of a subclass never equals a
        // plain `DownloadProgress`.
        if (getClass() != obj.getClass())
            return false;
        DownloadProgress other = (DownloadProgress) obj;
        if (_bytesDownloaded != other._bytesDownloaded)
            return false;
        if (_bytesExtracted != other._bytesExtracted)
            return false;
        if (_bytesValidated != other._bytesValidated)
            return false;
        if (_totalBytes != other._totalBytes)
            return false;
        return true;
    }

    /**
     * Writes only into `newProgress`, leaving this object unchanged; note that extracted comes
     * before validated in the parameters. Example: from total 100 and downloaded 40, `override(p,
     * null, 60L, null, null)` gives `p` total 100 and downloaded 60, with validated and extracted
     * copied from this object.
     */
    protected void override(DownloadProgress newProgress, Long totalBytes, Long bytesDownloaded, Long bytesExtracted,
            Long bytesValidated)
    {
        newProgress._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
        newProgress._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
        newProgress._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
        newProgress._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
    }
}
