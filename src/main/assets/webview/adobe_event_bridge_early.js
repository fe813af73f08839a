/*
 * Injected when a page starts loading. Until adobe_event_bridge.js takes over at the end of the
 * load, every touch is reported to the viewer as not consumed by the page, so the viewer's own
 * gestures (such as swiping to the next article) keep working while the page loads.
 */
(function (bridge) {
    if (!bridge || window.adobeDpsEarlyEventBridge) {
        return;
    }
    window.adobeDpsEarlyEventBridge = true;

    var start = null;

    function onTouch(event) {
        var touch = event.changedTouches && event.changedTouches[0];
        if (window.adobeDpsEventBridge || !touch) {
            return;
        }
        if (event.type === 'touchstart' || !start) {
            start = { x: touch.clientX, y: touch.clientY };
        }
        var ratio = window.devicePixelRatio || 1;
        bridge.jsEvent(event.type, Math.round(touch.clientX * ratio), Math.round(touch.clientY * ratio),
            Math.round(start.x), Math.round(start.y), false);
    }

    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function (type) {
        document.addEventListener(type, onTouch, false);
    });
})(window._adobedps_webview_bridge);
