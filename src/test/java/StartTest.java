/*
 * Checks the first start in the emulator, where the game thread runs at stage 3 and paints its
 * background, and a ScreenBuffer built after FixedMath.configure, which keeps its sizes and an
 * enlarged mutable back image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartRunsTheGameThreadAndPaintsStage3() throws Exception {
        Phone.start(true);
        assertEquals(3, GameCanvas.stage);
        int frames = GameCanvas.frameCount;
        // A rising frameCount shows the game thread is drawing frames.
        Phone.waitFor(() -> GameCanvas.frameCount > frames + 2);
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        GameCanvas.instance.paint(screen.getGraphics());
        // the background layer's colour
        assertEquals(1054768, WorldTest.pixel(screen, 2, 2));
    }

    @Test
    public void screenBufferHoldsSizesAndScales() throws Exception {
        Phone.start(false);
        FixedMath.configure(GameCanvas.midlet, 176, 208, 24, 24, 1);
        ScreenBuffer buffer = new ScreenBuffer(176, 208, null, 2, 3);
        assertEquals(176, buffer.state[0]);
        assertEquals(3, buffer.state[3]);
        // The last two arguments scale the buffer here: 176 × 2 = 352 wide and 208 × 3 = 624 high,
        // the sizes in state[8] and state[9] and of the back image.
        assertEquals(352, buffer.state[8]);
        assertEquals(624, buffer.state[9]);
        assertEquals(352, buffer.backBuffer.images[0].getWidth());
        assertEquals(624, buffer.backBuffer.images[0].getHeight());
        assertTrue(buffer.backBuffer.images[0].isMutable());
        assertNotNull(buffer.directGraphics);
    }
}
