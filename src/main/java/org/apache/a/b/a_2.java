package org.apache.a.b;

import java.io.Serializable;

/** String methods that work with null. */
public final class a_2 {

    /** Non-null placeholder object standing in for null. */
    public static final class a_3 implements Serializable {
        /**
         * With a package-private constructor, code outside this package can only use the shared
         * instance a.
         */
        a_3() {
        }
    }

    public static final a_3 a = new a_3();

    @Deprecated
    public static String a(Object obj) {
        // The result is never null, and a null argument becomes "".
        return obj == null ? "" : obj.toString();
    }

}
