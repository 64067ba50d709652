package org.apache.a.b;

import java.util.Iterator;

/** Joins iterated values into one newline-separated string. */
public final class c_2 {

    /*
     * ==============================================================
     * Static vars and methods
     * ==============================================================
     */

    public static String a(Iterator<?> itr) {
        // A null iterator gives null, while an empty one gives "".
        if (itr == null)
            return null;
        if (!itr.hasNext())
            return "";
        final Object o = itr.next();
        // A single element goes through a_2.a, so a lone null element becomes "".
        if (!itr.hasNext())
            return a_2.a(o);
        else {
            // 256 is only the initial capacity, and the builder grows as needed.
            final StringBuilder ret = new StringBuilder(256);
            if (o != null)
                ret.append(o);
            while (itr.hasNext()) {
                // A null element adds nothing but still gets its separator, so x, null, y gives
                // "x\n\ny".
                ret.append('\n');
                final Object next = itr.next();
                if (next != null)
                    ret.append(next);
            }
            return ret.toString();
        }
    }
}
