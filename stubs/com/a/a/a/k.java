/*
 * Stand-in for a custom event of the crash-report library (not served by any registry).
 */
package com.a.a.a;

public class k {
    final String name;

    public k(String name) {
        this.name = name;
    }
}
