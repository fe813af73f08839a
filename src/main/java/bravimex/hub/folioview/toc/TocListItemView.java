/*
 * A list row that shows one article's thumbnail, kicker and title and follows later changes to
 * that article. setArticle moves the property-change subscription from the previous article to the
 * new one and fills the child views at once. Each later change posts a weakly held UpdateRunnable
 * to the view's message queue, where syncWithArticle re-reads the article. As a Checkable it lets
 * a single-choice ListView paint the checked row's background.
 */
package bravimex.hub.folioview.toc;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Article;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable
{
    @Inject
    BitmapFactory _bitmapFactory;

    /**
     * Resolved once when the class is loaded, so the application instance must already exist by
     * then.
     */
    private static final int CHECKED_ITEM_COLOR = MainApplication
            .getApplication()
            .getResources()
            .getColor(R.color.toc_item_selected_color);

    /**
     * Stays null until setArticle; syncWithArticle then shows empty text and no image.
     */
    private Article _article = null;
    private boolean _isChecked = false;
    private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> param)
        {
            // Posting runs the refresh on the view's thread, and any property change triggers a
            // full resync, not only the properties the adapter filters on.
            post(new UpdateRunnable(TocListItemView.this));
        }
    };

    public TocListItemView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // The cast requires the context's application context to be a MainApplication.
        MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);
    }

    public void setArticle(Article article)
    {
        if (article == null)
        {
            throw new IllegalArgumentException("Expected non-null article!");
        }

        // Unsubscribing first stops a recycled row from reacting to the article it showed before.
        if (_article != null)
        {
            _article.getChangedSignal().remove(_propertyChangedHandler);
        }

        _article = article;
        _article.getChangedSignal().add(_propertyChangedHandler);

        syncWithArticle();
    }

    public Article getArticle()
    {
        return _article;
    }

    private void syncWithArticle()
    {
        // These defaults clear stale content from a recycled row when there is no thumbnail or
        // article.
        Bitmap thumbnail = null;
        String kicker = "";
        String title = "";
        if (_article != null)
        {
            Uri thumbnailUri = _article.getTocThumbnail();

            if (thumbnailUri != null)
            {
                // If decoding returns null, the image is cleared.
                RefCountedBitmap refCountedBitmap = _bitmapFactory.decodeFile(thumbnailUri.getPath());
                if (refCountedBitmap != null)
                {
                    thumbnail = refCountedBitmap.getBitmap();
                }
            }

            kicker = _article.getKicker();
            title = _article.getTitle();
        }

        // Views are looked up on every sync, so the inflated layout must contain all three ids.
        ImageView thumbnailView = (ImageView) findViewById(R.id.list_view_item_toc_image);
        thumbnailView.setImageBitmap(thumbnail);

        TextView kickerView = (TextView) findViewById(R.id.list_view_item_toc_kicker);
        kickerView.setText(kicker);
        // Content descriptions repeat the visible text for accessibility services.
        kickerView.setContentDescription(kicker);

        TextView titleView = (TextView) findViewById(R.id.list_view_item_toc_title);
        titleView.setText(title);
        titleView.setContentDescription(title);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Checked rows get the resource color and unchecked rows a transparent background, which
        // also resets recycled rows.
        setBackgroundColor(checked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
        _isChecked = checked;
    }

    @Override
    public boolean isChecked()
    {
        return _isChecked;
    }

    @Override
    public void toggle()
    {
        setChecked(!_isChecked);
    }

    /**
     * Runnable that updates a TocListItemView.
     */
    static class UpdateRunnable implements Runnable
    {
        /**
         * A weak reference lets the view be collected while a post is still queued; run then does
         * nothing.
         */
        final WeakReference<TocListItemView> _view;

        /**
         * Creates a runnable with a weak reference to the view.
         * @param view -The view.
         */
        public UpdateRunnable(TocListItemView view)
        {
            _view = new WeakReference<TocListItemView>(view);
        }

        @Override
        public void run()
        {
            TocListItemView view = _view.get();
            if (view != null)
            {
                view.syncWithArticle();
            }
        }
    }
}
