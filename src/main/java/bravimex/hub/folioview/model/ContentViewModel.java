package bravimex.hub.folioview.model;

import bravimex.hub.MainApplication;
import bravimex.hub.model.Article;
import bravimex.hub.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {

    /**
     * One read/write lock per view model. Subclass setters take _writeLock and getters take
     * _readLock, so concurrent reads do not block each other.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();
    public final T model;
    public final Article article;
    @Inject
    SignalFactory _signalFactory;

    /**
     * Instantiates a new overlay view model.
     *
     * @param overlay the overlay
     * @param article the article
     */
    public ContentViewModel(final T overlay, final Article article) {
        // Only the overlay is checked; article may be null.
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = overlay;
        this.article = article;
        // _signalFactory is null until this line. Subclass field initializers run after this
        // constructor returns, so they can already use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Whether the signal for a property change should be dispatched during the set method. In some
     * situations, you may wish to alter a property without sending a signal to the view if the view
     * already knows about the change because it made the change itself (e.g. viewport state is
     * managed by the view but is also part of the view model).
     */
    public static enum DispatchChange {
        YES, NO
    }
}
