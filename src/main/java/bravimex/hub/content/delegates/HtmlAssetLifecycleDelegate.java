package bravimex.hub.content.delegates;

import bravimex.hub.content.HtmlAssetView;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.signal.SignalFactory;

/**
 * Implementation for handling content lifecycle of an {@link HtmlAssetView}.
 *
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
	private final HtmlAssetView _htmlAssetView;
	
	private final Object _loadContentLock = new Object();
	
	/**
	 * Kept as fields so the same instances can be passed to removeCallbacks. A new Runnable per
	 * call could not be cancelled later.
	 */
	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.loadContent();
		}
	};
	
	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.unloadContent();
		}
	};
	
	/**
	 * The constructor is package-private. This class should be created using a {@link ContentLifecycleDelegateFactory}.
	 * 
	 * @param htmlAssetView
	 * @param contentType
	 * @param signalFactory 
	 */
	HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory)
	{
		super(htmlAssetView, contentType, signalFactory);
		_htmlAssetView = htmlAssetView;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onInView()
	 */
	@Override
	public void onInView()
	{
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		
		// onFar is not overridden, so only NEAR and IN_VIEW trigger a load here.
		loadContent();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onNear(int, bravimex.hub.folioview.controller.WindowLocation)
	 */
	@Override
	public void onNear(int secondsUntilInView, WindowLocation location)
	{
		super.onNear(secondsUntilInView, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		
		loadContent();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onOutside()
	 */
	@Override
	public void onOutside()
	{
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		
		unloadContent();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onExitFar()
	 */
	@Override
	public void onExitFar()
	{
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		
		unloadContent();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onUnfocus()
	 */
	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		
		// Relies on LifecycleState order: FAR, NEAR and IN_VIEW rank above OUTSIDE, while OUTSIDE
		// and EXIT_FAR unload instead.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
		{
			// Only force a reload while the content is within range.
			_htmlAssetView.forceNextReload(); // Next call to loadContent will guarantee a fresh page.
		}
		else
		{
			unloadContent();
		}
	}
	
	/*
	 * Loads the content of the web view.
	 */
	private void loadContent()
	{
		postExclusively(_loadRunnable);
	}
	
	/*
	 * Unloads the content from the web view.
	 */
	private void unloadContent()
	{
		postExclusively(_unloadRunnable);
	}
	
	/*
	 * This post method will attempt to ensure that one runnable is running/pending at a time
	 */
	private void postExclusively(Runnable code)
	{
		// Cancel and post happen under one lock, so two threads cannot each leave a pending
		// runnable between the steps.
		synchronized (_loadContentLock)
		{
			removeSupercededCallbacks();
			_htmlAssetView.post(code);
		}
	}
	
	/*
	 * This method will ensure that only the latest callback runs.
	 */
	private void removeSupercededCallbacks()
	{
		// Both are removed whichever is posted next, so the last request wins. A load followed
		// quickly by an unload leaves only the unload pending.
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
