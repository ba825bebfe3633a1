/*
 * Binds a Configurable model to one XML file. Opening reads the file, if it exists, into an
 * XmlConfig and passes it to the model's configure method; a missing file leaves the model
 * untouched. save asks the model for its current ConfigNode and writes it over the file, with an
 * XML header, through XmlConfigWriter. Any failure during the save is wrapped in SaveException.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public final class FileConfigStore<E extends Configurable>
        implements ConfigStore<E> {
    private final File file;
    
    private final E model;
    
    private FileConfigStore(File file, E model) throws ConfigException,
            XmlParseException,
            IOException {
        this.file = file;
        this.model = model;
        
        // Read file
        if (file.exists()) {
            final XmlConfig config = new XmlConfig(file.getAbsolutePath(), null);
            this.model.configure(config);
        }
    }
    
    public static <E extends Configurable> FileConfigStore<E> open(
            File file,
            E model)
            throws ConfigException,
            XmlParseException,
            IOException {
        final FileConfigStore<E> store =
                new FileConfigStore<E>(file, model);
        
        return store;
    }
    
    @Override
    public final void save() throws SaveException {
        try {
            writeFile();
        } catch (Exception e) {
            throw new SaveException(e);
        }
    }
    
    /**
     * Synchronized so that concurrent saves on one store do not interleave writes; opening the
     * stream truncates the file first, and finally closes it even when writing throws.
     */
    private synchronized void writeFile() throws Exception {
        final ConfigNode node = model.getConfig();
        // Create streams
        final FileOutputStream stream = new FileOutputStream(file);
        try {
            // Write
            final XmlConfigWriter writer = new XmlConfigWriter(node);
            writer.write(stream, true);
        } finally {
            // End
            stream.close();
        }
    }
    
    @Override
    public final E get() {
        return model;
    }
}
