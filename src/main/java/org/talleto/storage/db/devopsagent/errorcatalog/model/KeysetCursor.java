package org.talleto.storage.db.devopsagent.errorcatalog.model;

/**
 * Keyset cursor made of a (time, id) pair.
 */
public record KeysetCursor(long timeValue, long id) {

    /**
     * Plain factory, equivalent to the constructor; neither value is validated.
     */
    public static KeysetCursor of(long timeValue, long id) {
        return new KeysetCursor(timeValue, id);
    }
}
