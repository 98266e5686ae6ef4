/*
 * Builds server URLs from a host name, a path and a choice of http or https, and normalises URLs
 * by escaping characters they may not contain.
 */
package com.misabex.econtact.util;

import com.misabex.helper.ServerSettings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class UrlHelper {
    public static String getUploadUrl(final String serverName, boolean useHttps) {
        String url = useHttps ? "https://" : "http://";

        // The path part comes from the shared ServerSettings instance.
        return url + serverName + ServerSettings.getInstance().Storage_Upload;
    }

    public static String buildOpenFile(final String serverName,
                                       final String fileUid, final String currentFolderId, boolean useHttps) {

        String startUrl = "/storage/bin/openfile.cgi/";

        // Example: fileUid f1 and folder 42 give /storage/bin/openfile.cgi/f1,cda42.
        startUrl += fileUid;

        startUrl += ",cda" + currentFolderId;

        return buildUrl(serverName, startUrl, useHttps);
    }

    public static String buildUrl(final String serverName,
                                  final String serviceUrl, boolean useHttps) {
        String baseUrl = "";

        if (useHttps) {
            baseUrl = "https://";
        } else {
            baseUrl = "http://";
        }

        return baseUrl + serverName + serviceUrl;
    }

    public static String formatUrl(String url) {
        String formattedUrl = null;

        try {
            URL url1 = new URL(url);

            // The multi-argument URI constructor quotes illegal characters, so a path /a b becomes
            // /a%20b.
            URI uri = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef());
            URL url2 = uri.toURL();

            formattedUrl = url2.toString();
        } catch (URISyntaxException e) {

        } catch (MalformedURLException e) {
        }

        // Null when the input is not a valid URL or cannot be rebuilt as a URI.
        return formattedUrl;
    }
}
