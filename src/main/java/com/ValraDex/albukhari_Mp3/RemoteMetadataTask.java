package com.ValraDex.albukhari_Mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live SHOUTcast stream's server for its status page "/7.html", whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    /**
     * Ten seconds each for connecting and for waiting on data.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final StreamTaskCallbacks callbacks;
    // Written by doInBackground and read by onPostExecute, which AsyncTask orders.
    private String html;

    public RemoteMetadataTask(StreamTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        callbacks.progressDialogShown();
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        String streamUri = streamUris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // Same host and port as the stream. getPort() is -1 when the URI names no port, and
            // URL then uses the protocol's default.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves the status page only to browsers; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 yields the shared empty result, not an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            String page = readPage(connection);
            // A cancelled task gets onCancelled instead of onPostExecute, so parsing is skipped
            // and html stays unset.
            if (isCancelled()) {
                return StreamInfo.empty();
            }
            html = page;
            return parse(page);
        } catch (IOException | RuntimeException e) {
            html = null;
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        callbacks.onPostExecute(streamInfo, html);
    }

    @Override
    protected void onCancelled() {
        callbacks.onCancelled();
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Decoding once at the end keeps multi-byte characters whole when a read splits them.
        return bytes.toString("UTF-8");
    }

    /** The status fields of the page, or StreamInfo.empty() when it is not a status page. */
    static StreamInfo parse(String page) {
        // Strips the tags, such as the html and body wrappers, around the comma list.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The song title is last and may hold commas, so it takes whatever follows the sixth.
        String[] fields = body.split(",", 7);
        // Six numbers are required and the title may be missing. Example: "3,1,10,50,7,128,A, B"
        // gives bitrate 128 and title "A, B".
        if (fields.length < 6) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo streamInfo = new StreamInfo();
            streamInfo.currentListeners = Integer.parseInt(fields[0].trim());
            streamInfo.status = Integer.parseInt(fields[1].trim());
            streamInfo.peakListeners = Integer.parseInt(fields[2].trim());
            streamInfo.maxListeners = Integer.parseInt(fields[3].trim());
            streamInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            streamInfo.bitrate = Integer.parseInt(fields[5].trim());
            streamInfo.songTitle = fields.length > 6 ? decodeEntities(fields[6].trim()) : "";
            return streamInfo;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    // The server escapes the title as HTML; &amp; goes last so "&amp;lt;" stays "&lt;".
    private static String decodeEntities(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
