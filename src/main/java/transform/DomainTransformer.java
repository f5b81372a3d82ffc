package transform;

/**
 * Turns the raw config of one domain into the values the app reads.
 */
public interface DomainTransformer {
    Object transform(String domain, Object rawConfig);
}
