/*
 * Stand-in for the VoiceText speech engine (a licensed native engine that is not served by any
 * registry). It cannot check a licence, so it refuses to load with none: an empty or missing
 * licence gives an error code and the app's licence check stays in force. Its "speech" is
 * 16-bit mono 44.1 kHz silence whose length follows the text.
 */
package kr.co.voiceware;

public final class RISA {
    /** Lowest speed the engine takes. */
    public static int au = 50;

    /** Bytes of one chunk (100 ms). */
    private static final int CHUNK = 8820;
    /** Bytes of speech per character (80 ms). */
    private static final int PER_CHAR = 7056;

    private static int rtn;
    private static int remaining;

    private RISA() {
    }

    public static String GetVersion() {
        return "stand-in";
    }

    /** 0 when loaded; -1 for a null or empty licence. */
    public static int LOADTTS(String dbDir, byte[] licence) {
        if (licence == null) {
            return -1;
        }
        for (byte b : licence) {
            if (b != 0) {
                return new java.io.File(dbDir, "tts_single_db_risa.vtdb").exists() ? 0 : -2;
            }
        }
        return -1;
    }

    /** 1 when the dictionary file exists. */
    public static int LOADUserDict(int slot, String path) {
        return new java.io.File(path).exists() ? 1 : -1;
    }

    public static void UNLOADUserDict(int slot) {
    }

    /**
     * Mode 0 starts a text, 1 continues it, 2 resets and -1 asks for the chunk size (read back
     * through TextToBufferRTN). For 0 and 1 TextToBufferRTN then gives 0 while more follows and 1
     * with the last chunk.
     */
    public static byte[] a(String text, int mode, int speed, int pitch, int volume, int flag) {
        switch (mode) {
            case -1:
                rtn = CHUNK;
                return new byte[0];
            case 2:
                remaining = 0;
                rtn = 0;
                return new byte[0];
            case 0:
                if (text == null) {
                    return null;
                }
                remaining = text.length() * PER_CHAR * 100 / Math.max(speed, au);
                remaining -= remaining % 2;
                // fall through
            default:
                int size = Math.min(CHUNK, remaining);
                remaining -= size;
                rtn = remaining == 0 ? 1 : 0;
                return new byte[size];
        }
    }

    public static int TextToBufferRTN() {
        return rtn;
    }
}
