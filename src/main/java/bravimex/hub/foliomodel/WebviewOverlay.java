package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * Data holder for an HTML overlay. By default user interaction is on, the other flags are off and
 * the delay is 0 seconds. isTrustedContent defaults to false, so content counts as untrusted
 * unless a caller sets it.
 */
public class WebviewOverlay extends Overlay {
//	Id (inherited)
//	Name (inherited)
//	Bounding rectangle (inherited)
//	Depth (inherited)
//	Uri
//	Has soft bottom
//	Auto start
//	Auto start delay
//	Use transparent background
//	User interaction enabled
//	Scale content to fit
//	Trusted content

	/**
	 * The URI of the html asset to display.
	 */
	public Uri uri;
	
	/**
	 * These webview overlays will scroll with the article but will always have the shadow view/element at the bottom. 
	 * Defaults to false.
	 */
	public boolean hasSoftBottom = false;
	
	/**
	 * If true, the media assets should be played when a user goes to the article associated with this overlay.
	 * If false, the user will initiate the playing of the media assets. The default value is false.
	 */
	public boolean autoStart = false;
	
	/**
	 * The amount of time, in seconds, to delay starting the playing  of the media assets after the article is displayed.
	 * Only valid if the "Auto Start" property is set to "Yes". The default value is 0.
	 */
	public int autoStartDelay = 0;

	/**
	 * If false, the webview should use a solid background color defined by the content itself. If true, the webview 
	 * should use a transparent background. The default value is false.
	 */
	public boolean useTransparentBackground = false;
	
	/**
	 * If true, the web view should receive touch events and allow the user to interact with the content and scroll. 
	 * Defaults to true.
	 */
	public boolean userInteractionEnabled = true;
	
	/**
	 * If true, scale the content to fit the webview overlay. Defaults to false.
	 */
	public boolean scaleContentToFit = false;

	/**
	 * If true, the content is considered trusted. Defaults to false.
	 */
	public boolean isTrustedContent = false;
	
	
	/**
	 * Only the id reaches Overlay; uri stays null until assigned.
	 */
	public WebviewOverlay(String id) {
		super(id);
	}
}
