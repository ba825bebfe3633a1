package prirotor.server.impl;

import java.util.Hashtable;

/**
 * Factory for file systems that caches the file system instances by root.
 */
public final class FileSystems 
{
    private static final Hashtable cachedFileSystems = new Hashtable();
    private static final Hashtable sharedFileSystems = new Hashtable();
    private static final Hashtable blockFileSystems = new Hashtable();

    /**
     * Returns the shared file system with the given file system root.
     *
     * @param root
     *            the root of the file system
     * @return a file system that reads from the given file system root
     */
    public static PlainFileSystem getFileSystem(String root) 
    {
        return lookup(root, true);    
    }
    
    private static PlainFileSystem lookup(String root, boolean shared) 
    {
        // Cache keys are absolute paths with forward slashes, so differently spelled roots for the
        // same place share one instance.
        String absolute = PlainFileSystem.absolutePath(root);
        String name = absolute.replace('\\', '/');
        // The root ends with a slash so that prefix checks against it match whole segments.
        if (!name.endsWith("/"))
            name = name + '/';

        // Shared and unshared instances live in separate tables, so one root can have one of each
        // with different file access.
        Hashtable fileSystems = shared ? sharedFileSystems :
                cachedFileSystems;
        synchronized (fileSystems) 
        {
            PlainFileSystem fileSystem = (PlainFileSystem) fileSystems.get(name);
            if (fileSystem == null) 
            {
                fileSystem = new PlainFileSystem(name, shared);
                fileSystems.put(name, fileSystem);
            }
            return fileSystem;
        }
    }

    public static FileSystem getBlockFileSystem(String root, long blockSize)
    {
        // A block size of zero selects the shared, stream-cached file system; a positive size
        // always wraps an unshared one.
        boolean shared = blockSize == 0;
        // Cannot be true: shared implies blockSize is zero.
        if (blockSize > 0 && shared)
            throw new IllegalArgumentException("Stream caching not supported for block file systems");

        return blockSize > 0 ? (FileSystem) getBlockCache(lookup(root, false), blockSize) : lookup(root, shared);
    }

    private static BlockFileSystem getBlockCache(PlainFileSystem fileSystem, long blockSize) 
    {
        if (blockSize <= 0)
            throw new IllegalArgumentException("Invalid block size, has to be > 0");

        synchronized (blockFileSystems) 
        {
            // Keyed by the plain file system instance, so the first block size requested for a
            // root is kept and later sizes are ignored.
            BlockFileSystem blockFileSystem = (BlockFileSystem) blockFileSystems.get(fileSystem);
            if (blockFileSystem == null) 
            {
                blockFileSystem = new BlockFileSystem(fileSystem, blockSize);
                blockFileSystems.put(fileSystem, blockFileSystem);
            }
            return blockFileSystem;
        }
    }

    /**
     * Utility method that returns the root of the file system from the given url.
     *
     * @param url
     *            the url to parse
     * @return the part of the url up to and including the first slash after an optional "file:///" prefix
     */
    public static String getRootPrefix(String url) 
    {
        int startPos = url.startsWith("file:///") ? 8 : 0;
        int slashPos = url.indexOf('/', startPos);
        return url.substring(startPos, slashPos + 1);
    }

}
