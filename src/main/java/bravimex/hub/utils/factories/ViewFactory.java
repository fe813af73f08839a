/*
 * Creates the folio views for a given context, inflating two of them from layout resources and
 * constructing the article view directly.
 */
package bravimex.hub.utils.factories;

import bravimex.hub.R;
import bravimex.hub.folioview.toc.TocListView;
import bravimex.hub.folioview.view.ArticleView;
import bravimex.hub.folioview.view.FolioDrawerLayout;
import bravimex.hub.folioview.view.ScrollView2D;

import android.content.Context;
import android.view.LayoutInflater;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapped instantiation of the folio views,
 * so that they can be created through dependency injection.
 */
@Singleton
public class ViewFactory {

	@Inject
	public ViewFactory() {
	}

	public ScrollView2D createScrollView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the view gets no layout params until a caller adds it to a
		// container.
		return (ScrollView2D) inflater.inflate(R.layout.scroll_view_2d, null);
	}

	public ArticleView createArticleView(Context context) {
		return new ArticleView(context);
	}

	public FolioDrawerLayout createFolioView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FolioDrawerLayout folioView = (FolioDrawerLayout) inflater.inflate(R.layout.activity_folio, null);
		// The table-of-contents list lives inside the inflated drawer layout and is given that
		// layout, so it can work with its own drawer before the view is returned.
		TocListView tocListView = (TocListView) folioView.findViewById(R.id.tocListContainer);
		tocListView.setDrawerLayout(folioView);
		return folioView;
	}
}
