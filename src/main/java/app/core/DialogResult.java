/*
 * Five named dialog outcomes; no constant carries any data.
 */
package app.core;

public enum DialogResult {
    POSITIVE,
    NEGATIVE,
    NEUTRAL,
    MESSAGE,
    DISMISSED
}
