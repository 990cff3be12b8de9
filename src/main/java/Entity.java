import javax.microedition.lcdui.Graphics;

/**
 * Animation and sprite. An animation record is: frame count, ticks per frame, fire frame, width,
 * height, emitter count, then points (x, y in pixels).
 */
public class Entity {
    public int loaderIndex;
    public int role;
    public int category;
    public int flags;
    public int timer;
    public int offsetX;
    public int offsetY;
    public int hitCount;
    public int orientation;
    public int animFrame;
    public int screenX;
    public int screenY;
    /** The current frame's points in 8.8, x and y; [12..13] is the seventh. */
    public int[] offsets = new int[14];
    private int animation = -1;
    private int[] record;
    private int tick;
    private boolean done;

    public void setAnimation(int id) {
        animation = id;
        record = GameEngine.animations[id];
        animFrame = 0;
        tick = 0;
        done = false;
        updateFrame(true);
    }

    public void setFrame(int n) {
        animFrame = Math.max(0, Math.min(n, record[0] - 1));
        tick = 0;
        updateFrame(true);
    }

    /** One tick; past the last frame it wraps to 0 and the animation counts as done. */
    public void animate() {
        if (++tick >= record[1]) {
            tick = 0;
            if (++animFrame >= record[0]) {
                animFrame = 0;
                done = true;
            }
            updateFrame(true);
        }
    }

    public void updateFrame(boolean b) {
        for (int i = 0; i < 14; i++) {
            offsets[i] = record != null && 6 + i < record.length ? record[6 + i] << 8 : 0;
        }
    }

    public static int currentAnimation(Entity e) {
        return e.animation;
    }

    public static int currentFrame(Entity e) {
        return e.animFrame;
    }

    public static boolean isAnimationDone(Entity e) {
        return e.done;
    }

    public static boolean isFireFrame(Entity e) {
        return e.animFrame == e.record[2] && e.tick == 0;
    }

    public static int emitterCount(Entity e) {
        return e.record[5];
    }

    /** Point i as (x << 16) | (y & 0xffff) in pixels; 0 past the list. */
    public int emitterOffset(int i) {
        if (7 + i * 2 >= record.length) {
            return 0;
        }
        return (record[6 + i * 2] << 16) | (record[7 + i * 2] & 0xffff);
    }

    /** A box of the animation's size in the image's colour, shaded by the energy in bits 2..9. */
    public void drawSprite(Graphics g, int x, int y, int packed) {
        g.setColor(Engine.blendColor(0, GameEngine.imageColor(loaderIndex), (packed >> 2 & 255) + 1));
        g.fillRect(Engine.viewLeft + x - record[3] / 2, Engine.viewTop + y - record[4] / 2, record[3], record[4]);
    }

    public void destroy() {
        record = null;
        offsets = null;
    }
}
