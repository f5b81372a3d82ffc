package ads.cookie;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Opens a UTF-8 reader over a file stream.
 */
public class Utf8ReaderFactory {
    /**
     * Closing the returned reader also closes in. Every Java platform is required to support
     * UTF-8.
     */
    public BufferedReader openUtf8Reader(FileInputStream in) throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(in, "UTF-8"));
    }
}
