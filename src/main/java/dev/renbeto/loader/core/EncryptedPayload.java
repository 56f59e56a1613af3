package dev.renbeto.loader.core;

/** The script as it arrives from Renbeto, still encrypted. */
public record EncryptedPayload(String alg, String salt, String iv, String data, String tag) {}
