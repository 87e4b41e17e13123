package welrenex;

/**
 * Stores a config update job as its placement id: {@link RawEventConverter} under the name the
 * config queue uses.
 */
public class ConfigUpdateConverter extends RawEventConverter {
}
