package bravimex.hub.library;

import bravimex.hub.library.model.LibraryViewModel;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.library.preview.PreviewLoadPriority;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.Signal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

/**
 * An adapter that should be used on a ListView to show folios in a grid fashion. The CoverAdapter is
 * not only in charge of populating the grid with items, it is also responsible for presenting the
 * number of folios based on the number of grid columns.
 */
public class CoverAdapter extends BaseAdapter implements Filterable
{
    /**
     * The activity in which to place views.
     */
    private final Activity _activity;
    
    /**
     * The current list of folios to display.
     */
    private List<Folio> _folioList = null;
    
    /**
     * The number of columns that we should use in the grid.
     */
    private int _numColumns = 1;
    
    /**
     * The thickness of the space between rows in the grid.
     */
    private int _verticalSpacing;
    
    /**
     * The thickness of the space between items in the grid.
     */
    private int _horizontalSpacing;
    
    /**
     * The signal handler that notifies us of changes in the library view model.
     */
    private final Signal.Handler<Void> _changeHandler;
    
    /**
     * The current cover filter. Used to filter out the current list of folios.
     */
    private CoverFilter _coverFilter = null;
    
    /**
     * The view model used to determine which folios are displayable when asked by the filter.
     */
    private LibraryViewModel _libraryViewModel;
    
    /**
     * The preview provider handed to each cover group.
     */
    FolioPreviewProvider _previewProvider;
    
    /**
     * The generator handed to the cover views so that they know their preview load priority.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    
    /**
     * Creates a new instance for the cover adapter.
     * 
     * @param activity The activity this adapter cares about.
     * @param libraryViewModel The library view model.
     * @param previewProvider The preview provider used by the cover groups.
     * @param folios The initial list of folios.
     */
    public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel,
                        FolioPreviewProvider previewProvider, List<Folio> folios)
    {
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folios;
        _libraryViewModel = libraryViewModel;
        _changeHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void value)
            {
                // This may run on whatever thread dispatches the signal, which is why setFolioList
                // posts its work.
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        
        libraryViewModel.getChangedSignal().add(_changeHandler);
        _loadPriorityGenerator = new
                PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }
    
    /**
     * Sets the number of columns to show in the grid.
     * 
     * @param numColumns The new number of columns
     */
    public void setNumColumns(int numColumns)
    {
        // Counts of zero or less are ignored because getCount divides by the column count. An
        // unchanged count skips the redraw.
        if (numColumns > 0 && _numColumns != numColumns)
        {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Lets the CoverAdapter know about the required spacing between columns within the grid.
     * 
     * @param horizontalSpacing The horizontal spacing between each column, in px.
     * @param verticalSpacing The vertical spacing between each row, in px.
     */
    public void setSpacing(int horizontalSpacing, int verticalSpacing)
    {
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    /**
     * Returns the number of rows needed to show all folios.
     */
    @Override
    public int getCount()
    {
        // Rows are rounded up so a partial last row is still shown. For example, 7 folios in 3
        // columns give ceil(7 / 3) = 3 rows, and the last row holds one folio.
        return (int) (_folioList == null ? 0 : Math.ceil((double)_folioList.size() / _numColumns));
    }

    /**
     * Only one type of view (a row of covers) is used.
     */
    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    /**
     * Returns the folios in the row at the given position.
     */
    @Override
    public Object getItem(int position)
    {
        // Row position maps to the slice [position × columns, min(position × columns + columns,
        // size)). With 7 folios and 3 columns, row 2 is index 6 up to 7, so it holds a single
        // folio.
        int idx = position * _numColumns;
        int endIdx = Math.min(idx + _numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(idx,  endIdx);
    }

    /**
     * Returns the item id at the given position.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Gets the view for the given position and converts it to a CoverGroup so that the views within
     * it can be initialized to the correct folios.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CoverGroup coverGroup;
                
        // A recycled row is reused only if it was built for the current column count. After
        // setNumColumns changes the count, older rows are dropped and rebuilt.
        if (convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns() == _numColumns)
        {
            coverGroup = (CoverGroup)convertView;
        }
        else
        {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing,
                _loadPriorityGenerator, _previewProvider);
        }

        // Every slot in the row is assigned. Slots past the end of the list get null so that a
        // recycled view does not keep a folio from an earlier row.
        for (int i=0; i < _numColumns; i++)
        {
            // For example, position 2 with 3 columns fills folios 6, 7 and 8.
            int currentFolio = _numColumns * position + i;
            CoverView coverView = coverGroup.getCoverView(i);
            if (currentFolio < _folioList.size())
            {
                coverView.setFolio(_folioList == null ? null : _folioList.get(currentFolio));
            }
            else
            {
                coverView.setFolio(null);
            }
        }
        
        return coverGroup;
    }
    
    /**
     * The swap is posted to the UI thread because notifyDataSetChanged must run on the thread
     * where the list view reads the adapter.
     */
    private void setFolioList(final List<Folio> newList)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only update the folio list if we have new list to set, and we are actually
                // displaying something different.
                if (newList != null && !newList.equals(_folioList))
                {
                    _folioList = newList;
                    notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Handles performing a filtering operation.
     */
    @Override
    public Filter getFilter()
    {
        // Created on first use; the same filter instance is returned on every later call.
        if (_coverFilter == null)
        {
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }
    
    /**
     * Asks the view model to update the displayable folios.
     */
    private class CoverFilter extends Filter
    {
        /**
         * Runs on the Filter's background thread. Returning null leaves publishResults with
         * nothing to apply, so the list changes only through the change handler.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // The constraint isn't used; the view model updates the displayable folios itself.
            _libraryViewModel.updateDisplayableFolios();
            
            // We aren't returning results through the given mechanism in this method.
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Nothing to do here.
        }
    }
}
