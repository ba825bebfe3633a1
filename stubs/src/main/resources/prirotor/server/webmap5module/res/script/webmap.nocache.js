/*
 * Stand-in for the WebMap5 browser client (webmap.nocache.js and the files it loads), which is not
 * part of this repository. It draws nothing. It only gives the scripts that the server appends to
 * this file a place to go: the bootstrap fills in window.mivalor.Connection, and the maps' scripts
 * queued in Connection.delayedInit call window.mivalor.WebMap.addMap(name, definition), which keeps
 * each definition in window.mivalor.WebMap.maps.
 */
(function (m) {
	var w = m.WebMap = m.WebMap || {};
	w.maps = w.maps || {};
	w.addMap = function (name, definition) {
		w.maps[name] = definition;
	};
	// The bootstrap and the map scripts come after this file, so the queue is run once they have.
	setTimeout(function () {
		var c = m.Connection = m.Connection || {};
		var queue = c.delayedInit || [];
		c.delayedInit = { push: function (f) { f(); } };
		for (var i = 0; i < queue.length; i++)
			queue[i]();
	}, 0);
})(window.mivalor = window.mivalor || {});
