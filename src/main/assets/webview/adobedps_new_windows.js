/*
 * Hands new windows to the viewer: window.open(url) and links with target="_blank" call
 * openInNewWindow(url), which opens navto and goto links in the folio, and other links in the
 * browser or the app that handles them.
 */
(function (bridge) {
    if (!bridge || window.adobeDpsNewWindows) {
        return;
    }
    window.adobeDpsNewWindows = true;

    function absolute(url) {
        var a = document.createElement('a');
        a.href = url;
        return a.href;
    }

    window.open = function (url) {
        if (url) {
            bridge.openInNewWindow(absolute(String(url)));
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        for (var e = event.target; e && e.nodeType === 1; e = e.parentNode) {
            if (e.tagName === 'A' || e.tagName === 'AREA') {
                if (e.href && e.getAttribute('target') === '_blank') {
                    event.preventDefault();
                    bridge.openInNewWindow(e.href);
                }
                return;
            }
        }
    }, true);
})(window._adobedps_webview_bridge);
