// Copied into the app's assets. The SDK runs it in its web views; it reports each page load and
// each script error back to the SDK's bridge, when the page has one.
(function () {
    var bridge = window.CaMDOBridge;
    if (!bridge) {
        return;
    }
    window.addEventListener("load", function () {
        bridge.pageLoaded(window.location.href, Date.now());
    });
    window.addEventListener("error", function (event) {
        bridge.pageError(window.location.href, String(event.message));
    });
})();
