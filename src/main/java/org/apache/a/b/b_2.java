package org.apache.a.b;

import java.util.Random;

/** Generation of random alphanumeric strings. */
public final class b_2 {

    /*
     * ==============================================================
     * Static vars and methods
     * ==============================================================
     */

    private static final Random a = new Random();

    /**
     * Returns 64 characters, each a letter or digit.
     */
    public static String a() {

        final char[] ret = new char[64];

        // The array is filled from the end, and the loop stops once all 64 places are filled.
        int cnt = ret.length;
        while (cnt > 0) {
            // nextInt(91) gives 0 to 90, and adding 32 gives code points 32 to 122, so only ASCII
            // letters and digits pass the test below.
            final int next = a.nextInt(91) + (char) 32;
            if (Character.isLetter(next) || Character.isDigit(next)) {

                // Deal with UTF-16 surrogates.
                if (next >= Character.MIN_LOW_SURROGATE && next <= Character.MAX_LOW_SURROGATE) {
                    // A low surrogate needs a random high surrogate placed before it.
                    if (cnt == 1)
                        continue; // no room
                    // Filling backwards puts the low surrogate at the higher index, so the pair
                    // reads high then low.
                    ret[--cnt] = (char) next;
                    ret[--cnt] = (char) (Character.MIN_HIGH_SURROGATE + a.nextInt(128));
                }

                else if (next >= Character.MIN_HIGH_SURROGATE
                        && next <= '\udb7f') {
                    if (cnt == 1)
                        continue; // no room
                    final int low = next;
                    // The low surrogate goes in first so that it ends up after the high one.
                    ret[--cnt] = (char) (Character.MIN_LOW_SURROGATE + a.nextInt(128));
                    ret[--cnt] = (char) low;
                } else if (next >= '\udb80'
                        && next <= '\udbff')
                    continue; // not good

                else
                    ret[--cnt] = (char) next;
            }
        }

        return new String(ret);
    }
}
