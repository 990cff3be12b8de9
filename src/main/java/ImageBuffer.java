/*
 * Holds an array of LCDUI images; ScreenBuffer's back buffer is one.
 */
import javax.microedition.lcdui.Image;

public class ImageBuffer {
    public Image[] images;
}
