package dev.pritaria.config;

/** Persistence backend selected in {@code config.yml}. */
public enum StorageType {
    /**
     * Matched case-insensitively from storage.type; unknown values fall back to SQLITE.
     */
    SQLITE,
    MYSQL,
}
