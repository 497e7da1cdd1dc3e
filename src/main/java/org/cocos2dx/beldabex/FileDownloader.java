/*
 * Downloads a URL's body into a file with HttpURLConnection and returns true only once the stream
 * has been read to its end and written. For the length of the request, the process-wide default
 * CookieHandler is replaced by a WebkitCookieManagerProxy that accepts all cookies. The finally
 * block disconnects and puts the previous handler back.
 */
package org.cocos2dx.beldabex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class FileDownloader {
    private static final int MEGABYTE = 1 << 20;

    /**
     * Returns whether the whole body was written to outputFile.
     */
    public static boolean downloadFile(String urlString, File outputFile) {
        CookieHandler prev = CookieHandler.getDefault();
        HttpURLConnection urlConnection = null;
        try {
            CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            // Both streams close before returning. If reading fails midway, the partly written
            // file stays on disk and false is returned.
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[MEGABYTE];
                int bufferLength = 0;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            }
            return true;
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            CookieHandler.setDefault(prev);
        }
        return false;
    }

}
