/*
 * Resolves batches of IP address strings to city-level GeoIP2 results, using a database file named
 * in the configuration. Construction resolves the file path and builds a reader pool. Each lookup
 * borrows one reader, queries every address with it and returns it to the pool. Addresses whose
 * lookup fails are left out, so the returned list can be shorter than the input.
 */
package prirotor.server.impl;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

/**
 * This service can perform IP address lookups in Maxmind format.
 */
public final class MaxMindIpLookupService extends NamedService implements LocationLookupService {
    private File databaseFile;
    public DatabaseReaderPool readerPool;
    private static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.location.IPLookupService");

    public MaxMindIpLookupService(ConfigNode cfg, String name) throws StatusException {
        super(name);

        String fileInst = cfg.absolutePath("");
        String absFilePath = Url.parse(fileInst).getPath();
        String fileName;
        try {
            // $HERE in the database setting is replaced by the path part of cfg.absolutePath(""),
            // so a relative database name resolves against the configuration's location.
            fileName = cfg.getValue("database").replace("$HERE", absFilePath);
        } catch (ConfigException e) {
            throw new StatusException("Failed to get value from configuration " + cfg.getName() + ".");
        }
        File dbFile = new File(fileName);
        this.databaseFile = dbFile;

        // Going by ObjectPool's parameter names: at most 10 readers, an idle time of 30 minutes
        // (1,800,000 ms), and a cleanup check every 30,000 ms.
        readerPool = new DatabaseReaderPool(databaseFile, 10, 30 * 60 * 1000, 30 * 1000);
    }

    @Override
    public final List<IpLookupResult> lookup(String[] addrList) {
        ArrayList<IpLookupResult> list = new ArrayList<>();
        int errorCount = 0;
        int ioErrorCount = 0;
        long time = System.nanoTime();
        DatabaseReader reader = (DatabaseReader) readerPool.acquire();
        for (String addr : addrList) {
            try {
                // getByName may do a DNS lookup for a hostname, and UnknownHostException is an
                // IOException, so it counts as an IO error.
                InetAddress ipAddress = InetAddress.getByName(addr);
                CityResponse response = reader.city(ipAddress);
                IpLookupResult res = new IpLookupResult(response, addr);
                list.add(res);
            }
            catch (GeoIp2Exception e) {
                errorCount++;
            }
            catch (IOException e) {
                ioErrorCount++;
            }
        }
        readerPool.release(reader);
        if (logger.isTraceEnabled()) {
            // Timing is computed only when trace logging is on, and the nanoseconds are divided by
            // 1,000,000 to give milliseconds.
            time = System.nanoTime() - time;
            String msg = "Loaded " + list.size() + "/" + addrList.length + " IP locations in " + (time / 1000000) + " ms. Failed lookup(s): " + errorCount + ". IO errors: " + ioErrorCount + ".";
            logger.trace(msg);
        }
        return list;
    }

}
