/*
 * Keeps the filtered, sorted folio list that the library view shows and signals when it changes.
 * It listens to the library model's change signal. When the current state-changing operation
 * becomes a `LibraryUpdate` or `SignOut`, it waits once for that operation's work-done signal. If
 * the operation ended without error, it rebuilds the list on the background executor. The rebuild
 * copies the model's folios, drops those failing the visibility rules or the text filter, sorts
 * them and dispatches `_changedSignal` only when the result differs from the last one.
 */
package bravimex.hub.library.model;

import bravimex.hub.MainApplication;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.FolioDownloadProgress;
import bravimex.hub.library.operation.LibraryUpdate;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationManager;
import bravimex.hub.library.operation.SignOut;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.RenditionUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {

    @Inject
    LibraryModel _libraryModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    OperationManager  _operationManager;

    /**
     * Stays null until the first rebuild, so `getDisplayableFolios` returns null before then.
     */
    private List<Folio> _displayableFolios = null;
    /**
     * A null or empty filter matches every folio.
     */
    private String _filterConstraint = null;

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> value)
        {
            for (PropertyChange<LibraryModel> change : value)
            {
                // Changes to any other property of the model are ignored.
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation op = _libraryModel.getCurrentStateChangingOperation();
                    // `addOnce` ties the handler to this one run only; other operation types never
                    // trigger a rebuild from here.
                    if (op instanceof LibraryUpdate || op instanceof SignOut)
                        op.getWorkDoneSignal().addOnce(_updateDoneHandler);
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> value)
        {
            // A failed update or sign-out leaves the displayed list as it was.
            if (value.getThrowable() == null)
            {
                updateDisplayableFoliosAsync();
            }
        }

    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress>value)
        {
        }

    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void>value)
        {
        }

    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>()
    {
        @Override
        public void onDispatch(List<Operation<?>> value)
        {
            // Only the first operation of each added batch is inspected.
            final Operation<?> operation = value.get(0);

            if (operation != null)
            {
                // Downloads and archives get a removed-signal handler; any other operation type is
                // left alone.
                if (operation instanceof FolioDownload)
                {
                    FolioDownload download = ((FolioDownload) operation);
                    download.getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (operation instanceof FolioArchive)
                {
                    FolioArchive archive = ((FolioArchive) operation);
                    archive.getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * The basic sorting order is by date, most recent first; Folios with no
     * date are placed  atop of the list. Ties are broken alphabetically by magazine title and folio number.
     * Then, if the Folios are still equal, the stage Folio (if any) is sorted before
     * the corresponding non-stage Folio.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
    {
        @SuppressWarnings("deprecation")
        @Override
        public int compare(Folio lhs, Folio rhs)
        {
            int stageCompare = 0;

            Date lhsDate = lhs.getDate();
            Date rhsDate = rhs.getDate();
            // A null date sorts before any dated folio. For two dates the result of `compareTo` is
            // negated: a later left date gives 1, negated to -1, so newer folios come first.
            int dateCompare = lhsDate == null && rhsDate == null ? 0 : lhsDate == null ? -1 : rhsDate == null ? 1
                : -lhsDate.compareTo(rhsDate);
            if (dateCompare != 0)
                return dateCompare;

            String lhsTitle = lhs.getMagazineTitle();
            String rhsTitle = rhs.getMagazineTitle();
            // Null titles sort first, and case is ignored, so "abc" and "ABC" tie and fall through
            // to the folio number.
            int titleCompare = lhsTitle == null && rhsTitle == null ? 0 : lhsTitle == null ? -1 : rhsTitle == null ? 1
                : lhsTitle.compareToIgnoreCase(rhsTitle);
            if (titleCompare != 0)
                return titleCompare;

            String lhsNumber = lhs.getFolioNumber();
            String rhsNumber = rhs.getFolioNumber();
            // Numbers are compared as text, not as integers: "10" sorts before "9" because '1' is
            // less than '9'.
            int numberCompare = lhsNumber == null && rhsNumber == null ? 0 : lhsNumber == null ? -1 : rhsNumber == null ? 1
                : lhsNumber.compareToIgnoreCase(rhsNumber);
            if (numberCompare != 0)
                return numberCompare;

            if (stageCompare == 0)
            {
                // `Boolean` orders false before true, and the arguments are swapped. With a stage
                // left folio and a non-stage right folio, `false.compareTo(true)` gives -1, so the
                // stage folio comes first.
                stageCompare = new Boolean(rhs.isStage()).compareTo(new Boolean(lhs.isStage()));
            }

            return stageCompare;
        }
    };

    private final SignalFactory.SignalImpl<Void> _changedSignal;

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
    {
        // Fills the `@Inject` fields now, because the next line uses `_operationManager` before
        // the constructor returns and it would otherwise be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        _changedSignal = signalFactory.createSignal();
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal()
    {
        return _changedSignal;
    }

    public void updateDisplayableFoliosAsync()
    {
        // Returns at once; callers learn of the new list through `getChangedSignal`, not from this
        // call.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios()
    {
        // The filter is read once under the lock, so a concurrent `setFilterConstraint` cannot
        // change it halfway through the pass.
        String filter = getFilterConstraint();
        // Removing through the iterator works on this copy and leaves the model's map untouched.
        List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());

        Iterator<Folio> iterator = folios.iterator();

        while (iterator.hasNext())
        {
            Folio folio = iterator.next();

            if (_settingsService.isAdobeContentViewer())
            {
                // In this mode a folio is kept only if it is free or viewable and also matches the
                // filter.
                if ((folio.isFree() || folio.isViewable()) && folioMatchesConstraint(folio, filter))
                {
                    continue;
                }
                iterator.remove();
            }
            else
            {

                // Remove folios that can be neither shown nor obtained, and those not matching the filter.
                if (!(folio.isViewable() || folio.getCurrentStateChangingOperation() != null)
                    && !folio.isFree()
                    && Strings.isNullOrEmpty(folio.getEntitlementType())
                    && Strings.isNullOrEmpty(folio.getPrice())
                    || !folioMatchesConstraint(folio, filter))
                {

                    // `&&` binds tighter than `||`, so a filter mismatch alone removes a folio.
                    // Otherwise a folio is removed only when it is not viewable, has no running
                    // operation, is not free, and has no entitlement type or price. A folio with
                    // only a price stays.
                    iterator.remove();
                }
            }
        }

        // Sorting before the comparison below makes order part of the equality check.
        Collections.sort(folios, _folioComparator);

        // `List.equals` compares element by element. The first rebuild always dispatches because
        // the stored list is null; an unchanged result keeps the old list and sends nothing.
        if (!folios.equals(_displayableFolios))
        {
            _displayableFolios = folios;
            // The payload is null; listeners read the new list through `getDisplayableFolios`.
            _changedSignal.dispatch(null);
        }
    }

    public List<Folio> getDisplayableFolios()
    {
        // Returns the stored list itself, not a copy.
        return _displayableFolios;
    }

    private boolean folioMatchesConstraint(Folio folio, CharSequence filter)
    {
        if (filter != null && filter.length() != 0)
        {
            // Upper-casing both sides makes the match case-insensitive: a filter of "mag" matches
            // the title "Magazine".
            filter = filter.toString().toUpperCase();
            if (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(filter))
            {
                return true;
            }
            if (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(filter))
            {
                return true;
            }
            // A match on the title, the folio number or the product id is enough.
            if (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(filter))
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Setting the filter does not rebuild the list; a caller must run `updateDisplayableFolios` or
     * its async form afterwards.
     */
    public synchronized void setFilterConstraint(String constraint)
    {
        _filterConstraint = constraint;
    }

    public synchronized String getFilterConstraint()
    {
        return _filterConstraint;
    }
}
