package com.alnoro.caraffinity.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * International dialling prefix of a SIM country, from its ISO 3166 alpha-2 code.
 */
public class Iso2Prefix {

    private static final Map<String, String> PREFIXES = new HashMap<>();

    static {
        String[] pairs = {"it", "39", "sm", "378", "va", "39", "ch", "41", "fr", "33", "de", "49", "at", "43",
                "es", "34", "pt", "351", "gb", "44", "ie", "353", "be", "32", "nl", "31", "lu", "352",
                "si", "386", "hr", "385", "gr", "30", "mt", "356", "pl", "48", "ro", "40", "al", "355",
                "us", "1", "ca", "1"};
        for (int i = 0; i < pairs.length; i += 2) {
            PREFIXES.put(pairs[i], "+" + pairs[i + 1]);
        }
    }

    /** "+39" for "it"; "" for a country it does not know. */
    public static String getPhone(String iso) {
        String prefix = PREFIXES.get(iso.toLowerCase(Locale.ROOT));
        return prefix == null ? "" : prefix;
    }
}
