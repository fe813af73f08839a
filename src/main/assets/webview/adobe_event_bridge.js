/*
 * The viewer's touch bridge, injected when a page has loaded. Every touch is reported through
 * jsEvent(type, x, y, startX, startY, consumed): x and y are the touch in device pixels, startX
 * and startY where the touch began, and consumed tells whether the page keeps the touch: a touch
 * the page prevented, or a touch that ends inside the element that takes the tap. On API level 15
 * a move is also kept when the viewer says the web view can scroll that way (api15CanScroll). The
 * viewer then decides whether the page or the viewer owns the gesture.
 */
(function (bridge, isApi15) {
    if (!bridge || window.adobeDpsEventBridge) {
        return;
    }

    var start = null;
    var last = null;

    function onTouch(event) {
        var touch = event.changedTouches && event.changedTouches[0];
        if (!touch) {
            return;
        }
        var consumed = event.defaultPrevented;

        if (event.type === 'touchstart' || !start) {
            start = { x: touch.clientX, y: touch.clientY };
            last = start;
        }
        if (event.type === 'touchmove') {
            if (!consumed && isApi15) {
                consumed = bridge.api15CanScroll(Math.round(touch.clientX), Math.round(touch.clientY),
                    Math.round(last.x - touch.clientX), Math.round(last.y - touch.clientY));
            }
            last = { x: touch.clientX, y: touch.clientY };
        } else if (event.type !== 'touchstart' && !consumed && window.adobeDpsDomElements) {
            consumed = window.adobeDpsDomElements.isTouchUpInside(event.target, touch.clientX, touch.clientY);
        }

        var ratio = window.devicePixelRatio || 1;
        bridge.jsEvent(event.type, Math.round(touch.clientX * ratio), Math.round(touch.clientY * ratio),
            Math.round(start.x), Math.round(start.y), !!consumed);
    }

    window.adobeDpsEventBridge = { isApi15: isApi15 };
    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function (type) {
        document.addEventListener(type, onTouch, false);
    });
})(window._adobedps_webview_bridge, VALUE_FROM_JAVA__IS_API_15);
