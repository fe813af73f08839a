package bravimex.hub.library;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.library.operation.BaseFolioDownload;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.library.preview.PreviewDescriptor;
import bravimex.hub.library.preview.PreviewLoadPriority;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.purchasing.PurchasingActivity;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.AlertUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

/**
 * One cover of the native library, the root of layout cover_thumbnail: the folio's portrait
 * preview at the cover's width, its title, and a label naming what a tap does in the folio's
 * current state. A tap buys, downloads, pauses or resumes the download of, or views the folio.
 * The selector drawable is drawn over the preview in the cover's pressed state.
 */
public class CoverView extends LinearLayout implements View.OnClickListener
{
    /**
     * What a tap does, decided by the folio's state.
     */
    enum Action
    {
        NONE, BUY, DOWNLOAD, PAUSE, RESUME, VIEW
    }

    @Inject FolioPreviewProvider _previewProvider;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject AlertUtils _alertUtils;

    private final Drawable _selector;
    private ImageView _previewView;
    private CoverTextView _titleView;
    private TextView _stateView;

    private Folio _folio = null;
    private int _coverWidth = 0;
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator = null;

    private boolean _attached = false;
    /**
     * True while attached to a window with a folio: only then does the cover listen to the folio
     * and hold a preview, so a dropped cover leaves no handler or bitmap reference behind.
     */
    private boolean _bound = false;
    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    private RefCountedBitmap _previewBitmap = null;
    private Operation<?> _observedOperation = null;

    /**
     * Runs on the thread that completes the request, while the result is still held by the
     * provider, so the reference is taken there and handed to the UI thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler =
            new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            final RefCountedBitmap bitmap;
            try
            {
                bitmap = future.isCancelled() ? null : future.get();
            }
            catch (Exception e)
            {
                return;
            }
            if (bitmap == null)
            {
                return;
            }
            bitmap.retain();
            // Posted even on the UI thread: the request may complete inside onMeasure.
            _threadUtils.postOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (future == _previewFuture)
                    {
                        _previewFuture = null;
                        showPreview(bitmap);
                    }
                    else
                    {
                        bitmap.release();
                    }
                }
            }, 0, false);
        }
    };

    private final Runnable _updateStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateState();
        }
    };

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler =
            new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            _threadUtils.postOnUiThread(_updateStateRunnable, 0, true);
        }
    };

    /**
     * A download's pause and resume change its state, not the folio's properties.
     */
    @SuppressWarnings("rawtypes")
    private final Signal.Handler _operationStateHandler = new Signal.Handler()
    {
        @Override
        public void onDispatch(Object operation)
        {
            _threadUtils.postOnUiThread(_updateStateRunnable, 0, true);
        }
    };

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        _selector = a.getDrawable(R.styleable.CoverView_selector);
        a.recycle();
        if (_selector != null)
        {
            _selector.setCallback(this);
        }
        setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _stateView = (TextView) findViewById(R.id.cover_state);
        // A cover shows nothing until it has a folio: the empty slots of a row stay blank.
        setVisibility(INVISIBLE);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator)
    {
        _loadPriorityGenerator = generator;
    }

    /**
     * Shows the folio, or hides the cover for null (an empty place in the last row).
     */
    public void setFolio(Folio folio)
    {
        if (folio == _folio)
        {
            return;
        }
        unbind();
        _folio = folio;
        if (_folio == null)
        {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        _titleView.setText(_folio.getMagazineTitle());
        bind();
    }

    /**
     * The width the preview is requested at. A new width requests the preview again.
     */
    public void setCoverWidth(int width)
    {
        if (width != _coverWidth)
        {
            _coverWidth = width;
            requestPreview();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        _attached = true;
        bind();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        _attached = false;
        unbind();
    }

    private void bind()
    {
        if (_bound || !_attached || _folio == null)
        {
            return;
        }
        _bound = true;
        _folio.getChangedSignal().add(_folioChangedHandler);
        updateState();
        requestPreview();
    }

    private void unbind()
    {
        if (!_bound)
        {
            return;
        }
        _bound = false;
        _folio.getChangedSignal().remove(_folioChangedHandler);
        observe(null);
        if (_previewFuture != null)
        {
            _previewFuture.cancel(false);
            _previewFuture = null;
        }
        // The view lets go of the bitmap before its reference is released.
        _previewView.setImageResource(R.drawable.cover_placeholder);
        if (_previewBitmap != null)
        {
            _previewBitmap.release();
            _previewBitmap = null;
        }
    }

    private void requestPreview()
    {
        if (!_bound || _coverWidth <= 0 || _loadPriorityGenerator == null)
        {
            return;
        }
        if (_previewFuture != null)
        {
            _previewFuture.cancel(false);
        }
        // Portrait at the cover width, as the caching strategy and CoverGroup configure the
        // provider, so the result lands in its caches.
        PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, new Dimension(_coverWidth, 0));
        FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor,
            _loadPriorityGenerator.generate());
        _previewFuture = future;
        future.getDoneSignal().addOnce(_previewDoneHandler);
        _previewProvider.submit(future);
    }

    private void showPreview(RefCountedBitmap bitmap)
    {
        _previewView.setImageBitmap(bitmap.getBitmap());
        if (_previewBitmap != null)
        {
            _previewBitmap.release();
        }
        _previewBitmap = bitmap;
    }

    /**
     * Follows the folio's state-changing operation and shows the label for the current action.
     */
    private void updateState()
    {
        if (!_bound)
        {
            return;
        }
        Operation<?> operation = _folio.getCurrentStateChangingOperation();
        observe(operation);

        int text;
        int color;
        switch (getAction(operation))
        {
            case BUY:
                String price = _folio.getPrice();
                _stateView.setText(price != null ? price : getResources().getString(R.string.cover_action_buy));
                _stateView.setBackgroundColor(getResources().getColor(R.color.cover_state_buy));
                _stateView.setVisibility(VISIBLE);
                return;
            case DOWNLOAD:
                text = R.string.cover_action_download;
                color = R.color.cover_state_download;
                break;
            case PAUSE:
                text = R.string.cover_action_pause;
                color = R.color.cover_state_pause;
                break;
            case RESUME:
                text = R.string.cover_action_resume;
                color = R.color.cover_state_resume;
                break;
            case VIEW:
                text = R.string.cover_action_view;
                color = R.color.cover_state_view;
                break;
            default:
                _stateView.setVisibility(GONE);
                return;
        }
        _stateView.setText(text);
        _stateView.setBackgroundColor(getResources().getColor(color));
        _stateView.setVisibility(VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private void observe(Operation<?> operation)
    {
        if (operation == _observedOperation)
        {
            return;
        }
        if (_observedOperation != null)
        {
            _observedOperation.getStateChangeSignal().remove(_operationStateHandler);
        }
        _observedOperation = operation;
        if (operation != null)
        {
            operation.getStateChangeSignal().add(_operationStateHandler);
        }
    }

    /**
     * A running operation decides first: a download can be paused or resumed, anything else
     * (a purchase, an archive) allows nothing until it ends.
     */
    Action getAction(Operation<?> operation)
    {
        if (operation instanceof BaseFolioDownload)
        {
            return operation.isActive() ? Action.PAUSE : Action.RESUME;
        }
        if (operation != null)
        {
            return Action.NONE;
        }
        if (_folio.isViewable())
        {
            return Action.VIEW;
        }
        if (_folio.canDownload())
        {
            return Action.DOWNLOAD;
        }
        if (_folio.canPurchase())
        {
            return Action.BUY;
        }
        return Action.NONE;
    }

    @Override
    public void onClick(View view)
    {
        if (!_bound)
        {
            return;
        }
        final Operation<?> operation = _folio.getCurrentStateChangingOperation();
        switch (getAction(operation))
        {
            case VIEW:
                start(_operationFactory.createViewFolio(null, _folio));
                break;
            case DOWNLOAD:
                // On a metered network the reader is asked first, unless downloads over one are
                // always allowed.
                final Folio folio = _folio;
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        start(_operationFactory.createFolioDownload(folio));
                    }
                }, null);
                break;
            case BUY:
                // The store shows its purchase screen over the activity in front.
                Activity activity = MainApplication.getCurrentActivity();
                if (activity instanceof PurchasingActivity)
                {
                    start(_operationFactory.createFolioPurchase(_folio, (PurchasingActivity) activity));
                }
                else
                {
                    DpsLog.w(DpsLogCategory.LIBRARY_VIEW, "Cannot buy %s: the current activity can't purchase.", _folio.getId());
                }
                break;
            case PAUSE:
            case RESUME:
                // Pausing and resuming persist the download, so they run off the UI thread.
                final boolean pause = operation.isActive();
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (pause)
                        {
                            operation.pause();
                        }
                        else
                        {
                            operation.resume();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    private void start(Operation<?> operation)
    {
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (_selector != null)
        {
            _selector.setBounds(_previewView.getLeft(), _previewView.getTop(), _previewView.getRight(),
                _previewView.getBottom());
            _selector.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (_selector != null && _selector.isStateful())
        {
            _selector.setState(getDrawableState());
            invalidate();
        }
        if (_titleView != null)
        {
            if (isPressed())
            {
                _titleView.setHighlightColor();
            }
            else
            {
                _titleView.setDefaultColor();
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == _selector || super.verifyDrawable(who);
    }
}
