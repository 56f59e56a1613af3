package dev.renbeto.loader.core;

/** Why a load failed, with a stable {@link #code()} that callers branch on and a message for people. */
public final class LoaderException extends Exception {

    private final String code;

    public LoaderException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
