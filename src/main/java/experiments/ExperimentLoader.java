package experiments;

import android.content.Context;

import com.yahoo.android.yconfig.internal.SdkInfoRegistry;

import config.Environment;

import java.util.Map;

import transform.DomainTransformer;

/**
 * Reads the values of a domain: a domain's config must be an object of key to value; anything
 * else yields no values.
 */
public class ExperimentLoader implements DomainTransformer {
    private final Context context;
    private final SdkInfoRegistry registry;
    private final Environment environment;

    public ExperimentLoader(Context context, SdkInfoRegistry registry, Environment environment) {
        this.context = context;
        this.registry = registry;
        this.environment = environment;
    }

    @Override
    public Object transform(String domain, Object rawConfig) {
        if (domain == null || !(rawConfig instanceof Map)) {
            return null;
        }
        return rawConfig;
    }
}
