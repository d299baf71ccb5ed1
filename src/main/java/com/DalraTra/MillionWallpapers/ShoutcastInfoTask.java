package com.DalraTra.MillionWallpapers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of the Shoutcast server behind a stream address: http://host:port/7.html,
 * whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle". Gives ShoutcastInfo.empty() when the page can't be read or parsed.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Called on the main thread, from onPostExecute.
     */
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // A malformed address throws MalformedURLException, which is an IOException, so it
            // gives empty().
            URL stream = new URL(params[0]);
            // Only protocol, host and port are kept; the path and query of the stream are dropped.
            // A port of -1, meaning none was given, makes the URL use the default port of the
            // protocol.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server answers a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connect and read are each capped at 10 seconds, so a silent server ends in empty()
            // rather than blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 gives empty().
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }

    /**
     * Reads the whole body, decodes it as UTF-8 and closes the stream.
     */
    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The song title is the rest after the sixth comma, so it may hold commas itself. */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped first. For example, "<html><body>3,1,10,100,2,128,Song, Part
        // 2</body></html>" becomes six numbers and the title "Song, Part 2".
        String body = html.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps every comma after the sixth inside the title.
        String[] fields = body.split(",", 7);
        // Six fields are enough; a missing title becomes "".
        if (fields.length < 6) {
            return ShoutcastInfo.empty();
        }
        try {
            // Any of the six that is not an integer gives empty(). The title is kept untrimmed.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    (fields.length == 7) ? fields[6] : "");
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
