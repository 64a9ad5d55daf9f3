package com.valrotra.client.webservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the webservice_url start parameter: entries NAME|URL separated by ';', e.g.
 * "CORE|http://server/CORE;BASE|http://server/BASE;filetransfer|http://server/files". The first
 * entry is the primary adapter; lower case names such as filetransfer and push name special URLs.
 */
public class ConnectionUrlParser {

    private static final String ENTRY_SEPARATOR = ";";
    private static final char NAME_SEPARATOR = '|';

    /**
     * Empty entries (e.g. after a trailing ';') are skipped; an entry without name or URL, or a
     * parameter without any entry, is a configuration error.
     */
    public static List<AdapterUrl> getAdapterUrls(String webserviceUrl) {
        if (webserviceUrl == null) {
            // configError always throws, so the split below never sees null.
            configError(null);
        }
        List<AdapterUrl> urls = new ArrayList<>();
        // String.split drops trailing empty strings, so "A|x;" gives one entry; empty entries in
        // the middle, as in "A|x;;B|y", are skipped below.
        for (String entry : webserviceUrl.split(ENTRY_SEPARATOR)) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            // Only the first '|' separates, so a URL may itself contain '|'; e.g. "A|x|y" gives
            // name A and URL "x|y".
            int separator = entry.indexOf(NAME_SEPARATOR);
            if (separator < 0) {
                configError(webserviceUrl);
            }
            String name = entry.substring(0, separator).trim();
            String url = entry.substring(separator + 1).trim();
            // Name and URL are trimmed first, so " |x" counts as a missing name.
            if (name.isEmpty() || url.isEmpty()) {
                configError(webserviceUrl);
            }
            urls.add(new AdapterUrl(name, url));
        }
        // E.g. ";;" or " " yields no entry and is rejected.
        if (urls.isEmpty()) {
            configError(webserviceUrl);
        }
        return urls;
    }

    /**
     * Always throws; the message shows the parameter as given and the expected form.
     */
    public static void configError(String webserviceUrl) {
        throw new ClientRuntimeException("Invalid webservice_url start parameter '" + webserviceUrl
                + "', expected NAME|URL;NAME|URL..., e.g. CORE|http://server/CORE;filetransfer|http://server/files");
    }

    public static class AdapterUrl {

        private final String name;
        private final String url;

        public AdapterUrl(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
