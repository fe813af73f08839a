/*
 * A single-choice ListView that shows the current folio's table of contents and navigates from it.
 * The constructor injects dependencies, requires a current folio, wraps the folio's articles in a
 * TocListAdapter and checks the row for the folio's focused article. Clicking a row navigates to
 * that row's article and closes the drawer once one is set. setDrawerLayout re-syncs the checked
 * row when the drawer opens or starts being dragged. onDestroy releases the adapter's
 * subscriptions.
 */
package bravimex.hub.folioview.toc;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.view.FolioDrawerLayout;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import javax.inject.Inject;

/**
 * A list view containing Tables of Contents.
 */
public class TocListView extends ListView
{
    @Inject
    FolioViewModel _viewModel;

    @Inject
    NavigationController _navController;

    @Inject
    FolioViewUtils _folioViewUtils;

    private Folio _folio = null;
    private FolioDrawerLayout _drawerLayout = null;

    private final TocListAdapter _adapter;

    public TocListView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Read once, so this view keeps the same folio even if the model's current folio changes
        // later.
        _folio = _viewModel.getCurrentFolio();

        if (_folio == null)
        {
            throw new IllegalStateException("Folio must be set before creating the ToC");
        }

        _adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());

        setAdapter(_adapter);

        OnItemClickListener onItemClickListener = new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The article comes from the row view rather than from the adapter position.
                Article article = ((TocListItemView) view).getArticle();
                _navController.setFolioPosition(article, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

                // The drawer is optional; clicks before setDrawerLayout only navigate.
                if (_drawerLayout != null)
                {
                    _drawerLayout.closeDrawers();
                }
            }
        };

        setOnItemClickListener(onItemClickListener);

        setContentDescription(getResources().getString(R.string.content_description_toc));

        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Checks the row for the folio's current focus as soon as the view is built.
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
    }

    /**
     * Sets the Dps Drawer Layout.
     *
     * @param dpsDrawerLayout Custom DPS Drawer Layout.
     */
    public void setDrawerLayout(FolioDrawerLayout dpsDrawerLayout)
    {
        _drawerLayout = dpsDrawerLayout;

        FolioDrawerLayout.DpsDrawerListener drawerListener = new FolioDrawerLayout.DpsDrawerListener()
        {
            @Override
            public void onDrawerOpening(int gravity)
            {
                updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
                switch (newState)
                {
                    case FolioDrawerLayout.STATE_DRAGGING:
                        // The refresh runs only while the left drawer is still hidden, so a drag
                        // that opens the drawer updates the row but dragging an open drawer does
                        // not.
                        if (!_drawerLayout.isDrawerVisible(Gravity.LEFT))
                        {
                            updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
                        }
                        break;
                }
            }
        };

        _drawerLayout.setDrawerListener(drawerListener);
    }

    private void updateSelectedArticle(int articleIndex)
    {
        Article[] articles = new Article[_folio.getArticles().size()];
        _folio.getArticles().toArray(articles);

        // Clamps into the article array: with 10 articles, index 12 becomes 9 and index -3 becomes
        // 0.
        int safeArticleIndex = Math.max(0, Math.min(articles.length - 1, articleIndex));

        final int size = _adapter.getCount();
        int targetIndex = safeArticleIndex;

        // Indices are folio indices; for example, if article 3 is hidden and article 2 is an
        // advertisement, the walk below stops at article 1.
        Article candidateArticle = articles[targetIndex];

        // Walk back to the nearest article that is shown in the ToC.
        while ((candidateArticle.isAdvertisement() || candidateArticle.hideFromToc()) && targetIndex > 0)
        {
            candidateArticle = articles[--targetIndex];
        }

        int tocIndex = 0;
        String targetId = candidateArticle.getId();

        // Linear search of the adapter's filtered, possibly reversed rows turns the candidate's
        // folio index into a row index.
        while (tocIndex < size && ((Article) _adapter.getItem(tocIndex)).getId() != targetId)
        {
            ++tocIndex;
        }

        // The first row is used if no row matches, for example when the walk stopped at a hidden
        // article at index 0.
        if (tocIndex == size)
        {
            tocIndex = 0;
        }

        setItemChecked(tocIndex, true);
        // setItemChecked marks the row in single-choice mode, and setSelection scrolls it into
        // view.
        setSelection(tocIndex);
    }

    /**
     * Call on destruction of parent.
     */
    public void onDestroy()
    {
        // Releases every signal subscription the adapter made.
        _adapter.onDestroy();
    }
}
