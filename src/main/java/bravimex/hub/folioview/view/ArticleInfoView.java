/*
 * Shows an article's kicker, title and thumbnail, refreshing them whenever the article signals a
 * change or the distance changes. Each refresh rereads the text. The thumbnail is decoded once the
 * article is within one step of the focus and released when it moves farther away, when the
 * article is replaced, or on removeContent. A change notification is posted to the view's queue,
 * so the refresh runs on the UI thread.
 */
package bravimex.hub.folioview.view;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Article;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

/**
 * Placeholder for an article whose manifest is not loaded yet: its thumbnail, kicker and title.
 * The thumbnail is only decoded while the article is next to the focus article.
 */
public class ArticleInfoView extends LinearLayout {

    @Inject
    BitmapFactory _bitmapFactory;

    private Article _article = null;
    /**
     * Starts at MAX_VALUE, so no thumbnail is decoded until a distance is set.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private RefCountedBitmap _thumbnail = null;

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            // post defers the refresh to the UI thread, whichever thread dispatches the signal.
            post(new Runnable() {
                @Override
                public void run() {
                    syncWithArticle();
                }
            });
        }
    };

    public ArticleInfoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void setArticle(Article article) {
        if (_article != null) {
            // Detaching first stops the old article's changes from refreshing this view; its
            // thumbnail is dropped with it.
            _article.getChangedSignal().remove(_changeHandler);
            releaseThumbnail();
        }
        _article = article;
        _article.getChangedSignal().add(_changeHandler);
        syncWithArticle();
    }

    /**
     * Only the article next to the focus article, or the focus article itself, keeps its thumbnail.
     */
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        syncWithArticle();
    }

    /**
     * Drops the article's handler and the thumbnail. The view is not used after this.
     */
    public void removeContent() {
        if (_article != null) {
            _article.getChangedSignal().remove(_changeHandler);
            // Refreshes already posted then see a null article and return early.
            _article = null;
        }
        releaseThumbnail();
    }

    private void syncWithArticle() {
        if (_article == null) {
            return;
        }
        ((TextView) findViewById(R.id.article_info_kicker)).setText(_article.getKicker());
        ((TextView) findViewById(R.id.article_info_title)).setText(_article.getTitle());

        Uri thumbnailUri = _article.getTocThumbnail();
        // Distances -1, 0 and 1 keep the thumbnail; 2 releases it. A null URI also releases it.
        if (Math.abs(_distanceFromFocusArticle) <= 1 && thumbnailUri != null) {
            // Decoded only once and reused until it is released.
            if (_thumbnail == null) {
                _thumbnail = _bitmapFactory.decodeFile(thumbnailUri.getPath());
            }
        } else {
            releaseThumbnail();
        }
        ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(_thumbnail == null ? null : _thumbnail.getBitmap());
    }

    private void releaseThumbnail() {
        ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(null);
        if (_thumbnail != null) {
            _thumbnail.release();
            _thumbnail = null;
        }
    }
}
