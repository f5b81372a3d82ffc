/*
 * Creates the single ConfigDatabase on the first request and returns it afterwards, and create and
 * getDatabase only call getInstance.
 */
package cookies;

import android.content.Context;

public final class ConfigDatabaseFactory {
    private static ConfigDatabase instance;

    private ConfigDatabaseFactory() {}

    public static synchronized ConfigDatabase getInstance(Context context) {
        // Once the instance exists, the context of later calls is ignored.
        if (instance == null) {
            instance = new ConfigDatabase(context);
        }
        return instance;
    }

    public static ConfigDatabase create(Context context) {
        return getInstance(context);
    }

    public static ConfigDatabase getDatabase(Context context) {
        return getInstance(context);
    }
}
