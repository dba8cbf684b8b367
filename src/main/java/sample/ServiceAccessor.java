/*
 * Sends HTTP GET and url-encoded form POST requests through one shared instance and returns each
 * reply body decoded as UTF-8. Both request methods open a fresh connection on every call and pass
 * it to readBody. Any IOException is printed and turned into an empty string, including an error
 * status that makes getInputStream throw, so a caller cannot tell a failure from an empty reply.
 */
package sample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Talks HTTP to the master server. Every call returns the reply body; an I/O error prints its
 * trace and gives "".
 */
public class ServiceAccessor {
    private static final ServiceAccessor INSTANCE = new ServiceAccessor();

    public static ServiceAccessor get() {
        return INSTANCE;
    }

    public String getHTML(String url) {
        try {
            return readBody((HttpURLConnection) new URL(url).openConnection());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts the two name/value pairs as a url-encoded form.
     */
    public String postHTML(String url, String name1, String value1, String name2, String value2) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String form = name1 + "=" + URLEncoder.encode(value1, StandardCharsets.UTF_8) + "&" + name2 + "=" + URLEncoder.encode(value2, StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return readBody(connection);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private String readBody(HttpURLConnection connection) throws IOException {
        // transferTo reads to the end of the stream, so the whole body is buffered before it is
        // decoded.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }
}
