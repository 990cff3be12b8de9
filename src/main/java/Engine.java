/*
 * Parses a whitespace-separated data resource into numbered int sections on first use, and keeps
 * the screen, camera, input and map state that the game reads each frame. section builds the whole
 * table at once, and getResource, loadTiles and the game's table loaders take their data from it.
 * Key presses arrive through setKey as bits in keysHeld and pendingCode, and flushFrame zeroes
 * them. The tile map and region records are set by loadTiles or bindTiles and by assigning
 * regionData, then read by drawLayer and queryRegion. The other methods are arithmetic,
 * bit-packing and drawing helpers over Graphics and byte arrays.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** Screen, view, input, tiles, regions and drawing helpers. */
public class Engine {
    public static int width;
    public static int height;
    public static int viewLeft;
    public static int viewTop;
    /**
     * Left, top, right, bottom, width and height of the view, as set by initView.
     */
    public static int[] viewMetrics;
    public static int cameraX;
    public static int cameraY;
    /**
     * Added to coordinates by viewX and viewY (shifted into 8.8) and by screenX and screenY;
     * resetEngine zeroes both.
     */
    public static int boxOffX;
    public static int boxOffY;
    public static int deltaTime;
    public static int frameCount;
    public static int lastSelection;

    public static int keysHeld;
    public static int keysPressed;
    /**
     * Bits of keys pressed since the last flushFrame; a release does not clear them, unlike
     * keysHeld.
     */
    public static int pendingCode;
    public static int pendingArg;
    public static int eventCode;
    public static int eventArg;
    public static boolean actionPending;
    public static int actionCode;
    public static int actionArg;

    /** [0] columns, [1] rows, then a value per cell: its type in the low 4 bits, flags above. */
    public static char[] tileMap;
    public static int[] tilePalette;
    /** Records of 5: value, x1, y1, x2, y2 in pixels. */
    public static int[] regionData;
    /**
     * Results of the last queryRegion call; -1 when no record of that kind was touched.
     */
    public static int lastSwitch;
    public static int lastRegion;

    /**
     * Eleven chars fit the longest int text, sign included; formatNumber writes here and callers
     * read the first count chars.
     */
    public static char[] digitBuffer = new char[11];
    public static int dotColor = 8421504;

    /**
     * Two ints per layer, filled by setSlot after setLayerCount sizes the array; syncFrame drops
     * it.
     */
    private static int[] layers;
    private static Hashtable sections;
    private static final Random random = new Random();

    /** Section id of the data file, as ints; null when the data has none. */
    static int[] section(int id) {
        // The whole file is parsed on the first call and later calls only look up the table, so
        // every caller of one id gets the same array and sees changes made through it.
        if (sections == null) {
            sections = new Hashtable();
            try {
                InputStream in = Engine.class.getResourceAsStream("/data.txt");
                // Growing buffer for the section being read; it doubles when full, so 256 values
                // become room for 512 at the 257th.
                int[] values = new int[256];
                int count = 0;
                // -1 until the first ':' header, so values before any header are dropped by store.
                int current = -1;
                StringBuffer token = new StringBuffer();
                boolean comment = false;
                int c;
                do {
                    c = in.read();
                    // '#' starts a comment that runs to the end of the line; the newline clears it
                    // before the character test below.
                    if (c == '#') {
                        comment = true;
                    } else if (c == '\n') {
                        comment = false;
                    }
                    // Characters above space build a token; whitespace, comment text or end of
                    // stream (-1) ends it, so the last token is flushed on the loop's final pass.
                    if (!comment && c > ' ') {
                        token.append((char) c);
                    } else if (token.length() > 0) {
                        String s = token.toString();
                        token.setLength(0);
                        // A token ':n' closes the section being built and opens section n with an
                        // empty buffer; a repeated id replaces the earlier array in the table.
                        if (s.charAt(0) == ':') {
                            store(current, values, count);
                            current = Integer.parseInt(s.substring(1));
                            count = 0;
                        } else {
                            // n*v stands for n copies of v
                            int star = s.indexOf('*');
                            // Without '*', star is -1 and both substrings are the whole token, so
                            // '7' adds one 7 and '3*7' adds 7, 7, 7; a repeat of 0 or less adds
                            // nothing.
                            int repeat = star < 0 ? 1 : Integer.parseInt(s.substring(0, star));
                            int value = Integer.parseInt(s.substring(star + 1));
                            while (repeat-- > 0) {
                                if (count == values.length) {
                                    int[] grown = new int[count * 2];
                                    System.arraycopy(values, 0, grown, 0, count);
                                    values = grown;
                                }
                                values[count++] = value;
                            }
                        }
                    }
                } while (c != -1);
                // Stores the section still open when the stream ends.
                store(current, values, count);
                in.close();
            } catch (Exception e) {
                // A missing resource or a bad number lands here, so any data error surfaces as a
                // RuntimeException.
                throw new RuntimeException("data: " + e);
            }
        }
        return (int[]) sections.get(new Integer(id));
    }

    /**
     * Copies exactly count values, so the shared buffer can be reused for the next section; an id
     * below 0 means no header was seen and the values are dropped.
     */
    private static void store(int id, int[] values, int count) {
        if (id >= 0) {
            int[] copy = new int[count];
            System.arraycopy(values, 0, copy, 0, count);
            sections.put(new Integer(id), copy);
        }
    }

    /**
     * Builds a new array on each call, keeping only the low 8 bits of each value, so 300 becomes
     * 44.
     */
    public static Object getResource(int id) {
        int[] values = section(id);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public static int[] createTable(int n) {
        return new int[n];
    }

    /**
     * Only the offset and size are kept; drawLayer and the painters add viewLeft and viewTop to
     * place view coordinates on screen.
     */
    public static void initView(int w, int h, boolean b, int x, int y) {
        viewLeft = x;
        viewTop = y;
        viewMetrics = new int[] {x, y, x + w, y + h, w, h};
    }

    public static void setLayerCount(int n) {
        layers = new int[n * 2];
    }

    /**
     * setLayerCount must run first, and layer must be below the count it was given.
     */
    public static void setSlot(int layer, int a, int b) {
        layers[layer * 2] = a;
        layers[layer * 2 + 1] = b;
    }

    /**
     * Zeroes the camera and box offsets, the key and event state, and the action code and
     * argument.
     */
    public static void resetEngine() {
        cameraX = cameraY = 0;
        boxOffX = boxOffY = 0;
        flushFrame();
        clearAction();
    }

    public static void setSpeed(int n) {
        deltaTime = n;
    }

    /**
     * keysHeld is cleared too, so a key still down counts as up until its next press.
     */
    public static void flushFrame() {
        keysHeld = keysPressed = pendingCode = eventCode = 0;
    }

    /**
     * drawLayer and queryRegion need the map and regions set again before their next call.
     */
    public static void resetFrame() {
        tileMap = null;
        tilePalette = null;
        regionData = null;
    }

    public static void syncFrame() {
        layers = null;
    }

    /**
     * Returns 8.8 coordinates: the box offset is in pixels, so it is shifted left 8 before the
     * add; boxOffX 3 adds 768.
     */
    public static int viewX(int layer, int x) {
        return x + (boxOffX << 8);
    }

    public static int viewY(int layer, int y) {
        return y + (boxOffY << 8);
    }

    /**
     * Pixel counterpart of viewX: the offset is added unshifted.
     */
    public static int screenX(int layer, int x) {
        return x + boxOffX;
    }

    public static int screenY(int layer, int y) {
        return y + boxOffY;
    }

    /**
     * A press sets the bit in keysHeld and pendingCode and, while the game is paused, arms the
     * resume action; a release clears the bit.
     */
    public static void setKey(int bit, boolean down) {
        if (down) {
            keysHeld |= bit;
            pendingCode |= bit;
            if ((GameCanvas.stateFlags & 0x20) != 0) {
                actionCode = bit;
                actionPending = true;
            }
        } else {
            keysHeld &= ~bit;
        }
    }

    /**
     * actionPending keeps its value; only the code and argument are zeroed.
     */
    public static void clearAction() {
        actionCode = 0;
        actionArg = 0;
    }

    /** Section id: columns, rows, the palette's length and colours, then the cells. */
    public static void loadTiles(int id) {
        int[] data = section(id);
        // For a 3 by 2 map with a 4-colour palette, the colours come from data[3..6] and the 6
        // cells from data[7..12].
        int cells = data[0] * data[1];
        tilePalette = new int[data[2]];
        System.arraycopy(data, 3, tilePalette, 0, data[2]);
        // The columns and rows stay in the first two chars, so drawLayer and the cell lookups need
        // only this array.
        tileMap = new char[2 + cells];
        tileMap[0] = (char) data[0];
        tileMap[1] = (char) data[1];
        for (int i = 0; i < cells; i++) {
            // Each cell value keeps its low 16 bits as a char: the type in bits 0..3 and flags
            // above.
            tileMap[2 + i] = (char) data[3 + data[2] + i];
        }
    }

    /**
     * Both arrays are kept by reference, not copied.
     */
    public static void bindTiles(char[] map, int[] palette) {
        tileMap = map;
        tilePalette = palette;
    }

    /** The bound map, a 16-pixel square of its type's colour per cell, shifted by the camera. */
    public static void drawLayer(Graphics g, int layer, int camX, int camY, int a, int b, int c, int d) {
        // Cell i-2 sits at column (i-2) % columns and row (i-2) / columns; with 10 columns, cell
        // 23 is at column 3, row 2, 48 and 32 pixels from the view corner before the camera shift.
        for (int i = 2; i < tileMap.length; i++) {
            g.setColor(tilePalette[tileMap[i] & 15]);
            g.fillRect(viewLeft + (i - 2) % tileMap[0] * 16 - camX, viewTop + (i - 2) / tileMap[0] * 16 - camY, 16, 16);
        }
    }

    /**
     * Counts the region records that the 8.8 box touches. A value with bit 0x1000 is a switch
     * (lastSwitch); any other is an exit, kept as (record << 16) | value in lastRegion.
     */
    public static int queryRegion(int x1, int y1, int x2, int y2) {
        int count = 0;
        lastSwitch = -1;
        lastRegion = -1;
        for (int r = 0; r < regionData.length; r += 5) {
            // The box corners are 8.8 and are shifted down to pixels; record edges are inclusive,
            // so a box whose right edge equals x1 still counts.
            if (x2 >> 8 >= regionData[r + 1] && x1 >> 8 <= regionData[r + 3] && y2 >> 8 >= regionData[r + 2] && y1 >> 8 <= regionData[r + 4]) {
                count++;
                if ((regionData[r] & 0x1000) != 0) {
                    // When several records of one kind match, the last one in the array wins.
                    lastSwitch = regionData[r];
                } else {
                    // Record 2 (r = 10) with value 5 gives lastRegion 0x20005.
                    lastRegion = (r / 5 << 16) | regionData[r];
                }
            }
        }
        return count;
    }

    /**
     * Both ends are included and may come in either order: random(5, 2) returns 2, 3, 4 or 5.
     */
    public static int random(int a, int b) {
        int low = Math.min(a, b);
        return low + random.nextInt(Math.abs(a - b) + 1);
    }

    /**
     * Big-endian; the first byte stays signed so it carries the int's sign, and the others are
     * masked to 0..255 so they add no sign bits.
     */
    public static int readInt(byte[] bytes, int off) {
        return (bytes[off] << 24) | ((bytes[off + 1] & 255) << 16) | ((bytes[off + 2] & 255) << 8) | (bytes[off + 3] & 255);
    }

    /**
     * Inverse of readInt: the most significant byte is written first.
     */
    public static void writeInt(byte[] bytes, int off, int v) {
        bytes[off] = (byte) (v >> 24);
        bytes[off + 1] = (byte) (v >> 16);
        bytes[off + 2] = (byte) (v >> 8);
        bytes[off + 3] = (byte) v;
    }

    /** True when any of the width bits of field index, counted from byte base, is set. */
    public static boolean testBits(byte[] bytes, int index, int shift, int width, int base) {
        // Fields lie width bits apart, starting at bit shift; index 3 with width 2 and shift 0 is
        // bit 6 of byte base, tested with mask 3.
        int bit = index * width + shift;
        return (bytes[base + (bit >> 3)] >> (bit & 7) & ((1 << width) - 1)) != 0;
    }

    public static void setBits(byte[] bytes, int index, int shift, int width, int base) {
        int bit = index * width + shift;
        // Sets all width bits of the field to 1; bits already set stay set.
        bytes[base + (bit >> 3)] |= ((1 << width) - 1) << (bit & 7);
    }

    /** Per channel, t from 0 (c1) to 256 (c2). */
    public static int blendColor(int c1, int c2, int t) {
        // t is clamped first, so -5 acts as 0 and 300 as 256.
        t = Math.max(0, Math.min(256, t));
        int color = 0;
        // Only the three low bytes are blended, so the result has no alpha bits; a channel going
        // from 0 to 200 at t 64 gives 200 * 64 / 256 = 50.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = c1 >> shift & 255;
            color |= (a + ((c2 >> shift & 255) - a) * t / 256) << shift;
        }
        return color;
    }

    /** Writes the digits of v, zero-padded to width, into digitBuffer and returns their count. */
    public static int formatNumber(Object into, int v, int a, int b, int width, boolean c, int d, int e) {
        String s = String.valueOf(v);
        int count = 0;
        // Pads with leading zeros only up to width, and a longer number is written whole: v 7 with
        // width 3 gives '007' and returns 3, while v 1234 with width 1 gives four digits.
        while (count + s.length() < width) {
            digitBuffer[count++] = '0';
        }
        s.getChars(0, s.length(), digitBuffer, count);
        return count + s.length();
    }

    /** Font: glyph width, height, then a byte of pixels (bit 7 leftmost) per row of each glyph. */
    public static void drawGlyph(Graphics g, int x, int y, int a, int glyph, int color, boolean b, int c, byte[] font) {
        g.setColor(color & 16777215);
        for (int row = 0; row < font[1]; row++) {
            // Glyph rows follow the two header bytes, so glyph n's rows start at 2 + n * height;
            // shifting left by col brings pixel col to bit 7, which the mask 128 tests.
            int bits = font[2 + glyph * font[1] + row];
            for (int col = 0; col < font[0]; col++) {
                if ((bits << col & 128) != 0) {
                    g.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
    }

    /**
     * Draws thickness nested outlines, each one pixel further in on every side, so the frame grows
     * inward from the w by h outer edge.
     */
    public static void drawFrame(Graphics g, int color, int a, int x, int y, int w, int h, int thickness) {
        g.setColor(color);
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /** A filled box; a negative w or h grows it left or up. */
    public static void fillBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        // x 50 with w -20 fills columns 30 to 49.
        g.fillRect(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h));
    }
}
