package connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens HTTP connections to one endpoint; a malformed address fails at construction.
 */
public class ConnectionFactory {
    private final URL url;

    public ConnectionFactory(String baseUrl) throws MalformedURLException {
        this.url = new URL(baseUrl);
    }

    public HttpURLConnection open() throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
