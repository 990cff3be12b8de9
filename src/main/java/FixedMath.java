/*
 * Holds the MIDlet and the screen size given to configure, makes off-screen images at a multiple
 * of that size, maps a Canvas key code to the game's fire and direction bits, and runs one frame
 * by repainting the canvas and waiting for the paint to finish. configure must run before
 * createBuffer, which uses the stored size.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Platform state: the MIDlet, the screen size, the canvas and the frame tick. */
public class FixedMath {
    public static Canvas canvas;
    public static DirectGraphics directGraphics;
    private static MIDlet midlet;
    private static int width;
    private static int height;
    private static int[][] tables;

    public static void configure(MIDlet midlet_, int width_, int height_, int a, int b, int scale) {
        midlet = midlet_;
        width = width_;
        height = height_;
    }

    public static void setTables(int[] a, int[] b, int[] c) {
        tables = new int[][] {a, b, c};
    }

    public static void reset() {
        tables = null;
    }

    public static void release() {
        reset();
        midlet = null;
        canvas = null;
    }

    public static ImageBuffer createBuffer(int scaleX, int scaleY) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.images = new Image[] {Image.createImage(width * scaleX, height * scaleY)};
        return buffer;
    }

    /** FIRE 1, UP 2, DOWN 4, LEFT 8, RIGHT 16; 0 for the other keys. */
    public static int mapKey(Canvas canvas_, int keyCode) {
        // The key is read through its game action, so the device's own mapping of keys to
        // directions applies.
        switch (canvas_.getGameAction(keyCode)) {
            case Canvas.FIRE:
                return 1;
            case Canvas.UP:
                return 2;
            case Canvas.DOWN:
                return 4;
            case Canvas.LEFT:
                return 8;
            case Canvas.RIGHT:
                return 16;
            default:
                return 0;
        }
    }

    public static void tick(Canvas canvas_) {
        // serviceRepaints waits for the pending paint, so the caller's next step follows a
        // finished frame.
        canvas_.repaint();
        canvas_.serviceRepaints();
    }
}
