import javax.microedition.lcdui.Display;

public class Util {
    // sin of a/256 of a turn, times 65536
    private static final int[] SIN = new int[256];

    static {
        for (int a = 0; a < 256; a++) {
            SIN[a] = (int) Math.floor(Math.sin(a * Math.PI / 128) * 65536 + 0.5);
        }
    }

    /**
     * Direction of (dx, dy) as 0..255: 0 is +x and 64 is +y. The direction whose unit vector has
     * the largest dot product with (dx, dy) wins.
     */
    public static int angle(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * SIN[(a + 64) & 255] + (long) dy * SIN[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int cos(long r, int a) {
        return sin(r, a + 64);
    }

    public static int sin(long r, int a) {
        return (int) ((r * SIN[a & 255] + 32768) >> 16);
    }

    /** The integer square root; 0 for v below 0. */
    public static int sqrt(long v) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > v && bit > 0) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    public static void vibrate(Display display, int ms, int count) {
        if (display != null) {
            display.vibrate(ms * count);
        }
    }
}
