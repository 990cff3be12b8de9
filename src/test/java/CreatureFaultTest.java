/*
 * Checks two details against a quiet level 0: what a kill pays by its distance from the player,
 * and that the HUD draws the best score beside the score.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CreatureFaultTest {
    @Test
    public void aKill352PixelsFromThePlayerPays1100() throws Exception {
        Creature player = WorldTest.quietGame();
        Creature c = WorldTest.sprite(5);
        assertEquals(0, c.kind);
        // 352 << 8 is 352 pixels in 8.8 fixed point, so the pay is (352 × 5 / 176 + 1) × 100 =
        // 1100.
        c.path[0] = player.path[0] + (352 << 8);
        c.path[1] = player.path[1];
        int score = GameEngine.scores[0];
        c.handleEvent(1, 0);
        assertEquals(score + 1100, GameEngine.scores[0]);
    }

    @Test
    public void theHudDrawsTheBestScoreBesideTheScore() throws Exception {
        Creature player = WorldTest.quietGame();
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        // A new Graphics draws in black, so only the digits read white.
        screen.getGraphics().fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        player.drawHud(screen.getGraphics());
        // the last digit of each: the score's at x 56, the best's at x 170 (GameEngine.hudLayout)
        assertEquals(16777215, WorldTest.pixel(screen, 58, 212));
        assertEquals(16777215, WorldTest.pixel(screen, 172, 212));
    }
}
