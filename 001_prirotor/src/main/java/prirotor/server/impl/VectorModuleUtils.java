package prirotor.server.impl;

import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.server.common.AccessController;
import prirotor.server.vectormodule.VectorServiceAccessController;

/**
 * Utility class providing common methods relating to the Vector Module.
 *
 */
public final class VectorModuleUtils
{
    // Key to encrypt or decrypt handles.
    private static final byte[] handleKey;
    private static final Logger logger;

    static
    {
        handleKey = new byte[] { 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0, 0, 0, 0, 0, 0, 0 };

        logger = Logger.getLogger("prirotor.server.vectormodule.VectorModuleUtils");
    }

    /**
     * Decode the handle.
     *
     * @param  handle   handle to decode.
     * @return the decoded string.
     */
    public static String decodeHandle(final String handle)
        throws ServletException
    {
        final MessageDecryptor d;
        try
        {
            d = new MessageDecryptor(handle, handleKey);
        }
        catch (final Exception e)
        {
            throw new ServletException("Invalid handle");
        }
        // A handle needs more than 12 bytes and the value 11 at byte 9. The text from offset 12 on
        // is the name.
        if (d.data.length <= 12 || d.data[9] != 11)
            throw new ServletException("Invalid handle");
        return d.readText(12, -1);
    }

    /**
     * Parse a handle returning information about it and performing cursory
     * verification of it.
     *
     * @param  handle   handle to check
     * @param  type     type of handle.
     * @return the HandleInfo object from the token if successful.
     * @throws AccessException if the handle is not correct
     * @throws InvalidHandleException if the handle has expired or does not
     *         match the type
     */
    public static HandleInfo parseHandle(final String handle,
                                                final short type)
        throws AccessException, InvalidHandleException
    {
        if (handle == null)
        {
            throw new AccessException("Invalid handle.");
        }
        final MessageDecryptor d;
        try
        {
            d = new MessageDecryptor(handle, handleKey);
        }
        catch (final Exception e)
        {
            throw new AccessException("Invalid handle.");
        }
        if (d.data.length <= 12 || d.data[9] != 11)
        {
            throw new AccessException("Invalid handle.");
        }
        // Bytes 10 and 11 must hold the type, low byte first.
        if (d.data[10] != (byte)type || d.data[11] != (byte)(type >> 8))
        {
            throw new InvalidHandleException("Handle not valid for the " +
                "specified IP.");
        }
        final int versionId = d.readInt(5);
        // Expiry uses the same 65535 ms units as licence keys. A value of zero means the handle
        // never expires.
        final long expirationHours = d.readInt(1);
        // Allow handles where the expiry is not set.
        if (expirationHours != 0)
        {
            final Date expires = new Date(expirationHours * 65535L);
            if (expires.before(new Date()))
            {
                if (logger.isDebugEnabled())
                    logger.debug("Handle has expired, rejected, handle=" +
                        handle);
                throw new InvalidHandleException("Handle has expired.");
            }
        }
        final String displayName = d.readText(12, -1);
        final HandleInfo info = new HandleInfo(displayName, versionId);
        return info;
    }

    public static byte[] getHandleKey()
        { return handleKey; }

    /**
     * Create an access controller using a specification in the configuration node,
     * and the given class loader.
     *
     * @param accessControllerNode a configuration node that specifies the
     * access controller class. If this is null, then null will be returned.
     * @param loader a class loader to use to create the object.
     * @return null if no access control is required, otherwise an
     * AccessController or a VectorServiceAccessController.
     */
    public static Object createAccessController (final ConfigNode accessControllerNode,
       final ClassLoader loader) throws Exception
    {
        if (accessControllerNode == null)
        {
            logger.info("No plugin access controller in use.");
            return null;
        }
        final String clazzname = accessControllerNode.getValue("class", (String)null);
        Object accessController;
        try
        {
            // Needs a public no-argument constructor. Any load or construction failure is logged
            // and rethrown with its cause attached.
            accessController = loader.loadClass(clazzname).newInstance();
        }
        catch (final Exception cnfe)
        {
            final String message = new StringBuilder().append("Dataset configuration invalid, failed to create access controller ").
                append(cnfe.getClass().getName()).append(" (").append(cnfe.getMessage()).append(")").toString();
            logger.warn(message);
            throw new Exception("Failed to create access controller", cnfe);
        }
        // The object must implement at least one of the two controller interfaces. If it
        // implements both, only AccessController.config is called.
        if (accessController instanceof AccessController == false &&
            accessController instanceof VectorServiceAccessController == false)
        {
            final String message = "Access controller is neither an AccessController nor a " +
                "VectorServiceAccessController.";
            logger.error(message);
            throw new Exception(message);
        }
        final Properties p = new Properties();
        ServerUtil.readArguments(accessControllerNode, p);
        if (accessController instanceof AccessController)
        {
            ((AccessController)accessController).config(p);
        }
        else
        {
            ((VectorServiceAccessController)accessController).config(p);
        }
        logger.info("Access controller " + clazzname + " is in use.");
        return accessController;
    }

    /**
     * Create an AccessTracker using a specification in the configuration node,
     * and the given maximum user limit.
     *
     * @param trackerNode a configuration node that specifies the tracker.
     * @param maxUsers the maximum number of users.
     */
    public static AccessTracker createTracker (final ConfigNode trackerNode,
        final int maxUsers)
    {
        final boolean trackUsers = trackerNode.getValue("trackUsers", true);
        final AccessTracker tracker;
        // A tracker that does not track users is used only when tracking is turned off and
        // maxUsers is below 999. Otherwise TrackingUserController is used, even when tracking is
        // off.
        if (!trackUsers && maxUsers < 999)
            tracker = new AccessTracker();
        else
            tracker = new TrackingUserController(maxUsers);

        tracker.setAccessLog(getConfiguredPath(trackerNode, "accessLogFile"));
        final String logFormat = trackerNode.getValue("accessLogFormat",
            (String)null);
        // A missing or empty format keeps the tracker's default format.
        if (logFormat != null &&
            !logFormat.isEmpty())
        {
            tracker.setLogFormat(logFormat);
        }
        tracker.setSecondaryAccessLog(getConfiguredPath(trackerNode,
          "accessLogFile2"));
        final String secondaryLogFormat = trackerNode.getValue(
            "accessLogFormat2", (String)null);
        if (secondaryLogFormat != null && !secondaryLogFormat.isEmpty())
        {
            tracker.setSecondaryLogFormat(secondaryLogFormat);
        }
        return tracker;
    }

    //
    // Internal utility methods.
    //

    private static Url getConfiguredPath (final ConfigNode trackerNode,
      final String string)
    {

        // A blank or whitespace-only value means no log. The path is resolved against the
        // configuration node before it is parsed.
        final String urlStr = StringUtils.trimToNull(
          trackerNode.getValue(string, ""));
        if (urlStr == null)
            return null;
        else
            return Url.parse(trackerNode.absolutePath(urlStr));
    }

    /**
     * Returns true if the given dataset is allowed on the server.
     * This is true if either the dataset's configuration allows it, or if the
     * database allows in-memory datasets and has no configuration for the
     * named dataset.
     *
     * @param databaseInfo the database information describing allowed datasets
     * @param dataset the dataset being queried in a request.
     * @return true if the dataset is allowed for this database.
     */
    public static boolean isAllowed(DatabaseInfo databaseInfo, String dataset)
    {
        DatasetConfig config = databaseInfo.getDataset(dataset);
        // An explicit configuration decides. A missing configuration is allowed only for in-memory
        // databases.
        if (config != null && config.allowed)
        {
            return true;
        }
        else if (databaseInfo.inMemory && config == null)
        {
            return true;
        }
        else
            return false;
    }
}
