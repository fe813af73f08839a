package bravimex.hub.folioview.controller;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.SignalFactory;

import android.app.Activity;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per object graph. The injected fields below are set only after construction, so
 * they are null inside the constructor and in any instance built with new rather than through
 * injection.
 */
@Singleton
public class ViewControllerFactory
{
	@Inject
	SignalFactory _signalFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	public ViewControllerFactory()
	{
	}

	/**
	 * Factory method to create an appropriate <code>ArticleViewController</code>.
	 * 
	 * @param article
	 * @param articleIndex
	 * @param context
	 * @param distanceFromFocusArticle
	 * @param visibleToUser
	 * @param scale
	 * @param scaleHtmlArticlesToFillDimension
	 */
	public ArticleViewController createArticleController(
		Article article,
		int articleIndex,
		Context context,
		int distanceFromFocusArticle,
		boolean visibleToUser,
		float scale,
		Dimension scaleHtmlArticlesToFillDimension)
	{
		return new ArticleViewController(
			article,
			articleIndex,
			context,
			distanceFromFocusArticle,
			visibleToUser,
			scale,
			scaleHtmlArticlesToFillDimension);
	}

	/**
	 * Factory method to create an appropriate <code>ArticleContentViewController</code>.
	 * 
	 * @param article
	 * @param context
	 * @param distanceFromFocusArticle 
	 * @param visibleToUser
	 * @param scale
	 * @param scaleHtmlArticlesToFillDimension
	 * @return An implementation of <code>ArticleContentViewController</code>.
	 */
	public ArticleContentViewController createArticleContentController(
		Article article,
		Context context,
		int distanceFromFocusArticle,
		boolean visibleToUser,
		float scale,
		Dimension scaleHtmlArticlesToFillDimension)
	{
		return new ArticleContentViewController(article, context, distanceFromFocusArticle, visibleToUser, scale, scaleHtmlArticlesToFillDimension);
	}

	/**
	 * Factory method to create an appropriate <code>FolioViewController</code>.
	 * 
	 * @param folio
	 * @param context
	 * @return An implementation of <code>FolioViewController</code>.
	 */
	public FolioViewController createFolioController(Folio folio, Context context)
	{
		return new FolioViewController(folio, context);
	}

	/**
	 * Factory method to create a backstack manager
	 * @param folio
	 * @return backstack manager
	 */
	public FolioBackStackManager createBackStackManager(Folio folio)
	{
		// Every manager built here receives this factory's own injected signal factory and utils,
		// so they all share the same instances.
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}

	/**
	 * Factory method to create HUD view controller
	 * @param parentActivity
	 * @param folio
	 * @return hud view controller
	 */
	public HudViewController createHudViewController(Activity parentActivity, Folio folio)
	{
		// initWithFolio runs before the controller is returned, so callers always get one that is
		// already bound to the folio.
		HudViewController viewController = new HudViewController(parentActivity, _settingsService);
		viewController.initWithFolio(folio);

		return viewController;
	}
}
