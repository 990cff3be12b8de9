/*
 * Holds a pixel array and a 30-entry state table for a scaled screen, plus a back buffer whose
 * first image is wrapped in a DirectGraphics for drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public class ScreenBuffer {
    public int bufferWidth;
    public int bufferHeight;
    public int offsetX;
    public int offsetY;
    public int scaleX;
    public int scaleY;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public int limitX;
    public int limitY;
    public ImageBuffer buffer;
    public short[] pixels;
    public int[] state;
    public ImageBuffer backBuffer;
    public DirectGraphics directGraphics;

    public ScreenBuffer(int width, int height, ImageBuffer image, int scaleX_, int scaleY_) {
        buffer = image;
        pixels = new short[width * height];

        // Slots 0 to 3 hold size and scale, 4 and 5 start at 0, 6 and 7 start at 1, 8 and 9 hold
        // the scaled size, and 10 and 11 hold Integer.MAX_VALUE; for 176x208 at scale 2, slots 8
        // and 9 are 352 and 416 and pixels has 36608 entries.
        state = new int[30];
        state[0] = width;
        state[1] = height;
        state[2] = scaleX_;
        state[3] = scaleY_;
        state[4] = state[5] = 0;
        state[6] = state[7] = 1;
        state[8] = width * scaleX_;
        state[9] = height * scaleY_;
        state[10] = Integer.MAX_VALUE;
        state[11] = Integer.MAX_VALUE;
        backBuffer = FixedMath.createBuffer(scaleX_, scaleY_);
        directGraphics = DirectUtils.getDirectGraphics(backBuffer.images[0].getGraphics());
    }
}
