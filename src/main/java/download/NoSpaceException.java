package download;

import java.io.IOException;

/**
 * Indicates that not enough space is left in storage.
 */
class NoSpaceException extends IOException {

    /** {@inheritDoc} */
    NoSpaceException(String message) {
        // Callers must catch this before IOException to handle it separately.
        super(message);
    }
}
