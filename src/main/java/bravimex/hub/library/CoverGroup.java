package bravimex.hub.library;

import bravimex.hub.R;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.library.preview.PreviewLoadPriority;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A specialized ViewGroup that handles showing a number of CoverViews within a
 * particular total width based on the available screen size of the device.
 */
public class CoverGroup extends ViewGroup
{
    /**
     * A listing of all of the cover views that are in this group.
     */
    private List<CoverView> _coverViews;
    
    /**
     * The width of all of the cover views in this grouping.
     */
    private int _coverWidth = 0;
    
    /**
     * The number of columns displayed in the grid.
     */
    private int _numColumns;
    
    /**
     * The dimension of the folio cover so that we can determine whether or not we should update
     * the cover.
     */
    private Dimension _coverDimension = new Dimension(0, 0);

    /**
     * The thickness of the space between items in the grid.
     */
    private final int _verticalSpacing;
    
    /**
     * The left padding of the cover group.
     */
    private final int _paddingLeft;

    /**
     * The right padding of the cover group.
     */
    private final int _paddingRight;

    /**
     * The thickness of the space between columns in the grid.
     */
    private final int _horizontalSpacing;

    /**
     * The preview provider that is told how big it should be making image files.
     */
    private FolioPreviewProvider _previewProvider;

    /**
     * Constructs a new cover group for the given context, layout parameters, number of columns and
     * vertical spacing. 
     * 
     * @param context The context in which to inflate the views for this group.
     * @param numColumns The number of columns to include in this group.
     * @param horizontalSpacing The spacing between each column in this group.
     * @param verticalSpacing The spacing on each row in this group.
     * @param generator The preview load priority generator so that all views know their load 
     * priority.
     * @param coverProvider The cover provider that will get the correct cover image size
     * from this class.
     */
    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
        PreviewLoadPriority.PreviewLoadPriorityGenerator generator, FolioPreviewProvider coverProvider)
    {
        super(context);
        _numColumns = numColumns;
        // One CoverView per column. The count is fixed for the life of the group, which is why the
        // adapter rebuilds groups when the column count changes.
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = coverProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        
        //Set the padding of the cover group. We want the sides of the group to match the space between columns.
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < numColumns; i++)
        {
            // Inflated without a parent, so the XML root's layout params are ignored and onMeasure
            // sets the size.
            CoverView coverView = (CoverView) inflater.inflate(R.layout.cover_thumbnail, null);
            coverView.setLoadPriorityGenerator(generator);
            _coverViews.add(coverView);
            addView(coverView);
        }
    }
    
    /**
     * Gets a particular view at the given column.
     * @param i The grid index of the desired CoverView.
     * @return Returns a CoverView instance at the given grid index.
     * 
     */
    public CoverView getCoverView(int i)
    {
        // Valid indexes run from 0 to one less than the column count.
        return _coverViews.get(i);
    }
    
    /**
     * Gets the number of columns in this group.
     * @return an integer representing the number of columns in this group.
     */
    public int getNumColumns()
    {
        return _numColumns;
    }
    
    /**
     * Gets the width of the cover views 
     * @return An integer representing the width of a cover view item.
     */
    public int getCoverWidth()
    {
        return _coverWidth;
    }
    
    /**
     * Lays all of our child items out in a horizontal line.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = _paddingLeft;
        for (int i = 0; i < _numColumns; i++)
        {
            CoverView coverView = getCoverView(i);
            // Each cover is bottom-aligned in the row with _verticalSpacing left below it, so
            // shorter covers get their extra space above.
            coverView.layout(left, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing,
                coverView.getMeasuredWidth() + left, getMeasuredHeight() - _verticalSpacing);
            
            // Advances by the shared cover width rather than the child's own measured width.
            left += _coverWidth + _horizontalSpacing;
        }
    }
    
    /**
     * Evaluates the width of everything we need to hold. The other elements are populated based on
     * the width that is set here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int coverRowWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The row width minus the gaps between columns and the padding on both sides, divided
        // among the columns. For example, 1000 px, 3 columns and 20 px spacing give (1000 − 40 −
        // 40) / 3 = 306 px; integer division drops any remainder.
        _coverWidth = (coverRowWidth - (_horizontalSpacing * (_numColumns-1)) - _paddingLeft - _paddingRight)
        		/ _numColumns;
        
        if (_coverDimension.width != _coverWidth)
        {
            // Update the preview size with the new cover width.
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }
        
        // Try to determine the best size to make our cover
        int bestCoverHeight = 0;
        for (int i = 0; i < _numColumns; i++)
        {
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // Forcing layout makes measure run again even when the width spec is unchanged, so the
            // new cover width takes effect.
            coverView.forceLayout();
            
            // Our cover view needs to take up the entire cover width.
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (coverView.getMeasuredHeight() > bestCoverHeight)
            {
                bestCoverHeight = coverView.getMeasuredHeight();
            }
        }
        
        // Row height is the tallest cover plus the vertical spacing below the row.
        setMeasuredDimension(coverRowWidth, bestCoverHeight + _verticalSpacing);
    }
}
