package app.core;

/**
 * Simple boolean callback.
 */
public interface BooleanCallback
{
    /**
     * Receives a single yes/no outcome.
     */
    void onResult(boolean result);
}
