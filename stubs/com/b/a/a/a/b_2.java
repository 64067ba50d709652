/*
 * Stand-in for a packet of the speaker link library (the speaker is a device and is not rebuilt
 * here): a command id with its payload.
 */
package com.b.a.a.a;

public class b_2 {
    private final int command;
    /** Payload. */
    public final byte[] c;

    public b_2(int command, byte[] payload) {
        this.command = command;
        this.c = payload;
    }

    /** Command id. */
    public int d() {
        return command;
    }

    /** Event named by the first payload byte. */
    public a_2.a_3 a() {
        return a_2.a_3.a(c[0] & 0xff);
    }

    /** Second payload byte. */
    public int b() {
        return c[1] & 0xff;
    }

    /** Payload bytes 1 and 2 as one big-endian 16-bit value. */
    public int c() {
        return ((c[1] & 0xff) << 8) | (c[2] & 0xff);
    }
}
