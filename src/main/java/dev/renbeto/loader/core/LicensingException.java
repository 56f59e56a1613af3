package dev.renbeto.loader.core;

/**
 * Renbeto answered and refused: the {@code error} code and {@code message} of its answer. An
 * unreachable service is an IOException instead, so only this deletes a cached copy.
 */
public final class LicensingException extends Exception {

    private final String code;

    public LicensingException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
