/*
 * Keeps one process-wide Yi13nService. getConfiguredDefault creates it once from the application
 * and properties, and getDefault hands it out afterwards. getConfiguredDefault must be called
 * first, because getDefault throws until the instance exists.
 */
package app.telemetry2;

import android.app.Application;

import com.yahoo.uda.yi13n.impl.YI13NImpl;

import java.util.Properties;

public class Yi13nManager {

    /**
     * volatile, so that the unlocked reads in getDefault and in the first check below see the
     * instance once it has been published.
     */
    private static volatile Yi13nService instance;

    /**
     * Creates the shared instance. May only be called once.
     */
    public static Yi13nService getConfiguredDefault(
            Application application,
            Properties properties)
            throws Exception {

        // A second call throws even though the instance exists. Two first calls that race can both
        // pass this unlocked check; the lock then lets only one build the instance, and both
        // return it.
        if (instance != null) {
            throw new Exception("getConfiguredDefault has been called twice");
        }

        synchronized (Yi13nManager.class) {
            if (instance == null) {
                instance = new YI13NImpl(
                        new com.yahoo.actorkit.ActorQueue("Executor queue for YI13N", 30),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        properties,
                        application);
            }
        }

        return instance;
    }

    /**
     * You SHOULD call the getConfiguredDefault API to get the instance before calling this
     */
    public static Yi13nService getDefault() throws Exception {
        // Throws on every call until getConfiguredDefault has run.
        if (instance == null)
            throw new Exception("Please use getConfiguredDefault to initialize YI13N first");

        return instance;
    }
}
