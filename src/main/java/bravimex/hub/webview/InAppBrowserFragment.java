package bravimex.hub.webview;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.web.WebViewUtils;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import javax.inject.Inject;

/**
 * Shows one page in a WebView with back, forward, cancel/refresh and external-link buttons in the
 * action bar. The inflated view is kept across onCreateView calls, so the page and its history
 * survive.
 */
public class InAppBrowserFragment extends Fragment
{
	@Inject WebViewUtils _webViewUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject WebViewClientFactory _webViewClientFactory;

	private ViewGroup _containerView = null;
	private WebView _webView = null;
	private ProgressBar _progressBar = null;
	private ImageButton _backButton = null;
	private ImageButton _forwardButton = null;
	private ImageButton _cancelRefreshButton = null;
	private ImageButton _externalButton = null;

	private String _url = null;

	/**
	 * When user clicks the "cancel/refresh" button.
	 * If we've finished loading, we reload the page.
	 *
	 * If the page is loading, we stop loading it.
	 */
	private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Progress 100 means loading has finished. Any lower value means a load is in flight,
			// so the same button stops it instead.
			if (_webView.getProgress() == 100)
				_webView.reload();
			else
				_webView.stopLoading();
		}
	};

	/**
	 * When user clicks to go back in the page history.
	 */
	private final View.OnClickListener _goBackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Refresh the buttons right away so they reflect the new history position.
			_webView.goBack();
			updateNavigationButtons();
		}
	};

	/**
	 * When user clicks to go forward in the page history.
	 */
	private final View.OnClickListener _goForwardClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			_webView.goForward();
			updateNavigationButtons();
		}
	};

	/**
	 * Hands the URL of the current page to the external intent handler.
	 */
	private final View.OnClickListener _openExternalClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// This uses the page currently shown, which may differ from _url after in-page
			// navigation.
			final Uri uri = Uri.parse(_webView.getUrl());
			_externalIntentHandler.handleUri(uri);
		}
	};

	public InAppBrowserFragment()
	{
		// Fields are injected here so they are set before onCreateView uses them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override public void onDestroy()
	{
		// Replacing the page with a blank one unloads it when the fragment goes away. _webView is
		// null if no view was ever created.
		if (_webView != null)
			_webView.loadUrl("about:blank");
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		//If I've created before
		if(_containerView != null )
		{
			//NOTE: You cannot add a view to two parents!
			//	Remove it from the previous parent while preserving the webView, so it can be added again.
			if( _containerView.getParent() instanceof ViewGroup )
				((ViewGroup) _containerView.getParent()).removeView(_containerView);

			// The action bar is rebuilt on every call, so the button fields always point at the
			// newly inflated views.
			updateActionBar(inflater);
			return _containerView;
		}
		else
		{
			// Inflated with no parent so the same view can later be attached to whichever
			// container asks for it.
			_containerView = (ViewGroup) inflater.inflate(R.layout.in_app_browser, null);
			_webView = (WebView)_containerView.findViewById(R.id.inAppBrowserWebView);
			_progressBar = (ProgressBar) _containerView.findViewById(R.id.inAppBrowserProgressBar);

			// This must run after _webView is assigned, because it reads the progress and history
			// of the web view.
			updateActionBar(inflater);

			_webViewUtils.applyViewerConfig(_webView);

			// Pages start zoomed out to fit their full width on screen.
			_webView.getSettings().setLoadWithOverviewMode(true);
			_webView.getSettings().setUseWideViewPort(true);

			_webView.getSettings().setSupportZoom(true);
			_webView.getSettings().setBuiltInZoomControls(true);
			// Pinch zoom stays enabled, but the on-screen zoom buttons are hidden.
			_webView.getSettings().setDisplayZoomControls(false);

			_webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
			_webView.setWebChromeClient(_webChromeClient);

			// Requires the launching intent to carry extras with a "url" string.
			_url = getActivity().getIntent().getExtras().getString("url");
			_webView.loadUrl(_url);

			return _containerView;
		}
	}

	/**
	 * Inflates a fresh custom action bar view and wires its buttons. Each button field must be
	 * assigned before the update call that follows it.
	 */
	private void updateActionBar(final LayoutInflater inflater)
	{
		final ActionBar actionBar = getActivity().getActionBar();

		//Home and title have to be hidden in order to actually see the custom view we set.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		// With a value of 0, only the masked option is cleared; the other display options are left
		// as they are.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setDisplayShowCustomEnabled(true);

		final View actionBarView = inflater.inflate(R.layout.in_app_browser_action_bar, null);
		actionBar.setCustomView(actionBarView);

		_backButton = (ImageButton)actionBarView.findViewById(R.id.back);
		_backButton.setOnClickListener(_goBackClickListener);

		_forwardButton = (ImageButton)actionBarView.findViewById(R.id.forward);
		_forwardButton.setOnClickListener(_goForwardClickListener);

		updateNavigationButtons();

		_cancelRefreshButton = (ImageButton)actionBarView.findViewById(R.id.cancel_refresh);
		_cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

		updateProgress(_webView.getProgress());

		_externalButton = (ImageButton)actionBarView.findViewById(R.id.external_link);
		_externalButton.setOnClickListener(_openExternalClickListener);
	}

	private void updateNavigationButtons()
	{
		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
	}

	/**
	 * Keeps the progress bar and the cancel/refresh button in step. For example, progress 10 shows
	 * the bar with the cancel icon, 60 only moves the bar, and 100 hides the bar and shows the
	 * refresh icon.
	 */
	private void updateProgress(final int percentProgress)
	{
		//Guard against an asynchronous event
		if(isAdded())
		{
			//If we haven't finished yet, and our button is showing "reload"
			if(percentProgress < 100 && _progressBar.getVisibility() == View.GONE)
			{
				_progressBar.setVisibility(View.VISIBLE);
				_cancelRefreshButton.setImageResource(R.drawable.action_cancel);
				_cancelRefreshButton.setContentDescription(getResources().getString(R.string.in_browser_cancel));
			}

			_progressBar.setProgress(percentProgress);

			//If we've finished loading, switch the button to the "refresh" icon
			if(percentProgress == 100)
			{
				_progressBar.setVisibility(View.GONE);
				_cancelRefreshButton.setImageResource(R.drawable.action_refresh);
				_cancelRefreshButton.setContentDescription(getResources().getString(R.string.in_browser_refresh));
			}
		}
	}

	/**
	 * History can change while pages load, so progress callbacks also refresh the back and forward
	 * buttons.
	 */
	private final WebChromeClient _webChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(final WebView view, final int newProgress)
		{
			updateProgress(newProgress);
			updateNavigationButtons();
		}
	};

	@Override public void onPause()
	{
		super.onPause();
		// Lets the web view pause its work while the fragment is paused. _webView is null until
		// the first onCreateView.
		if (_webView != null)
			_webView.onPause();
	}

	@Override public void onResume()
	{
		super.onResume();
		if (_webView != null)
			_webView.onResume();
	}
}
