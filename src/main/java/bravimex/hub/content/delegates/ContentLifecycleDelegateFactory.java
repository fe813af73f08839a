/*
 * Builds the two concrete lifecycle delegates, one for HTML asset views and one for web overlay
 * views. Their constructors are package-private, so code outside this package obtains them here,
 * and each call returns a new delegate bound to the given view.
 */
package bravimex.hub.content.delegates;

import bravimex.hub.content.HtmlAssetView;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.content.overlays.web.WebOverlayView;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory
{
	@Inject
	public ContentLifecycleDelegateFactory()
	{
	}
	
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView view, LoadPriority.ContentType contentType, SignalFactory signalFactory)
	{
		return new HtmlAssetLifecycleDelegate(view, contentType, signalFactory);
	}
	
	/**
	 * The overlay delegate loads content as soon as the view comes in view or near only when
	 * shouldAutoStart is true and autoStartDelay is 0.
	 */
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView view, boolean shouldAutoStart, int autoStartDelay, Executor executor,
			ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		return new WebOverlayLifecycleDelegate(view, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}
}
