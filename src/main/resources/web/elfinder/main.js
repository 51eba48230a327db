/**
 * Starts the elFinder file manager of the file manager page (loaded by RequireJS) on the file browser API.
 * elFinder, jQuery, jQuery UI and RequireJS come from their WebJars (see HttpServer).
 */
(function () {
    "use strict";
    require.config({
        paths: {
            'jquery': '/web/jquery',
            'jquery-ui': '/web/jquery-ui',
            'elfinder': '/web/elfinder/js/elfinder.min'
        }
    });
    require(['jquery', 'jquery-ui', 'elfinder'], function ($, ui, elFinder) {
        elFinder.prototype.loadCss('/web/jquery-ui/themes/smoothness/jquery-ui.min.css');
        elFinder.prototype.loadCss('/web/elfinder/css/elfinder.min.css');
        elFinder.prototype.loadCss('/web/elfinder/css/theme.css');
        $(function () {
            $('#elfinder').elfinder({
                url: '/api/file/browser',
                lang: 'en',
                height: 600
            });
        });
    });
})();
