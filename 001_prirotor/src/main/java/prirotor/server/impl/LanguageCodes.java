/*
 * Builds a two-way mapping between ISO language codes and the database's numeric language ids. The
 * constructor reads every row of the language query once, fills codeToIndex from code to id, and
 * then rebuilds languageCodes so that each id indexes its code; the built-in array is only the
 * starting value and is replaced once the query succeeds.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * ISO language codes, indexed by the database language id.
 */
public final class LanguageCodes
{

    // ISO 639 three-letter codes, replaced by the codes loaded from the database
    String[] languageCodes = {
        "UND", "AAR", "ABK", "AVE", "AFR", "AKA", "AMH", "ARG", "ARA", "ASM", "AVA", "AYM", "AZE", "BAK", "BEL",  "BUL", "BIH", "BIS", "BAM", "BEN", "BOD",  "BRE",  "BOS", "CAT", "CHE", "CHA", "COS", "CRE", "CES", "CHU", "CHV", "CYM", "DAN", "DEU", "DIV", "DZO", "EWE",  "ELL",  "ENG", "EPO", "SPA", "EST", "EUS", "FAS", "FUL",  "FIN", "FIJ", "FAO", "FRA", "FRY", "GLE", "GLA",  "GLG", "GRN", "GUJ", "GLV", "HAU", "HEB", "HIN", "HMO", "HRV", "HAT", "HUN", "HYE", "HER", "INA", "IND", "ILE", "IBO", "III", "IPK", "IDO", "ISL", "ITA", "IKU", "JPN", "JAV", "KAT", "KON", "KIK", "KUA", "KAZ", "KAL", "KHM", "KAN", "KOR", "KAU", "KAS", "KUR", "KOM", "COR", "KIR", "LAT", "LTZ", "LUG", "LIM", "LIN",  "LAO",  "LIT", "LUB", "LAV", "MLG", "MAH", "MRI", "MKD", "MAL", "MON", "MOL", "MAR", "MSA", "MLT", "MYA", "NAU", "NOB", "NDE", "NEP", "NDO", "NLD", "NNO", "NOR", "NBL", "NAV", "NYA", "OCI",  "OJI", "ORM", "ORI", "OSS", "PAN", "PLI", "POL", "PUS", "POR", "QUE", "ROH", "RUN", "RON", "RUS", "KIN", "SAN", "SRD", "SND", "SME", "SAG", "HBS", "SIN",  "SLK", "SLV", "SMO", "SNA", "SOM", "SQI", "SRP", "SSW",
        "SOT", "SUN", "SWE", "SWA", "TAM", "TEL", "TGK", "THA", "TIR", "TUK", "TGL", "TSN", "TON", "TUR", "TSO", "TAT", "TWI", "TAH", "UIG", "UKR",  "URD",  "UZB", "VEN", "VIE", "VOL", "WLN", "WOL", "XHO", "YID", "YOR", "ZHA", "ZHO" };

    /**
     * Keys are upper-cased codes; if a code appears in two rows, the id from the later row wins.
     */
    final HashMap<String, Short> codeToIndex = new HashMap<String, Short>();

    public LanguageCodes(@NonNull GeocoderDatabase db) throws RaveException, SQLException
    {
        // Highest id seen; it sizes the rebuilt array, so with no rows the array has a single null
        // slot.
        int maxCode = 0;

        // language code query
        PreparedStatement sql = db.prepareStatement(15, "lang", null, null);
        try {
            try (ResultSet rs = sql.executeQuery())
            {
                while (rs.next()) {
                    int code = rs.getInt(1);
                    String codeName = rs.getString(2).toUpperCase();
                    codeToIndex.put(codeName, (short) code);
                    maxCode = Math.max(maxCode, code);
                }
            }
        }
        finally {
            // Runs after try-with-resources has closed the result set, and also when the query
            // throws, so the statement is handed back either way.
            db.releaseStatement(sql);
        }

        // Example: rows (1, aar) and (5, eng) give an array of length 6 with AAR at 1, ENG at 5
        // and null in every other slot.
        languageCodes = new String[maxCode + 1];
        for (String code: codeToIndex.keySet()) {
            languageCodes[codeToIndex.get(code)] = code;
        }
    }
}
