/*
 * Maps the FileSystem operations onto java.io.File under a root directory. Every path goes through
 * resolve, which places relative names under the root and rejects absolute names outside it. Reads
 * open through a FileAccess chosen at construction, and every write or delete first calls that
 * FileAccess's beforeWrite hook. finalize releases the FileAccess.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class PlainFileSystem extends FileSystem
{
    /**
     * Is a CachedFileAccess when the instance is shared, and otherwise a DefaultFileAccess whose
     * hooks do nothing.
     */
    private final FileAccess fileAccess;

    static 
    {
        Logger.get("com.mivalor.filesystem.PlainFileSystem");
    }

    /**
     * Opens plain FileInputStreams; its private constructor means only the enclosing class creates
     * it.
     */
    static final class DefaultFileAccess implements FileAccess 
    {
        private DefaultFileAccess() 
        {
        }

        @Override
        public final InputStream openInput(File file) throws IOException 
        {
            return new FileInputStream(file);
        }

        @Override
        public final void beforeWrite(File file) throws IOException 
        {
            
        }

        @Override
        public final void release() 
        {
            
        }
    }
    
    PlainFileSystem(String root, boolean shared) {
        super(root);
        fileAccess = shared ? (FileAccess) new CachedFileAccess() : new DefaultFileAccess();
    }

    static String absolutePath(String filename) 
    {
        // A relative name is resolved against the process working directory, not the root.
        return new File(filename).getAbsolutePath();
    }

    @Override
    public final OutputStream openForWrite(String filename) throws IOException 
    {
        File file = resolve(filename);
        String directory = file.getParent();
        // Parent directories are created first so that writing to a new nested path works; the
        // mkdirs result is ignored, so a real failure surfaces when FileOutputStream throws.
        makeDirs(directory);
        fileAccess.beforeWrite(file);
        return new FileOutputStream(file);
    }

    @Override
    public final OutputStream openForAppend(String filename) throws IOException 
    {
        File file = resolve(filename);
        fileAccess.beforeWrite(file);
        // Unlike openForWrite, this does not create missing parent directories.
        return new FileOutputStream(file.getAbsolutePath(), true);
    }

    @Override
    public final long deleteFile(String filename) throws IOException 
    {
        File file = resolve(filename);
        fileAccess.beforeWrite(file);
        // The size is read before deleting because File.length returns 0 once the file is gone; a
        // failed delete raises an unchecked RuntimeException rather than an IOException.
        long size = file.length();
        if (!file.delete())
            throw new RuntimeException("failed to delete " + file);
        return size;
    }

    @Override
    protected final long lengthOf(String path) throws IOException 
    {
        File file = resolve(path);
        return file.length();
    }

    public final boolean makeDirs(String file) 
    {
        return resolve(file).mkdirs();
    }

    @Override
    public final boolean isDirectory(String filename) throws IOException 
    {
        return resolve(filename).isDirectory();
    }

    @Override
    public final synchronized InputStream openForRead(String filename) throws IOException 
    {
        File file = resolve(filename);
        return fileAccess.openInput(file);
    }

    @Override
    public final void deleteRecursively(String filename) throws IOException 
    {
        // Files are removed first, then subdirectories recursively, and finally the directory
        // itself, because File.delete fails on a non-empty directory; its result is ignored.
        fileAccess.beforeWrite(resolve(filename));

        Vector directories = new Vector();
        Vector files = new Vector();
        listEntries(filename, null, true, directories, files);
        deleteFiles(filename, files);
        files.removeAllElements();
        deleteEntries(filename, directories);
        // Deleting the directory it self
        File file = resolve(filename);
        file.delete();
    }

    @Override
    public final void listEntries(String directory, String fileExtension, boolean showHidden, Vector directories,
            Vector files) throws IOException 
    {
        File file = resolve(directory);
        String[] allFiles = file.list();
        // File.list returns null when the path is not a directory or cannot be read.
        if (allFiles == null)
            throw new IOException("Directory not found: " + directory);
        for (int i = 0; i < allFiles.length; i++) 
        {
            String currentFile = allFiles[i];
            if (currentFile.startsWith(".") && !showHidden) // Remove hidden files
                continue;
            if (StringUtil.matches(currentFile, fileExtension)) // Filter by extension
            {
                File child = new File(file, currentFile);
                if (directories != null && child.isDirectory())
                    directories.addElement(currentFile + "/");
                else if (files != null && !child.isDirectory())
                    files.addElement(currentFile);
            }
        }
    }

    @Override
    public final boolean exists(String filename) 
    {
        return resolve(filename).exists();
    }

    /**
     * Relative names resolve under the root. Absolute names must lie under the root, compared
     * after normalising both paths.
     */
    private File resolve(String filename) 
    {
        // With root /data/, the absolute name /data/a/../b normalises to /data/b and is accepted,
        // while /data/../etc becomes /etc and is rejected; Path.startsWith compares whole name
        // elements, so /database does not count as lying under /data.
        File file = new File(filename);
        if (file.isAbsolute()) 
        {
            File parent = file.toPath().normalize().toFile();
            if (!parent.isAbsolute())
                parent = new File(getRoot(), filename);

            if (!parent.toPath().startsWith(new File(getRoot()).toPath().normalize()))
                throw new IllegalArgumentException("cannot handle file from different root, file: " + file
                        + ", root: " + getRoot());
            return parent;
        }
        else
            return new File(getRoot(), filename);
    }

    @Override
    protected final void finalize() throws Throwable 
    {
        // Releases the FileAccess when the garbage collector finalises this instance.
        fileAccess.release();
    }
}
