/*
 * Stand-in for the tools of the WebMap 2 browser client (tools.js, bundled from
 * prirotor/extensions/AllExtensions.js under src/webmap/js by WebMapServlet in development mode),
 * which is not part of this repository. It does nothing but declare the namespace
 * prirotor.extensions that pages loading the tools refer to.
 */
if (typeof(prirotor) == "undefined") prirotor = {};
if (typeof(prirotor.extensions) == "undefined") prirotor.extensions = {};
