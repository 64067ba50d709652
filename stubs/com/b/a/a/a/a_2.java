/*
 * Stand-in for the speaker link library's event catalogue (the speaker is a device and is not
 * rebuilt here). The ids are this stand-in's own.
 */
package com.b.a.a.a;

public final class a_2 {
    private a_2() {
    }

    /** Events the speaker can notify. */
    public enum a_3 {
        USER_ACTION(1), BATTERY_LOW_THRESHOLD(2), BATTERY_HIGH_THRESHOLD(3), BATTERY_CHARGED(4);

        public final int id;

        a_3(int id) {
            this.id = id;
        }

        /** The event with this id, or null for an unknown id. */
        public static a_3 a(int id) {
            for (a_3 event : values()) {
                if (event.id == id) {
                    return event;
                }
            }
            return null;
        }
    }
}
