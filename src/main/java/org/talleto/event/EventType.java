package org.talleto.event;

/**
 * The kind of a node or storage event, stored as its {@link #code()}.
 */
public enum EventType {
    create(1), update(2), delete(3), props(4);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * @throws IllegalArgumentException for a code no type has
     */
    public static EventType fromCode(int code) {
        for (EventType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown event type code: " + code);
    }
}
