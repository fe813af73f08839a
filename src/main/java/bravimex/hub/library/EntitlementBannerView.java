package bravimex.hub.library;

import bravimex.hub.MainApplication;
import bravimex.hub.jsapi.LibraryApiMediator;
import bravimex.hub.web.DpsWebChromeClient;
import bravimex.hub.web.WebViewUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import javax.inject.Inject;

/*
 * The view that will take care of loading our banner. The banner is simply an HTML page that is
 * stored in the webview.
 */
public class EntitlementBannerView extends WebView
{
    @Inject
    WebViewUtils _webViewUtils;
    
    /*
     * Constructor used when inflating the view from a layout.
     */
    public EntitlementBannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Inject our dependencies before applying the viewer configuration.
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        
        // Needs _webViewUtils, so this must come after injection.
        _webViewUtils.applyViewerConfig(this);

    }

    /*
     * When the view is finished being inflated we should apply certain configurations to our
     * local webview.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate()
    {
        // Configure JavaScript
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

        // The bridge is added before loading so the page can reach it on its first load.
        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // Don't long click - avoid the widget context menu and inadvertent sharing
                return true;
            }
        });

        // Works together with the listener above, which consumes any long click.
        setLongClickable(false);

        setWebChromeClient(new DpsWebChromeClient());
    }
    
    
    /**
     * Prevents dragging around the webview.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Move and scroll actions are swallowed so the page cannot be dragged. Taps still reach
        // the WebView through down and up events.
        if (event.getAction() != MotionEvent.ACTION_MOVE
            && event.getAction() != MotionEvent.ACTION_SCROLL)
        {
            super.onTouchEvent(event);
        }
        
        // Consume all touch events
        return true;
    }
}
