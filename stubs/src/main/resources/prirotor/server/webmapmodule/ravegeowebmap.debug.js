/*
 * Stand-in for the debug build of the WebMap 2 browser client (ravegeowebmap.debug.js, bundled from the scripts under
 * src/webmap/js by WebMapServlet in development mode), which is not part of this repository. It
 * draws nothing. It only declares the namespace prirotor.WebMap that pages loading the client
 * refer to; a page asks GetHandle?name=MAP for the tiled map itself.
 */
if (typeof(prirotor) == "undefined") prirotor = {};
if (typeof(prirotor.WebMap) == "undefined") prirotor.WebMap = {};
