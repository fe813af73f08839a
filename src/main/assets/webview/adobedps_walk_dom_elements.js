/*
 * Walks the DOM for the touch bridge: from the element a touch began on up to the document, it
 * finds the element that takes taps (a link, a form control, media, an editable element or one
 * with a click handler), so that a tap on it stays with the page.
 */
(function () {
    if (window.adobeDpsDomElements) {
        return;
    }

    var TAP_TAGS = { A: true, AREA: true, BUTTON: true, INPUT: true, SELECT: true, TEXTAREA: true,
        LABEL: true, VIDEO: true, AUDIO: true };

    function findTapElement(element) {
        for (var e = element; e && e.nodeType === 1; e = e.parentNode) {
            if (TAP_TAGS[e.tagName] || e.onclick || e.hasAttribute('onclick') || e.isContentEditable) {
                return e;
            }
        }
        return null;
    }

    window.adobeDpsDomElements = {
        /* True when a touch that began on target ends at (x, y), in client pixels, inside the element that takes the tap. */
        isTouchUpInside: function (target, x, y) {
            var element = findTapElement(target);
            var end = document.elementFromPoint(x, y);
            return !!element && !!end && (element === end || element.contains(end));
        }
    };
})();
