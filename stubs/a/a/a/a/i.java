/*
 * Stand-in for a kit of the crash-report and analytics library (not served by any registry).
 * Every kit of that library extends this type; here it does nothing.
 */
package a.a.a.a;

public abstract class i {
    /** Name used when the kit logs. */
    public String getName() {
        return getClass().getName();
    }
}
