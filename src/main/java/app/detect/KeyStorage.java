package app.detect;

import java.security.Key;

/**
 * Stores and reads the generated key.
 */
public interface KeyStorage {
    /**
     * @throws CodedException on any failure
     */
    boolean isAvailable() throws CodedException;

    /**
     * Deletes the stored key.
     * @throws CodedException on any failure
     */
    void delete() throws CodedException;

    /**
     * Generates and stores the key.
     * @throws CodedException on any failure
     */
    void generate() throws CodedException;

    /**
     * @return loaded key
     * @throws CodedException on any failure
     */
    Key getKey() throws CodedException;

    /**
     * @return if the key exists
     * @throws CodedException on any failure
     */
    boolean exists() throws CodedException;
}
