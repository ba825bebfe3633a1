/*
 * Fills the CacheTimes registry that file and resource routes read, mapping whitespace-separated
 * names to a MIME type or an encoding.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;

public final class ResourceMappings {

    /**
     * Handlers receive this same object, so mappings added after a route is created still apply to
     * it.
     */
    public final @NonNull CacheTimes registry = new CacheTimes();

    public final void addMimeType(@NonNull String mimeType, @NonNull String elements) {
        for (String element : StringUtils.split(elements)) {
            // A name that is already present is overwritten, so the last call wins.
            registry.mimeTypes.put(element, mimeType);
        }
    }


    public final void addEncoding(@NonNull String encoding, @NonNull String elements) {
        for (String element : StringUtils.split(elements)) {
            registry.encodings.put(element, encoding);
        }
    }


}
