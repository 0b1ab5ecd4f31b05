(function () {
    var link = document.querySelector('a.desktop-version');
    if (link && link.href) {
        Android.setDesktopUrl(link.href);
    }
})();
