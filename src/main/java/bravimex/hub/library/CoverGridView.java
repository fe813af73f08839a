package bravimex.hub.library;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.AssetUtils;
import bravimex.hub.utils.DeviceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import javax.inject.Inject;

/**
 * A list view that shows covers as a grid and measures itself based on how much screen space is
 * available. It determines whether it is in portrait or landscape and automatically adjusts the
 * number of columns that can be shown based on the available width.
 */
public class CoverGridView extends ListView
{
    /**
     * Read in onMeasure to pick the column thresholds for the current orientation.
     */
    @Inject
    DeviceUtils _deviceUtils;
    
    /**
     * The service that lets us know whether the user decided to let us auto hide the banner.
     */
    @Inject
    SettingsService _settingsService;
    
    /**
     * Used to determine if a user is logged in.
     */
    @Inject
    LibraryModel _libraryModel;
    
    /**
     * Reports whether the banner is bundled; processAttributes reads it once.
     */
    @Inject
    AssetUtils _assetUtils; 
    
    /**
     * Hint used to determine the available screen space.
     */
    private float _dpiMultiplier;
    
    /**
     * The context this view was created with.
     */
    private Context _context;
    
    /**
     * The current attributes of our grid view.
     */
    private AttributeSet _attrs;
    
    /**
     * The adapter this instance manages.
     */
    private CoverAdapter _adapter;
    
    /**
     * The container for the entitlement banner.
     */
    private EntitlementBannerView _entitlementBanner;
    
    /**
     * Used to help cache the decision to auto-hide the entitlement banner.
     */
    private Boolean _bannerAutoHide;
    
    /**
     * The amount of spacing to put between each element in the grid's vertical plane.
     */
    private int _verticalSpacing = 0;
    
    /**
     * The amount of spacing to put between each element in the grid's horizonal plane.
     */
    private int _horizontalSpacing = 0;
    
    /**
     * If true, then the banner is configured and bundled within the application.
     */
    private boolean _bannerAvailable = false;
    
    /**
     * The signal handler that notifies us of changes in the library model.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler
            = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> value)
        {
            for (PropertyChange<LibraryModel> propertyChange : value)
            {
                // If the sign-in state has changed and the banner's visibility no longer matches
                // whether it may be shown, toggle it.
                if (propertyChange.getPropertyName().equals("isSignedIn")
                    && canShowEntitlementBanner() != isShowingEntitlementBanner())
                {
                    // Visibility changes must happen on the UI thread, so the toggle is posted.
                    // The runnable flips whatever visibility is current when it runs, not the
                    // state checked above.
                    post(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (isShowingEntitlementBanner())
                            {
                                _entitlementBanner.setVisibility(View.GONE);
                            }
                            else
                            {
                                _entitlementBanner.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    };
    
    public CoverGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        
        _context = context;
        _attrs = attrs;

        // Reads the injected services, so it must follow the inject call. It also adds the header
        // views, which ListView accepts before an adapter is set.
        processAttributes();
        // Horizontal dpi divided by 160 converts pixels to dp. For example, a 320 xdpi screen
        // gives 2, so a width of 1200 px measures as 600 dp.
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160f;
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        
        _context = context;
        _attrs = attrs;
        
        processAttributes();
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160f;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        _libraryModel.getChangedSignal().remove(_changeHandler);
        super.onDetachedFromWindow();
    }
    
    private void processAttributes()
    {
        // Evaluate the auto-hide state right away so that we truly know if we should auto-hide the 
        // banner.
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();
        
        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        _horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
        _verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);
        // addHeaders uses _verticalSpacing for the spacer height, so it must follow the two reads
        // above.
        addHeaders();
        // The TypedArray must be recycled after its last read.
        a.recycle();
    }

    /**
     * Hooks in a new adapter that we can use to update the number of columns and the size of the
     * cover views.
     */
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Adapters other than CoverAdapter are not passed to super.setAdapter, so the list keeps
        // its previous adapter.
        if (adapter instanceof CoverAdapter)
        {
            ((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = (CoverAdapter)adapter;
        }
    }

    /**
     * Evaluates the amount of horizontal screen space exists to accommodate the given number of 
     * columns. This needs to be evaluated when the grid view is measured so that the view can 
     * adjust itself to accommodate all of the grid items.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
        // The thresholds below compare against the measured width in dp.
        float widthDp = getMeasuredWidth() / _dpiMultiplier;
        
        if (_adapter != null)
        {
            // Fit as many columns as we can.
            if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT)
            {
                // Portrait: under 300 dp gives one column, under 512 gives two, under 1024 gives
                // three, and anything wider gives four. A 600 dp width gets three columns.
                if (widthDp < 300)
                {
                    _adapter.setNumColumns(1);
                }
                else if (widthDp < 512)
                {
                    _adapter.setNumColumns(2);
                }
                else if (widthDp < 1024)
                {
                    _adapter.setNumColumns(3);
                }
                else
                {
                    _adapter.setNumColumns(4);
                }
            }
            else
            {
                // Landscape starts at two columns: under 400 dp gives two, under 500 three, under
                // 700 four, under 1024 five, and anything wider six. setNumColumns redraws only
                // when the count actually changes.
                if (widthDp < 400)
                {
                    _adapter.setNumColumns(2);
                }
                else if (widthDp < 500)
                {
                    _adapter.setNumColumns(3);
                }
                else if (widthDp < 700)
                {
                    _adapter.setNumColumns(4);
                }
                else if (widthDp < 1024)
                {
                    _adapter.setNumColumns(5);
                }
                else
                {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }
    
    /**
     * Adds the header views (the banner, if configured, and a spacer) at the top of the list.
     */
    private void addHeaders()
    {
        // We will need to add the banner here (if it is in the application).
        addEntitlementBanner();

        // An empty spacer header, as tall as the vertical spacing, sits above the first row of
        // covers.
        View view = new View(getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(view);
    }
    
    /**
     * Adds the entitlement banner to the GridView.
     */
    private void addEntitlementBanner()
    {
        if (entitlementBannerConfigured())
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the banner and add it as a header.
            View bannerView = inflater.inflate(R.layout.banner_view, null);
            _entitlementBanner = (EntitlementBannerView) bannerView.findViewById(R.id.banner_view);
            
            // Hide the banner right away.
            _entitlementBanner.setVisibility(View.GONE);
            
            addHeaderView(bannerView);
            
            // Now evaluate the current state and determine if it is OK to show the banner.
            if (canShowEntitlementBanner()) 
            {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Determines if the entitlement banner can be shown.
     * @return Returns true if the entitlement banner can be shown, otherwise false.
     */
    private boolean canShowEntitlementBanner()
    {
        // A null auto-hide setting counts as not hiding, so the banner shows while signed out, or
        // while signed in unless auto-hide is true.
        return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null
            || !_bannerAutoHide);
    }
    
    /**
     * Determines if the entitlement banner has been configured and should be shown.
     * @return True if the entitlement banner can be shown, otherwise false.
     */
    private boolean entitlementBannerConfigured()
    {
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }
    
    /**
     * Determines if the entitlement banner is currently showing.
     * @return True if the entitlement banner is currently visible, otherwise false.
     */
    private boolean isShowingEntitlementBanner()
    {
        // Checks configuration first, so _entitlementBanner is read only when addEntitlementBanner
        // would have created it.
        return (entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE);
    }
}
