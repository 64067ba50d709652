/*
 * Stand-in for the core kit of the crash-report library (not served by any registry); it does
 * nothing.
 */
package com.a.a.c;

public class i extends a.a.a.a.i {

    /** Builder of the core kit. */
    public static class a_2 {
        /** Whether the kit is disabled. */
        public boolean a;

        public i a() {
            return new i();
        }
    }
}
