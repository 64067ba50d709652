/*
 * Stand-in for the speaker link library (the speaker is a device and is not rebuilt here). It
 * opens an RFCOMM socket to the device, reports CONNECTED to its handler and records the commands
 * it is asked to send; no bytes travel. What the speaker says reaches the app as messages sent to
 * the handler i: what = a b_2 ordinal, obj = a com.b.a.a.a.b_2 packet for UNHANDLED.
 */
package com.b.a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class c_2 {
    /** Serial port profile. */
    public static final UUID a = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The speaker's own service. */
    public static final UUID b = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    /** Transports. */
    public enum c_3 { BT_SPP, BT_GAIA, INET_UDP }

    /** Kinds of message sent to the handler, by ordinal. */
    public enum b_2 {
        DEBUG, UNHANDLED, CONNECTED, DISCONNECTED, UNSUPPORTED, ERROR;

        /** The kind with this ordinal; DEBUG for an unknown one. */
        public static b_2 a(int what) {
            return what >= 0 && what < values().length ? values()[what] : DEBUG;
        }
    }

    public Handler i;
    public boolean c = true;
    public boolean d_3 = true;
    /** Connected. */
    public boolean k;
    /** Connecting. */
    public boolean l;
    public BluetoothAdapter e;
    public BluetoothDevice f;
    public BluetoothSocket g;
    public a_2 h;
    public c_3 j = c_3.BT_GAIA;
    /** What the app asked the speaker, in order. */
    public final List<String> sent = new ArrayList<>();

    public c_2() {
        e = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothSocket a(UUID uuid) throws IOException {
        return f.createRfcommSocketToServiceRecord(uuid);
    }

    /** Connect thread. */
    public class a_2 extends Thread {
        public a_2(byte unused) {
            l = true;
        }

        @Override
        public void run() {
            l = false;
            k = true;
            if (i != null) {
                i.obtainMessage(b_2.CONNECTED.ordinal()).sendToTarget();
            }
        }
    }

    public void a(String address) throws IOException {
        throw new IOException("UDP transport is not available: " + address);
    }

    /** Closes the link. */
    public void a() throws IOException {
        k = false;
        l = false;
        if (g != null) {
            g.close();
            g = null;
        }
    }

    public void a(int command, int... payload) throws IOException {
        sent.add("command " + command);
    }

    public void a(com.b.a.a.a.a_2.a_3 event) throws IOException {
        sent.add("register " + event);
    }

    public void a(com.b.a.a.a.a_2.a_3 event, int threshold) throws IOException {
        sent.add("register " + event + " " + threshold);
    }

    public void b(com.b.a.a.a.a_2.a_3 event) throws IOException {
        sent.add("cancel " + event);
    }
}
