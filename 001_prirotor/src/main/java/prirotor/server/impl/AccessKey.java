/*
 * Holds one access key read from a configuration node: the user, the key string, an expiration
 * day, a comma-separated resource list and an optional referrer regex. WebMapScriptServlet looks
 * keys up by string and checks expiry, the "webmap" resource and the referrer against these
 * fields.
 */
package prirotor.server.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.spec.SecretKeySpec;

import prirotor.misc.ConfigNode;

public final class AccessKey
{
    /**
     * Parses the day as yyyyMMdd, giving midnight at the start of that day; the servlet adds one
     * day so the key stays valid through it.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    public final String key;
    final String user;
    final Date expiration;
    final ArrayList<String> resources;
    final Pattern referrerPattern;

    
    public AccessKey(ConfigNode config, SecretKeySpec aesKey) throws ConfigException, ParseException
    {
        this(aesKey,
                config.getValue("user"),
                config.getValue("key"),
                config.getValue("expiration"),
                config.getValue("resources"),
                config.getValue("description", ""),
                // If no referrer name is given, set pattern to null, which means "don't check referrer"
                config.getValue("allowedReferrer", (String)null));
    }


    private AccessKey(
            SecretKeySpec aesKey,
            String user,
            String key,
            String expiration,
            String resources,
            String description,
            String referrerPattern) throws ParseException, PatternSyntaxException
    {
        this.key = key;
        this.user = user;
        this.expiration = DATE_FORMAT.parse(expiration);
        // Split on commas without trimming, so "a, b" yields "a" and " b", and the servlet's exact
        // contains check would miss " b".
        this.resources = new ArrayList<>(Arrays.asList(resources.split(",")));
        if (referrerPattern == null)
        {
            this.referrerPattern = null;
        }
        else
        {
            // The servlet uses matches(), so the pattern must cover the whole referrer; an invalid
            // pattern throws PatternSyntaxException here.
            this.referrerPattern = Pattern.compile(referrerPattern);
        }
    }
}
