package app.config.yconfig;

import android.content.Context;
import android.text.TextUtils;

import app.logging.AppLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches configuration data from application assets (local JSON file).
 * Reads configuration data from a JSON file stored in the application's assets directory.
 */
public class AssetConfigFetcher extends ConfigRequest {
    private final Context context;
    private final String assetName;
    /**
     * Zero or a negative value means no delay.
     */
    private int delayMillis;

    /**
     * Creates an asset-based configuration fetcher that reads from the default
     * sample-experiments.json asset file.
     * 
     * @param context The Android context
     */
    AssetConfigFetcher(final Context context) {
        this(context, null);
    }

    /**
     * Creates an asset-based configuration fetcher with a custom asset name.
     * 
     * @param context The Android context
     * @param assetName The name of the asset file to read (null for default)
     */
    AssetConfigFetcher(final Context context, final String assetName) {
        this(context, assetName, 0);
    }

    /**
     * Creates an asset-based configuration fetcher with a custom asset name and delay.
     * 
     * @param context The Android context
     * @param assetName The name of the asset file to read (null for default)
     * @param delayMillis The delay in milliseconds before reading the asset
     */
    AssetConfigFetcher(final Context context, final String assetName, final int delayMillis) {
        // A null name falls back to sample-experiments.json. An empty name is kept as given and
        // later makes openStream return null.
        this.context = context;
        if (assetName != null) {
            this.assetName = assetName;
        } else {
            this.assetName = "sample-experiments.json";
        }
        this.delayMillis = delayMillis;
    }

    /**
     * Releases resources (no-op for asset fetcher).
     */
    @Override
    protected void disconnect() {
    }

    /**
     * Opens an input stream for the configuration asset file.
     * If a delay is configured, waits for that duration before reading.
     * 
     * @return InputStream for the asset file, or null if file cannot be opened
     * @throws IOException If an I/O error occurs while accessing the asset
     */
    @Override
    protected InputStream openStream() throws IOException {
        final int delay = this.delayMillis;
        // The delay runs on the calling thread before the asset check. An interrupt ends the wait
        // early, and reading goes on.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException ex) {}
        }
        // The asset is opened twice, once as a probe and once for the returned stream. A failed
        // probe yields null rather than an exception, so callers must check for null.
        if (this.canOpenAsset(this.context, this.assetName)) {
            return this.context.getAssets().open(this.assetName);
        }
        return null;
    }

    /**
     * Checks if an asset file can be opened.
     * Attempts to open the file and immediately close it to verify existence and accessibility.
     * Logs a warning if it cannot be opened.
     * 
     * @param context The Android context
     * @param assetName The name of the asset file to check
     * @return true if the asset file can be opened, false otherwise
     */
    private boolean canOpenAsset(final Context context, final String assetName) {
        // A null context or an empty name counts as unopenable and logs nothing.
        if (context == null || TextUtils.isEmpty(assetName)) {
            return false;
        }
        boolean opened = true;
        try {
            context.getAssets().open(assetName).close();
        }
        catch (IOException ex) {
            // A missing file and any other I/O error both give false; only the warning text
            // differs.
            opened = false;
            if (ex instanceof FileNotFoundException) {
                com.yahoo.android.yconfig.internal.YConfigManager.incrementErrorCount();
                AppLogger.warn("YCONFIG", "File Not Found when opening " + assetName);
            }
            else {
                com.yahoo.android.yconfig.internal.YConfigManager.incrementErrorCount();
                AppLogger.warn("YCONFIG", "IO Exception when opening " + assetName);
            }
        }
        return opened;
    }
}
