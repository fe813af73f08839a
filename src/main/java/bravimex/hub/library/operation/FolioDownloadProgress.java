/*
 * Progress snapshot for a folio download that adds a download phase and a requested-byte total to
 * DownloadProgress. This class has no setters. Updates go through cloneForUpdate, which builds a
 * new object and copies each value from this one unless a replacement is passed, so the snapshot
 * being read stays unchanged.
 */
package bravimex.hub.library.operation;

public class FolioDownloadProgress extends DownloadProgress
{
    public enum State
    {
        QUOTA_PENDING,
        QUOTA,
        ENTITLEMENT,
        METADATA,
        DOWNLOADING,
        NONCE,
        COMPLETED
    }

    /**
     * A new progress starts at QUOTA_PENDING; FolioDownload sets DOWNLOADING when its pre-download
     * step finishes.
     */
    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0L;

    public FolioDownloadProgress(long totalBytes)
    {
        super(totalBytes);
    }

    public State getState()
    {
        return _state;
    }

    public long getTotalRequestedBytes()
    {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the 64-bit count into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result
                + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equal = true;

        if (this != obj)
        {
            // The base comparison runs first; the class check then keeps a plain DownloadProgress
            // from equalling this subclass.
            if (!super.equals(obj))
            {
                equal = false;
            }
            else if (getClass() != obj.getClass())
            {
                equal = false;
            }
            else
            {
                FolioDownloadProgress other = (FolioDownloadProgress) obj;
                if (_state != other._state)
                {
                    equal = false;
                }
                else if (_totalRequestedBytes != other._totalRequestedBytes)
                {
                    equal = false;
                }
            }
        }

        return equal;
    }

    public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes,
            Long downloadedBytes, Long extractedBytes, Long validatedBytes, State state)
    {
        // A null argument means keep the current value; for example, cloneForUpdate(null, 500L,
        // null, null, null, null) copies the total bytes and state and sets only the requested
        // total to 500.
        FolioDownloadProgress clone = new FolioDownloadProgress((totalBytes != null)
                ? totalBytes
                : getTotalBytes());
        super.override(clone, totalBytes, downloadedBytes, extractedBytes, validatedBytes);
        override(clone, totalRequestedBytes, state);

        return clone;
    }

    protected void override(FolioDownloadProgress clone,
                            Long totalRequestedBytes,
                            State state)
    {
        clone._totalRequestedBytes = (totalRequestedBytes != null)
                ? totalRequestedBytes.longValue()
                : _totalRequestedBytes;
        // A null state keeps the current phase, so a caller cannot clear the state through this
        // method.
        clone._state = (state == null)
                ? _state
                : state;
    }
}
