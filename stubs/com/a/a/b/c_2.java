/*
 * Stand-in for a kit of the crash-report library (not served by any registry); it does nothing.
 */
package com.a.a.b;

public class c_2 extends a.a.a.a.i {
}
