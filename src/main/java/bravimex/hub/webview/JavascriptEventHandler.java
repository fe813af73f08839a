/*
 * Callback contract for touch events reported from page script, plus a scroll check.
 */
package bravimex.hub.webview;

public interface JavascriptEventHandler
{
	void onJSEvent(String eventName, int totalTouches, int changedTouches, int deltaX, int deltaY, boolean consumed);

	boolean canScroll(int totalTouches, int changedTouches, int deltaX, int deltaY);

}
