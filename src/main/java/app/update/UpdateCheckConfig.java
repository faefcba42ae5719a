package app.update;

/**
 * What UpdateChecker is configured with; the host screen passes itself.
 */
public interface UpdateCheckConfig {
}
