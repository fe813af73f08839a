/*
 * Keeps a ToC list in step with a folio's article list by copying the observable list into a
 * filtered, optionally reversed snapshot that backs getCount, getItem and getView. Structural
 * signals on the list and property-change signals on each article all post one shared runnable to
 * the UI thread, which rebuilds the snapshot and notifies the list's observers. Injection has to
 * finish before any handler can fire, because the handlers use _threadUtils. onDestroy detaches
 * the list handler and the change handler of every recorded article.
 */
package bravimex.hub.folioview.toc;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.model.Article;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.collection.SignalingList;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter
{
    @Inject
    ThreadUtils _threadUtils;

    private final SignalingList<Article> _articles;
    private final List<Article> _filteredArticles = new ArrayList<Article>();
    /**
     * Identity-based, so distinct Article instances are tracked separately even if equals treats
     * them as equal; onDestroy walks this set to unsubscribe.
     */
    private final Set<Article> _subscribedArticles = Collections.newSetFromMap(new IdentityHashMap<Article, Boolean>());
    private final LayoutInflater _layoutInflater;
    private final boolean _isRightBinding;
    /**
     * One shared instance is posted for every change, and it rebuilds from the current list rather
     * than from any dispatched payload.
     */
    private final Runnable _updateArticlesRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateFilteredArticles();
            notifyDataSetChanged();
        }
    };

    /**
     * The dispatched list is ignored; any add, remove or reorder triggers a full rebuild.
     */
    private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>()
    {
        @Override
        public void onDispatch(List<Article> articles)
        {
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
        }
    };

    /**
     * A batch posts at most one update: a batch changing title and kicker returns after matching
     * title. Batches touching none of the listed properties post nothing.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> propertyChanges)
        {
            for (PropertyChange<Article> propertyChange : propertyChanges)
            {
                String propertyName = propertyChange.getPropertyName();

                for (String property : DATA_SET_CHANGE_PROPERTIES)
                {
                    if (property.equals(propertyName))
                    {
                        _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Properties that change a row's content or, for hideFromToc, whether the article is listed at
     * all.
     */
    private static final String[] DATA_SET_CHANGE_PROPERTIES = new String[] {
        "title",
        "kicker",
        "tocThumbnail",
        "hideFromToc",
    };

    public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Expected a non-null context.");
        }
        if (articles == null)
        {
            throw new IllegalArgumentException("Expected a non-null list of articles.");
        }

        // Must precede the subscriptions below, since the handlers dereference _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _articles = articles;
        _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _isRightBinding = isRightBinding;

        _articles.getAddSignal().add(_articleListChangeHandler);
        _articles.getRemoveSignal().add(_articleListChangeHandler);
        _articles.getReorderSignal().add(_articleListChangeHandler);

        // The initial fill runs synchronously, so getCount is valid at once, and it subscribes to
        // each current article.
        updateFilteredArticles();
    }

    /**
     * Unsubscribes from the list and from every article it has subscribed to. Call this when the
     * owning view is destroyed.
     */
    public void onDestroy()
    {
        _articles.getAddSignal().remove(_articleListChangeHandler);
        _articles.getRemoveSignal().remove(_articleListChangeHandler);
        _articles.getReorderSignal().remove(_articleListChangeHandler);

        for (Article article : _subscribedArticles)
        {
            article.getChangedSignal().remove(_articleChangeHandler);
        }
        _subscribedArticles.clear();
    }

    @Override
    public int getCount()
    {
        return _filteredArticles.size();
    }

    @Override
    public Object getItem(int position)
    {
        // With an empty snapshot, size() - 1 is -1, so every position throws.
        if (position < 0 || position > _filteredArticles.size() - 1)
        {
            throw new IllegalArgumentException("Requested item that doesn't exist!");
        }

        return _filteredArticles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        if (position < 0 || position > _filteredArticles.size() - 1)
        {
            throw new IllegalArgumentException("Requested id for item that doesn't exist!");
        }

        // The ID is just the position, so the same article can get a different ID after a rebuild
        // that filters or reverses.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TocListItemView view;
        // The cast requires both recycled views and the inflated layout root to be
        // TocListItemView.
        if (convertView != null)
        {
            view = (TocListItemView) convertView;
        }
        else
        {
            // Passing false leaves attaching the row to the ListView.
            view = (TocListItemView) _layoutInflater.inflate(R.layout.list_view_item_toc, parent, false);
        }

        view.setArticle(_filteredArticles.get(position));
        return view;
    }

    private void updateFilteredArticles()
    {
        _filteredArticles.clear();

        // Copying to an array iterates a snapshot rather than the signaling list itself.
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);

        for (Article article : articles)
        {
            // Every rebuild re-adds the handler to each current article; the identity set records
            // each instance once.
            article.getChangedSignal().add(_articleChangeHandler);
            _subscribedArticles.add(article);

            if (!article.hideFromToc())
            {
                _filteredArticles.add(article);
            }
        }

        // For right-bound folios, position 0 holds the last visible article.
        if (_isRightBinding)
        {
            Collections.reverse(_filteredArticles);
        }
    }
}
