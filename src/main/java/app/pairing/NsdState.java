package app.pairing;

/**
 * State of the NSD pairing service, sent as NsdHelperService's STATE extra.
 */
public enum NsdState {
    IDLE,
    STARTED
}
