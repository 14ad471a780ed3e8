/*
 * Runs a single-screen puzzle game: the player piece is aimed with a cursor and moves in straight
 * lines, limited by a move count. Every patroller and wanderer must be removed before the chest
 * opens, and reaching it then clears the level. Sprites arrive as palette-indexed files, and
 * buildSprite re-encodes each frame, including rotations and mirrored copies, into an in-memory
 * PNG through renderRotatedFrame and writeDataByte so the platform can decode it into an Image.
 * Game positions live on a 1000 x 1000 logic field that tileScale and the letterbox margins map
 * onto the canvas. setScreenSize, and setMenuMode when used, must run before the first paint;
 * paintFrame then loads one asset per call before play, where stepOcto runs the mode machine and
 * drawLevel animates and draws, while key and pointer callbacks only set flags, the target and the
 * mode for the next paint to consume.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.core.MidletBase;

/**
 * One instance is expected: setScreenSize publishes it in the static instance field, through which
 * paintBackdrop and paintBubbles draw.
 */
public final class OctoGame {
    /**
     * View ids handed to MidletBase.showView: completedViewId when the next level file is missing,
     * menuViewId when the back soft key is pressed during play.
     */
    private int completedViewId = 8;
    private int menuViewId = 3;
    public static boolean soundEnabled = true;
    /**
     * Reference screen size read from each sprite file; fit-to-screen sprites are scaled by
     * screenWidth / baseWidth and screenHeight / baseHeight.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Anchor point of the current sprite in source pixels; after scaling it is subtracted from the
     * draw position so the anchor lands on the given point.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Size of the source frame held in pixelData, one palette index per byte, row after row.
     */
    private int frameWidth;
    private int frameHeight;
    private byte[] pixelData = null;
    /**
     * Palette index that the transparency chunk marks with alpha 0, also used to fill pixels that
     * fall outside a rotated frame.
     */
    private int transparentIndex;
    /**
     * 256 RGB triples from the palette file; null after releaseBuffers, after which no further
     * sprite can be built.
     */
    private byte[] paletteBytes = new byte[768];
    private Random random = new Random();
    /**
     * 360 sine values in 16.16 fixed point (65536 = 1.0), filled by setScreenSize; cosOf reads the
     * same table shifted by 90 degrees.
     */
    private int[] sinCosTable = null;
    /**
     * Table for the CRC-32 that ends every PNG chunk, built on first use by updateCrc.
     */
    private int[] crcTable = null;
    private byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0};
    private byte[] pngIdatHeader = {0, 0, 0, 0, 73, 68, 65, 84, 120, 1};
    private byte[] pngIdatTrailer = {0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] pngIendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * One complete PNG image, sized by buildSprite for the current frame size and rewritten in
     * place for each rotation and mirror variant.
     */
    private byte[] pngBuffer = null;
    /**
     * Byte offsets and lengths of each section inside pngBuffer; buildSprite chains them so each
     * section starts where the previous one ends.
     */
    private int pngHeaderLen;
    private int pngPlteLen;
    private int pngPlteStart;
    private int pngIdatLen;
    private int pngIdatStart;
    private int pngImageDataLen;
    private int pngIdatEnd;
    private int pngTrailerLen;
    private int pngTrailerStart;
    private int pngIendLen;
    private int pngIendStart;
    private int pngTotalLen;
    /**
     * Next byte of pngBuffer that writeDataByte fills.
     */
    private int pngWritePos;
    /**
     * Running Adler-32 of the image bytes and running CRC-32 of the IDAT chunk, both advanced one
     * byte at a time while a frame is rendered.
     */
    private int adler32;
    private int crc32;
    private int paletteTransparent;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Stored deflate blocks: rows that fit in one block, number of blocks, index of the block
     * being written and bytes it still needs.
     */
    private int rowsPerBlock;
    private int blockCount;
    private int blockRow;
    private int blockBytesLeft;
    /**
     * Sprite registry: a sprite id indexes frameStart (first image), frameStride (frames per
     * variant), frameOffsets (scaled anchor) and frameFlags, while spriteImages holds every frame
     * of every sprite back to back.
     */
    private Image[] spriteImages = null;
    private int[] frameStart = null;
    private int[] frameStride = null;
    private int[][] frameOffsets = null;
    private int[] frameFlags = null;
    /**
     * Target size for fit-to-screen sprites: the whole canvas while the background is built, then
     * the square play field for every later sprite.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Frames built for each rotated sprite; stepOcto also snaps angles with it, so it must not
     * change once sprites exist.
     */
    private int rotationSteps = 16;
    private int pendingSelect = 0;
    private boolean hasMenu = false;
    private boolean hasSelectMenu = false;
    /**
     * Canvas size in pixels as passed to setScreenSize.
     */
    private int canvasWidth;
    private int canvasHeight;
    private Font font = null;
    private int fontBaseline = 0;
    private Graphics graphics = null;
    private boolean musicOn = true;
    /**
     * Milliseconds between the last two paints; most movement loops run frameDelta / N fixed
     * steps, so speed does not depend on frame rate.
     */
    private long lastFrameTime = 0L;
    private long frameDelta = 0L;
    private long frameCounter = 0L;
    private boolean gameRunning = false;
    private boolean fullscreen;
    /**
     * 0 captures the font, 3 loads assets one step per paint, 4 runs the game.
     */
    private int gameState = 0;
    private boolean loading = true;
    private int loadStep = 0;
    private static OctoGame instance = null;
    /**
     * Letterbox margins in pixels that centre the square field along the longer side of the
     * canvas.
     */
    private int adjustedWidth;
    private int adjustedHeight;
    /**
     * tileSize is the shorter canvas side in pixels; tileScale is logic units per pixel in 16.16,
     * so the 1000-unit field spans exactly tileSize pixels.
     */
    private int tileSize;
    private int tileScale;
    /**
     * These hold sprite ids returned by buildSprite, not indexes into spriteImages.
     */
    private int backgroundImageId;
    private int cursorImage;
    private int[] buttonImages = new int[3];
    private int[] octoImages = new int[3];
    private int[] bubbleImages = new int[6];
    private int[] fishImages = new int[5];
    private int[] chestImages = new int[2];
    private int wallImage;
    private int wallWidth;
    private int doorImage;
    private int keyImage;
    private int bounceImage;
    private int cannonImage;
    private int gunImage;
    private int crosshairImage;
    private int bulletImage;
    private int panzerImage;
    private boolean inputEnabled = false;
    private int currentLevel = 0;
    private String levelTitle = "";
    /**
     * Moves allowed in this level and moves spent; pushes launched from pieces do not count.
     */
    private int moveLimit = 0;
    /**
     * Milliseconds since the moves banner was triggered; starting at 4000 keeps the banner hidden
     * until the first move ends.
     */
    private int messageTime = 4000;
    /**
     * Pixel y of the banner text's bottom edge; 0 hides the banner.
     */
    private int messageY = 0;
    private int movesUsed = 0;
    /**
     * Chest position in logic units; exitOpen (0 or 1) picks the closed or open chest image and
     * enables clearing the level.
     */
    private int exitX = 0;
    private int exitY = 0;
    private int exitOpen = 0;
    /**
     * Per patroller: [0] kind (1 to 3 fish, 4 armoured, 5 to 7 armoured while touched, 0 just
     * eaten, -1 gone), [1] and [2] base position, [3] to [6] and [7] to [10] amplitude, speed,
     * phase and offset of the x and y sways.
     */
    private int[][] patrollers = null;
    /**
     * Per wall: type (1 extends left, 2 extends right), x and y in logic units.
     */
    private int[][] walls = null;
    /**
     * door[0] is 1 while the door exists, door[1] and door[2] its position; keyPosition is the key
     * that removes it.
     */
    private int[] door = new int[3];
    private int[] keyPosition = new int[2];
    /**
     * Per bouncer: facing (2 draws mirrored), x, y, sway offset, sway velocity and a hit cooldown
     * in steps.
     */
    private int[][] bouncers = null;
    /**
     * Per piece: [0] type, [1] and [2] position, [3] angle, [4] uses left, [5] to [7] slide
     * minimum, maximum and speed (fall velocity once falling), [8] slide velocity, [9] whether it
     * slid from the start.
     */
    private int[][] pieces = null;
    /**
     * Per gun: 1 until collected, then 0, plus its position.
     */
    private int[][] guns = null;
    /**
     * Per wanderer: [0] 1 alive, -1 just hit, 0 gone; [1] and [2] position; [3] heading; [4] turn
     * per step; [5] steps until the next steering choice.
     */
    private int[][] wanderers = null;
    private int wanderSpeed = 0;
    private int unlockedLevels = 1;
    /**
     * Current state of the mode machine run by stepOcto and driven by onKeyDown; drawLevel also
     * reads it to choose overlays.
     */
    public int mode;
    /**
     * Facing in degrees as stepOcto derives it: 0 is moving right and 90 moving down, since y
     * grows downward.
     */
    private int octoAngle;
    /**
     * Selects octoImages[octoPhase - 1], so only 1 to 3 are valid.
     */
    private int octoPhase;
    /**
     * Player position in logic units; during a move it is the integer part of moveFixedX and
     * moveFixedY.
     */
    private int octoX;
    private int octoY;
    /**
     * Player position in 16.16 during a move, so fractional steps accumulate instead of being
     * lost.
     */
    private int moveFixedX;
    private int moveFixedY;
    /**
     * Per-step velocity in 16.16; the longer axis always moves 4 units (262144).
     */
    private int velocityX;
    private int velocityY;
    /**
     * Counts steps in mode 2, frames in mode 3 and milliseconds in modes -1, 4 and 5.
     */
    private int stateTimer;
    /**
     * Steps after which the current move ends; set equal to stateTimer to stop a move early.
     */
    private int stopDistance;
    /**
     * Trail bubbles, 24 slots: age (0 means free), then x and y in logic units.
     */
    private int[][] effects = new int[24][3];
    /**
     * Steps until the next trail bubble is dropped.
     */
    private int trailCounter;
    /**
     * Index of the piece the player is on or next to, -1 when none.
     */
    private int selectedPiece = -1;
    /**
     * Piece that just launched the player; drawLevel draws a marker for it on one frame and then
     * resets this to -1.
     */
    private int launchedPiece = -1;
    /**
     * Shots left after collecting a gun.
     */
    private int bouncesLeft = 2;
    /**
     * Bullet state: flying flag, 16.16 position in logic units, per-step velocity and steps until
     * its next trail bubble.
     */
    private int bulletFlying = 0;
    private int bulletFixedX;
    private int bulletFixedY;
    private int bulletVelocityX;
    private int bulletVelocityY;
    private int bulletTrailTimer;
    /**
     * Sparks, 20 slots: sway phase (0 means free), x and y in 16.16 pixels, size index 0 to 5,
     * rising speed.
     */
    private int[][] particles = new int[20][5];
    /**
     * Highest level the intro lets the player browse to.
     */
    private int maxLevel = 20;
    /**
     * Direction keys currently held, set in onKeyDown and cleared together in onKeyUp.
     */
    private boolean pressedUp = false;
    private boolean pressedDown = false;
    private boolean pressedLeft = false;
    private boolean pressedRight = false;
    /**
     * Cursor target in logic units; 500, 500 is the field centre.
     */
    private int targetX = 500;
    private int targetY = 500;
    /**
     * Cursor speed in logic units per frame, growing while a direction is held.
     */
    private int cursorSpeed = 0;
    /**
     * Text screen state: current line, scroll direction, the wrapped lines and whether text is
     * showing.
     */
    private int scrollPosition = 0;
    private int scrollDirection = 0;
    private String[] textLines = null;
    private boolean scrolling = false;
    /**
     * Current screen: 0 is play, 1 the main menu, 2 the play menu, 3 options, 5 a text screen;
     * negative values return to a menu when activated.
     */
    private int menuScreen = 1;
    private int menuSelection = 0;
    /**
     * Adds a continue item at the top of the play menu and shifts the later items down by one.
     */
    private boolean hasSavedProgress = false;
    /**
     * Level picked on the play menu, kept between 1 and maxSelectableLevel.
     */
    private int selectedLevel = 1;
    private int maxSelectableLevel = 1;
    private boolean levelSelectLocked = false;
    private boolean musicToggle = true;
    private boolean soundToggle = true;
    /**
     * True when the play menu was opened from a running game, which adds an item and changes what
     * back does.
     */
    private boolean fromGame;
    /**
     * Set from the octo.menu-bubbles property; enables paintBubbles.
     */
    private static boolean bubblesEnabled = false;

    /**
     * Starts play at the highest unlocked level stored under octo.unlocked (1 when unset), leaving
     * the menus by setting menuScreen to 0.
     */
    private void startGame() {
        System.out.println("PLAY GAME");
        int unlocked = MidletBase.getIntProperty("octo.unlocked", 1);
        this.menuSelection = 0;
        this.menuScreen = 0;
        this.gameRunning = true;
        this.currentLevel = unlocked;
        this.hasSavedProgress = true;
        this.unlockedLevels = unlocked;
        this.loadLevel(false);
    }

    /**
     * Probes a resource by opening and closing it; getResourceAsStream returns null for a missing
     * resource, and the resulting exception reports false.
     */
    private boolean resourceExists(String path) {
        try {
            this.getClass().getResourceAsStream(path).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a little-endian signed 16-bit value: when the high byte is above 127, OR-ing -32768
     * fills the upper bits, so bytes 0xFE then 0xFF give -2.
     */
    private static int readShort(InputStream input) {
        try {
            int low = input.read();
            int high;
            return (high = input.read()) > 127 ? -32768 | high << 8 | low : high << 8 | low;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("fileReadInt failed: ").append(e).toString());
        }
    }

    /**
     * Reads a string as one unsigned length byte followed by that many bytes, each widened to one
     * char, so only single-byte characters come through.
     */
    private static String readString(InputStream input) {
        try {
            int length = input.read() & 255;
            String result = "";

            for (int index = 0; index < length; ++index) {
                char ch = (char) input.read();
                result = new StringBuffer().append(result).append(ch).toString();
            }

            return result;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("fileReadStr failed: ").append(e).toString());
        }
    }

    /**
     * Loads a sprite file into the shared fields: six little-endian shorts (base size, anchor,
     * frame size) and then frameWidth * frameHeight palette indexes. It tries the name as given,
     * then under /assets/, then /assets/240/; the last path is used unchecked. The next
     * buildSprite call consumes these fields.
     */
    private void loadSpriteSheet(String name) {
        try {
            String path = name;
            if (!this.resourceExists(path)) {
                path = new StringBuffer().append("/assets/").append(name).toString();
                if (!this.resourceExists(path)) {
                    path = new StringBuffer().append("/assets/240/").append(name).toString();
                }
            }

            InputStream input = this.getClass().getResourceAsStream(path);
            this.baseWidth = readShort(input);
            this.baseHeight = readShort(input);
            this.anchorX = readShort(input);
            this.anchorY = readShort(input);
            this.frameWidth = readShort(input);
            this.frameHeight = readShort(input);
            this.pixelData = null;
            this.pixelData = new byte[this.frameWidth * this.frameHeight];
            // readFully is needed because a plain read may return fewer bytes than requested.
            new DataInputStream(input).readFully(this.pixelData, 0, this.frameWidth * this.frameHeight);
            input.close();
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("fileReadImage failed: ").append(e).toString());
        }
    }

    /**
     * Reads the transparent index as a short, then exactly 768 palette bytes.
     */
    private void loadPalette(String path) {
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            this.transparentIndex = readShort(input);
            new DataInputStream(input).readFully(this.paletteBytes, 0, 768);
            input.close();
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("fileReadPalette failed: ").append(e).toString());
        }
    }

    /**
     * Both ends are included, since the modulus is max - min + 1: randomRange(1, 3) yields 1, 2 or
     * 3.
     */
    private int randomRange(int min, int max) {
        return min + Math.abs(this.random.nextInt()) % (max - min + 1);
    }

    /**
     * The angle must be non-negative, because Java's % keeps the sign; callers add 360 before
     * subtracting. The result is in 16.16.
     */
    private int sinOf(int angle) {
        return this.sinCosTable[angle % 360];
    }

    /**
     * Cosine read as the sine 90 degrees further on: cosOf(300) reads entry 30.
     */
    private int cosOf(int angle) {
        return this.sinCosTable[(angle + 90) % 360];
    }

    /**
     * Big-endian 32-bit write, the byte order of PNG lengths, sizes and checksums.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Little-endian 16-bit write, the byte order of the LEN and NLEN fields in a stored deflate
     * block header.
     */
    private static void writeShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
    }

    /**
     * Builds the reflected CRC-32 table that PNG uses: each byte value is shifted right eight
     * times, and the polynomial is XOR-ed in whenever the dropped bit is 1.
     */
    private void initCrcTable() {
        this.crcTable = new int[256];

        for (int index = 0; index < 256; ++index) {
            int value = index;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) == 1) {
                    value = -306674912 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }

            this.crcTable[index] = value;
        }
    }

    /**
     * Continues a CRC over length bytes without complementing, so runs can be chained across
     * calls; callers seed it with -1 and store the complement, as buildSprite does.
     */
    private int updateCrc(int currentCrc, byte[] data, int offset, int length) {
        if (this.crcTable == null) {
            this.initCrcTable();
        }

        for (int i = 0; i < length; ++i) {
            currentCrc = this.crcTable[(currentCrc ^ data[offset + i]) & 255] ^ currentCrc >>> 8;
        }

        return currentCrc;
    }

    // Appends one byte to the stored (uncompressed) deflate stream, starting a new block when needed.
    private void writeDataByte(byte data) {
        // When the current block is used up, a new one starts with a header byte (1 marks the
        // final block), then LEN and its ones' complement NLEN.
        if (this.blockBytesLeft == 0) {
            ++this.blockRow;
            if (this.blockRow == this.blockCount) {
                // The final block takes the rows left over: at width 100 (101 bytes per row with
                // the filter byte) and 500 rows, rowsPerBlock is 324, so the second block holds
                // 176 rows, 17776 bytes.
                this.blockBytesLeft = (this.pixelHeight - (this.blockCount - 1) * this.rowsPerBlock) * (this.pixelWidth + 1);
                this.pngBuffer[this.pngWritePos] = 1;
                ++this.pngWritePos;
            } else {
                this.blockBytesLeft = this.rowsPerBlock * (this.pixelWidth + 1);
                this.pngBuffer[this.pngWritePos] = 0;
                ++this.pngWritePos;
            }

            writeShort(this.pngBuffer, this.pngWritePos, this.blockBytesLeft);
            this.pngWritePos += 2;
            writeShort(this.pngBuffer, this.pngWritePos, ~this.blockBytesLeft);
            this.pngWritePos += 2;
            // The 5 header bytes are part of the IDAT chunk and so enter its CRC, but not the
            // Adler-32, which covers only the image bytes.
            this.crc32 = this.updateCrc(this.crc32, this.pngBuffer, this.pngWritePos - 5, 5);
        }

        this.pngBuffer[this.pngWritePos] = data;
        this.crc32 = this.updateCrc(this.crc32, this.pngBuffer, this.pngWritePos, 1);
        // Adler-32 update: the low half sums the bytes and the high half sums the low half, both
        // modulo 65521.
        int sumLow = this.adler32 & 0xffff;
        int sumHigh = this.adler32 >>> 16 & 0xffff;
        sumLow += this.pngBuffer[this.pngWritePos] & 0xff;
        this.adler32 = (sumHigh + sumLow) % 65521 << 16 | sumLow % 65521;
        ++this.pngWritePos;
        --this.blockBytesLeft;
    }

    /**
     * Renders one frame by nearest-neighbour sampling through a 16.16 affine map: (angleX, angleY)
     * is the source step for one output column, (perpX, perpY) for one output row. Sampling starts
     * at the top-left corner relative to the source centre, and the steps are scaled by frameWidth
     * / pixelWidth and frameHeight / pixelHeight, so the frame is resized as well. buildSprite
     * must already have prepared pngBuffer for pixelWidth x pixelHeight.
     */
    private Image renderRotatedFrame(int angleX, int angleY, int perpX, int perpY, int mirrorFlags) {
        try {
            int halfWidth = this.frameWidth / 2;
            int halfHeight = this.frameHeight / 2;
            int sourceX = -halfWidth * angleX + -halfHeight * perpX;
            int sourceY = -halfWidth * angleY + -halfHeight * perpY;
            // At angle 0 with frameWidth 40 and pixelWidth 20, stepXAcross is 131072 (2.0), so
            // column 5 samples source x = 20 + (-20 * 65536 + 5 * 131072) / 65536 = 10.
            int stepXAcross = (int) ((long) angleX * this.frameWidth / this.pixelWidth);
            int stepYAcross = (int) ((long) angleY * this.frameWidth / this.pixelWidth);
            int stepXDown = (int) ((long) perpX * this.frameHeight / this.pixelHeight);
            int stepYDown = (int) ((long) perpY * this.frameHeight / this.pixelHeight);

            for (int row = 0; row < this.pixelHeight; ++row) {
                // filter type byte of the scanline
                this.writeDataByte((byte) 0);
                int rowStartX = sourceX;
                int rowStartY = sourceY;

                for (int column = 0; column < this.pixelWidth; ++column) {
                    int pixelX = halfWidth + sourceX / 65536;
                    int pixelY = halfHeight + sourceY / 65536;
                    // Output pixels whose source lies outside the frame, as at the corners of a
                    // rotated frame, get the transparent index.
                    if (pixelX >= 0 && pixelX < this.frameWidth && pixelY >= 0 && pixelY < this.frameHeight) {
                        int rowOffset;
                        // Bit 1 of mirrorFlags reverses rows and bit 2 reverses columns, applied
                        // to the looked-up source position after rotation.
                        if ((mirrorFlags & 1) == 0) {
                            rowOffset = pixelY * this.frameWidth;
                        } else {
                            rowOffset = (this.frameHeight - pixelY - 1) * this.frameWidth;
                        }

                        int pixelIndex;
                        if ((mirrorFlags & 2) == 0) {
                            pixelIndex = rowOffset + pixelX;
                        } else {
                            pixelIndex = rowOffset + (this.frameWidth - pixelX - 1);
                        }

                        this.writeDataByte(this.pixelData[pixelIndex]);
                    } else {
                        this.writeDataByte((byte) this.paletteTransparent);
                    }

                    sourceX += stepXAcross;
                    sourceY += stepYAcross;
                }

                // Each row restarts from the saved row origin, so rounding along one row does not
                // carry into the next.
                sourceX = rowStartX + stepXDown;
                sourceY = rowStartY + stepYDown;
            }

            // The trailer gets the Adler-32 and then the complemented chunk CRC, which must
            // include the Adler bytes just written.
            writeInt(this.pngBuffer, this.pngTrailerStart, this.adler32);
            this.crc32 = this.updateCrc(this.crc32, this.pngBuffer, this.pngTrailerStart, 4);
            writeInt(this.pngBuffer, this.pngTrailerStart + 4, ~this.crc32);
            // Resetting the checksums, block counters and write position lets the next variant
            // reuse the same buffer; the CRC is re-seeded over the IDAT type and the two bytes
            // after it, as buildSprite seeds it.
            this.adler32 = 1;
            this.crc32 = this.updateCrc(-1, this.pngBuffer, this.pngIdatStart + 4, this.pngIdatLen - 4);
            this.blockRow = 0;
            this.blockBytesLeft = 0;
            this.pngWritePos = this.pngIdatEnd;
            // createImage decodes the whole buffer, so every section written so far must be
            // complete and consistent here.
            return Image.createImage(this.pngBuffer, 0, this.pngBuffer.length);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("pngRender failed: ").append(e).toString());
        }
    }

    /**
     * Turns an angle into the steps renderRotatedFrame expects; angle 0 gives (65536, 0) across
     * and (0, 65536) down, a plain copy.
     */
    private Image renderAngleFrame(int angle, int mirrorFlags) {
        int cos = this.cosOf(angle);
        int sin = this.sinOf(angle);
        return this.renderRotatedFrame(cos, -sin, sin, cos, mirrorFlags);
    }

    /**
     * Frees the conversion buffers once loading is done; a later buildSprite call throws because
     * paletteBytes is null.
     */
    private void releaseBuffers() {
        this.crcTable = null;
        this.pixelData = null;
        this.paletteBytes = null;
        this.pngBuffer = null;
    }

    /**
     * Registers a sprite with no flipped or mirrored variants.
     */
    private int addSprite(int scalePercent, boolean fitToScreen, boolean rotated) {
        return this.buildSprite(scalePercent, fitToScreen, rotated, false, false, -1);
    }

    /**
     * Regardless of its arguments, builds an unscaled, fit-to-screen, unrotated sprite with a
     * mirrored variant, which drawSpriteFlipped relies on.
     */
    private int addSpriteDefault(int scalePercent, boolean fitToScreen, boolean rotated, boolean flipVertical, boolean mirrored) {
        return this.buildSprite(100, true, false, false, true, -1);
    }

    /**
     * Turns the sprite last loaded by loadSpriteSheet into Images and returns its new sprite id.
     * The registry arrays grow by one entry, and spriteImages by rotationCount * variantCount
     * images laid out variant after variant, each with its rotations in order. The size is scaled
     * first by screenWidth / baseWidth when fitToScreen is set, then by scalePercent, never below
     * 1 pixel, and one PNG buffer of that size is rendered for every frame.
     */
    private int buildSprite(int scalePercent, boolean fitToScreen, boolean rotated, boolean flipVertical, boolean mirrored, int variant) {
        int rotationCount = rotated ? this.rotationSteps : 1;
        int flags = (flipVertical ? 1 : 0) + (mirrored ? 2 : 0);
        // A mirrored-only sprite has 2 variants, so a rotated one with 16 steps takes 32 images.
        int variantCount = (flipVertical ? 2 : 1) * (mirrored ? 2 : 1);
        int oldImageCount = 0;
        if (this.spriteImages != null) {
            oldImageCount = this.spriteImages.length;
        }

        int oldSpriteCount = 0;
        if (this.frameStart != null) {
            oldSpriteCount = this.frameStart.length;
        }

        // Arrays are copied into larger ones; earlier sprite ids stay valid because their entries
        // keep their indexes.
        Image[] images = new Image[oldImageCount + rotationCount * variantCount];
        int[] starts = new int[oldSpriteCount + 1];
        int[] strides = new int[oldSpriteCount + 1];
        int[][] offsets = new int[oldSpriteCount + 1][2];
        int[] flagList = new int[oldSpriteCount + 1];
        if (this.spriteImages != null) {
            for (int index = 0; index < oldImageCount; ++index) {
                images[index] = this.spriteImages[index];
            }

            for (int index = 0; index < oldSpriteCount; ++index) {
                starts[index] = this.frameStart[index];
            }

            for (int index = 0; index < oldSpriteCount; ++index) {
                strides[index] = this.frameStride[index];
            }

            for (int index = 0; index < oldSpriteCount; ++index) {
                offsets[index] = this.frameOffsets[index];
            }

            for (int index = 0; index < oldSpriteCount; ++index) {
                flagList[index] = this.frameFlags[index];
            }
        }

        this.spriteImages = images;
        this.frameStart = starts;
        this.frameStride = strides;
        this.frameOffsets = offsets;
        this.frameFlags = flagList;
        // The new sprite's images begin where the old image array ended.
        this.frameStart[oldSpriteCount] = oldImageCount;
        this.frameStride[oldSpriteCount] = rotationCount;
        this.frameOffsets[oldSpriteCount][0] = this.anchorX;
        this.frameOffsets[oldSpriteCount][1] = this.anchorY;
        int spriteId = oldSpriteCount;
        int width = this.frameWidth;
        int height = this.frameHeight;
        this.frameFlags[spriteId] = flags;
        if (fitToScreen) {
            // A 60-pixel frame made for a 240-pixel base and fitted to 320 pixels becomes 80
            // pixels wide, and its anchor scales the same way.
            width = width * this.screenWidth / this.baseWidth;
            height = height * this.screenHeight / this.baseHeight;
            this.frameOffsets[spriteId][0] = this.frameOffsets[spriteId][0] * this.screenWidth / this.baseWidth;
            this.frameOffsets[spriteId][1] = this.frameOffsets[spriteId][1] * this.screenHeight / this.baseHeight;
        }

        int scaledWidth = width * scalePercent / 100;
        int scaledHeight = height * scalePercent / 100;
        this.frameOffsets[spriteId][0] = this.frameOffsets[spriteId][0] * scalePercent / 100;
        this.frameOffsets[spriteId][1] = this.frameOffsets[spriteId][1] * scalePercent / 100;
        if (scaledWidth < 1) {
            scaledWidth = 1;
        }

        if (scaledHeight < 1) {
            scaledHeight = 1;
        }

        // Build an indexed-colour PNG skeleton (IHDR, PLTE, tRNS, stored IDAT, IEND) for frames of this size.
        try {
            this.pixelWidth = scaledWidth;
            this.pixelHeight = scaledHeight;
            // Blocks hold whole rows and stay within 32768 bytes, below the 65535-byte limit of a
            // stored block; the block count rounds up.
            this.rowsPerBlock = 32768 / (this.pixelWidth + 1);
            this.blockCount = this.pixelHeight / this.rowsPerBlock;
            if (this.pixelHeight % this.rowsPerBlock != 0) {
                ++this.blockCount;
            }

            this.blockRow = 0;
            this.blockBytesLeft = 0;
            this.pngHeaderLen = this.pngHeader.length;
            // 1048 bytes hold two chunks: the palette chunk (4 length + 4 type + 768 data + 4 CRC
            // = 780) and the transparency chunk (4 + 4 + 256 + 4 = 268).
            this.pngPlteLen = 1048;
            this.pngPlteStart = this.pngHeaderLen;
            this.pngIdatLen = this.pngIdatHeader.length;
            this.pngIdatStart = this.pngPlteStart + this.pngPlteLen;
            // Image data is height rows of width + 1 bytes (the leading filter byte), plus a
            // 5-byte header per stored block.
            this.pngImageDataLen = this.pixelHeight * (this.pixelWidth + 1) + this.blockCount * 5;
            this.pngIdatEnd = this.pngIdatStart + this.pngIdatLen;
            this.pngTrailerLen = this.pngIdatTrailer.length;
            this.pngTrailerStart = this.pngIdatEnd + this.pngImageDataLen;
            this.pngIendLen = this.pngIendChunk.length;
            this.pngIendStart = this.pngTrailerStart + this.pngTrailerLen;
            this.pngTotalLen = this.pngIendStart + this.pngIendLen;
            // Pixel bytes begin right after pngIdatHeader; the trailer and end chunk are placed
            // past the data length computed above.
            this.pngWritePos = this.pngIdatEnd;
            if (this.pngBuffer != null) {
                this.pngBuffer = null;
            }

            this.pngBuffer = new byte[this.pngTotalLen];
            System.arraycopy(this.pngHeader, 0, this.pngBuffer, 0, this.pngHeaderLen);
            System.arraycopy(this.pngIdatHeader, 0, this.pngBuffer, this.pngIdatStart, this.pngIdatLen);
            System.arraycopy(this.pngIdatTrailer, 0, this.pngBuffer, this.pngTrailerStart, this.pngTrailerLen);
            System.arraycopy(this.pngIendChunk, 0, this.pngBuffer, this.pngIendStart, this.pngIendLen);
            // Width and height go into the IHDR fields at offsets 16 and 20; the CRC over bytes 12
            // to 28 (type plus 13 data bytes) follows at 29.
            writeInt(this.pngBuffer, 16, scaledWidth);
            writeInt(this.pngBuffer, 20, scaledHeight);
            writeInt(this.pngBuffer, 29, ~this.updateCrc(-1, this.pngBuffer, 12, 17));
            // Writes the palette chunk's length and type, then after its data and CRC slot the
            // transparency chunk's length 256 and type, at the offsets the CRC writes below cover.
            writeInt(this.pngBuffer, this.pngPlteStart, 768);
            writeInt(this.pngBuffer, this.pngPlteStart + 4, 1347179589);
            writeInt(this.pngBuffer, this.pngPlteStart + 8 + 768 + 4, 256);
            writeInt(this.pngBuffer, this.pngPlteStart + 8 + 768 + 4 + 4, 1951551059);
            this.paletteTransparent = this.transparentIndex;
            System.arraycopy(this.paletteBytes, 0, this.pngBuffer, this.pngPlteStart + 8, 768);

            // Alpha table: 0 for the transparent index, 255 for every other entry.
            for (int index = 0; index < 256; ++index) {
                this.pngBuffer[this.pngPlteStart + 8 + 768 + 4 + 8 + index] = index == this.paletteTransparent ? (byte) 0 : (byte) -1;
            }

            // Each chunk CRC covers its type and data: 772 bytes for the palette chunk, 260 for
            // the transparency chunk.
            writeInt(this.pngBuffer, this.pngPlteStart + 8 + 768, ~this.updateCrc(-1, this.pngBuffer, this.pngPlteStart + 4, 772));
            writeInt(this.pngBuffer, this.pngPlteStart + this.pngPlteLen - 4, ~this.updateCrc(-1, this.pngBuffer, this.pngPlteStart + 8 + 768 + 4 + 4, 260));
            // The IDAT length counts the two bytes after the type in pngIdatHeader, the image data
            // and the 4-byte Adler-32.
            writeInt(this.pngBuffer, this.pngIdatStart, this.pngImageDataLen + 6);
            // Adler-32 starts at 1, and the chunk CRC is seeded over the IDAT type and those two
            // bytes, so writeDataByte can continue both.
            this.adler32 = 1;
            this.crc32 = this.updateCrc(-1, this.pngBuffer, this.pngIdatStart + 4, this.pngIdatLen - 4);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("pngConstruct failed: ").append(e).toString());
        }

        // Without vertical flip the flags run 0 then 2, so variant 1 is the mirrored copy that
        // drawSpriteFlipped picks; with it they run 0, 1, 2, 3.
        int mirrorFlags = 0;
        int imageIndex = this.frameStart[spriteId];

        for (int variantIndex = 0; variantIndex < variantCount; ++variantIndex) {
            if (rotated) {
                for (int step = 0; step < rotationCount; ++step) {
                    // Rotation step i is rendered at 360 * i / rotationCount degrees; with 16
                    // steps that gives 0, 22, 45, 67 and so on.
                    this.spriteImages[imageIndex + step] = this.renderAngleFrame(360 * step / rotationCount, mirrorFlags);
                }
            } else {
                this.spriteImages[imageIndex] = this.renderAngleFrame(0, mirrorFlags);
            }

            if (!flipVertical) {
                mirrorFlags += 2;
            } else {
                ++mirrorFlags;
            }

            imageIndex += rotationCount;
        }

        return spriteId;
    }

    /**
     * Draws a sprite's first image with its scaled anchor at (x, y).
     */
    private void drawSprite(int id, int x, int y) {
        this.graphics.drawImage(this.spriteImages[this.frameStart[id]], x - this.frameOffsets[id][0], y - this.frameOffsets[id][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the image at frameStart + frameStride when mirrored and anchors it by its right edge,
     * so the anchor mirrors too: a 40-pixel image with anchorX 10 has its left edge at x - 10
     * unmirrored and at x - 30 mirrored.
     */
    private void drawSpriteFlipped(int id, int x, int y, boolean flipVertical, boolean mirrored) {
        int imageIndex = this.frameStart[id] + ((mirrored ? 2 : 1) - 1) * this.frameStride[id];
        int drawX = x + (mirrored ? this.frameOffsets[id][0] : -this.frameOffsets[id][0]);
        int drawY = y - this.frameOffsets[id][1];
        this.graphics.drawImage(this.spriteImages[imageIndex], drawX, drawY, (mirrored ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP);
    }

    /**
     * Picks the nearest stored rotation by adding half a step before dividing: with 16 frames half
     * a step is 11 degrees, so 350 wraps to 1 and uses frame 0, and 100 becomes 111 and frame 4.
     * Unrotated sprites have stride 1 and always use frame 0. The angle must be non-negative.
     */
    private void drawSpriteRotated(int id, int x, int y, int angle) {
        int wrapped = (angle + 360 / this.frameStride[id] / 2) % 360;
        int frame = wrapped * this.frameStride[id] / 360;
        this.graphics.drawImage(this.spriteImages[this.frameStart[id] + frame], x - this.frameOffsets[id][0], y - this.frameOffsets[id][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Width in pixels of the sprite's first image, after scaling.
     */
    private int getSpriteWidth(int id) {
        return this.spriteImages[this.frameStart[id]].getWidth();
    }

    /**
     * Sets the rotation count for sprites built afterwards and for the snapping in stepOcto, so it
     * belongs before loading. It also enables the three-item main menu; when octo.fullscreen
     * contains false, fullscreen is turned off and soft key labels are set instead of drawing the
     * menu icon.
     */
    public final void setMenuMode(int steps) {
        this.rotationSteps = steps;
        this.pendingSelect = 0;
        this.hasMenu = true;
        this.hasSelectMenu = true;
        this.fullscreen = true;
        if (MidletBase.getProperty("octo.fullscreen").indexOf("false") != -1) {
            this.fullscreen = false;
            MidletBase.setLeftSoftkeyLabel("$select", false);
            MidletBase.setRightSoftkeyLabel("$menu");
        }
    }

    /**
     * Builds the sine table, derives the field layout from the canvas size and builds the
     * background; this must happen before the first paint. /assets/math.tbl holds 89 little-endian
     * values for 1 to 89 degrees, and symmetry fills the other quadrants, so the value for 30 also
     * sets 150, and negated 210 and 330.
     */
    public final void setScreenSize(int w, int h) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/assets/math.tbl");
            this.sinCosTable = new int[360];
            this.sinCosTable[0] = 0;
            this.sinCosTable[90] = 65536;
            this.sinCosTable[180] = 0;
            this.sinCosTable[270] = -65536;

            for (int angle = 1; angle < 90; ++angle) {
                int low = in.read();
                int value = in.read() << 8 | low;
                this.sinCosTable[angle] = value;
                this.sinCosTable[180 - angle] = value;
                this.sinCosTable[180 + angle] = -value;
                this.sinCosTable[360 - angle] = -value;
            }

            in.close();
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("mathSinCos_CreateTable failed: ").append(e).toString());
        }

        this.canvasWidth = w;
        this.canvasHeight = h;
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        // The square field sits in the middle of the longer side. For 240 x 320, adjustedHeight is
        // 40 and tileScale is 65536000 / 240 = 273066, so logic y 500 maps to 40 + (500 << 16) /
        // 273066 = 160 pixels.
        if (this.canvasWidth > this.canvasHeight) {
            this.adjustedWidth = (this.canvasWidth - this.canvasHeight) / 2;
            this.adjustedHeight = 0;
            this.tileScale = 65536000 / this.canvasHeight;
            this.tileSize = this.canvasHeight;
        } else {
            this.adjustedWidth = 0;
            this.adjustedHeight = (this.canvasHeight - this.canvasWidth) / 2;
            this.tileScale = 65536000 / this.canvasWidth;
            this.tileSize = this.canvasWidth;
        }

        this.hasSavedProgress = true;
        // The palette must be loaded before any sprite is built, since buildSprite copies it into
        // every PNG.
        this.loadPalette("/assets/pal1.pal");
        this.loadSpriteSheet("bg.img");
        // The background is fitted to the full canvas; afterwards screenWidth and screenHeight
        // become the square field, so every later fit-to-screen sprite scales to the field.
        this.backgroundImageId = this.addSprite(100, true, false);
        this.screenWidth = this.tileSize;
        this.screenHeight = this.tileSize;
        this.hasSavedProgress = false;
        // Fixed settings: in the first byte, bit 1 is music, bit 2 sound and bit 4 locks level
        // selection, so 3 turns both on and leaves selection unlocked; the next two bytes are the
        // selected and highest selectable level.
        byte[] settings = new byte[3];
        settings[0] = 3;
        settings[1] = 1;
        settings[2] = 1;
        this.musicToggle = (settings[0] & 1) > 0;
        this.soundToggle = (settings[0] & 2) > 0;
        this.levelSelectLocked = (settings[0] & 4) > 0;
        this.musicOn = this.soundToggle;
        this.selectedLevel = settings[1];
        this.maxSelectableLevel = settings[2];
        // Publishes this object for the static paintBackdrop and paintBubbles.
        instance = this;
        String bubbles;
        // Menu bubbles need bubble sprites before the main loading runs; loading steps 8 to 13
        // later replace these ids with new sprites of the same sizes.
        if ((bubbles = MidletBase.getProperty("octo.menu-bubbles")) != null && bubbles.indexOf("on") != -1) {
            bubblesEnabled = true;
            this.loadSpriteSheet("bubble.img");
            this.bubbleImages[0] = this.addSprite(17, true, false);
            this.bubbleImages[1] = this.addSprite(33, true, false);
            this.bubbleImages[2] = this.addSprite(50, true, false);
            this.bubbleImages[3] = this.addSprite(67, true, false);
            this.bubbleImages[4] = this.addSprite(83, true, false);
            this.bubbleImages[5] = this.addSprite(100, true, false);
        }
    }

    /**
     * Called for each repaint, keeping g in the graphics field for every draw helper. State 3 does
     * one loading step per call, so the progress bar is redrawn between steps; state 4 advances
     * and draws the game. At the end frameDelta is measured since the previous paint, and every
     * timed update in the next frame uses it.
     */
    protected final void paintFrame(Graphics g) {
        try {
            this.graphics = g;
            switch (this.gameState) {
                case 0:
                    this.font = g.getFont();
                    // The baseline positions the moves banner in drawLevel.
                    this.fontBaseline = this.font.getBaselinePosition();
                    this.drawSprite(this.backgroundImageId, 0, 0);
                    this.gameState = 3;
                    break;
                case 3: {
                    // While MidletBase reports busy, only the background is drawn and the step
                    // counter does not advance.
                    if (MidletBase.isBusy()) {
                        this.drawSprite(this.backgroundImageId, 0, 0);
                        break;
                    }

                    int step = this.loadStep++;
                    this.drawSprite(this.backgroundImageId, 0, 0);
                    Image title;
                    if ((title = MidletBase.loadImage("/title.png", true)) != null) {
                        this.graphics.drawImage(title, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    // On a 240-pixel canvas, step 14 fills (240 - 22) * 14 / 35 = 87 pixels green
                    // and the rest of the bar red.
                    int filled = (this.canvasWidth - 22) * step / 35;
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.drawRect(10, this.canvasHeight / 2 - 8, this.canvasWidth - 20, 16);
                    this.graphics.setColor(68, 180, 68);
                    this.graphics.fillRect(11, this.canvasHeight / 2 - 7, filled, 15);
                    this.graphics.setColor(180, 68, 68);
                    this.graphics.fillRect(11 + filled, this.canvasHeight / 2 - 7, this.canvasWidth - 21 - filled, 15);
                    int finished;
                    switch (step) {
                        // Each step loads and registers one sprite file; the bubble file is loaded
                        // once at step 8 and registered at six sizes over steps 8 to 13, since
                        // pixelData persists until the next load.
                        case 1:
                            this.loadSpriteSheet("cursor.img");
                            this.cursorImage = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 2:
                            this.loadSpriteSheet("button_1.img");
                            this.buttonImages[0] = this.addSprite(100, false, false);
                            finished = 0;
                            break;
                        case 3:
                            this.loadSpriteSheet("button_2.img");
                            this.buttonImages[1] = this.addSprite(100, false, false);
                            finished = 0;
                            break;
                        case 4:
                            this.loadSpriteSheet("button_3.img");
                            this.buttonImages[2] = this.addSprite(100, false, false);
                            finished = 0;
                            break;
                        case 5:
                            this.loadSpriteSheet("octo_1.img");
                            this.octoImages[0] = this.addSprite(100, true, true);
                            finished = 0;
                            break;
                        case 6:
                            this.loadSpriteSheet("octo_2.img");
                            this.octoImages[1] = this.addSprite(100, true, true);
                            finished = 0;
                            break;
                        case 7:
                            this.loadSpriteSheet("octo_3.img");
                            this.octoImages[2] = this.addSprite(100, true, true);
                            finished = 0;
                            break;
                        case 8:
                            this.loadSpriteSheet("bubble.img");
                            this.bubbleImages[0] = this.addSprite(17, true, false);
                            finished = 0;
                            break;
                        case 9:
                            this.bubbleImages[1] = this.addSprite(33, true, false);
                            finished = 0;
                            break;
                        case 10:
                            this.bubbleImages[2] = this.addSprite(50, true, false);
                            finished = 0;
                            break;
                        case 11:
                            this.bubbleImages[3] = this.addSprite(67, true, false);
                            finished = 0;
                            break;
                        case 12:
                            this.bubbleImages[4] = this.addSprite(83, true, false);
                            finished = 0;
                            break;
                        case 13:
                            this.bubbleImages[5] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 14:
                            this.loadSpriteSheet("fish_0.img");
                            this.fishImages[0] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 15:
                            this.loadSpriteSheet("fish_1.img");
                            this.fishImages[1] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 16:
                            this.loadSpriteSheet("fish_2.img");
                            this.fishImages[2] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 17:
                            this.loadSpriteSheet("fish_3.img");
                            this.fishImages[3] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 18:
                            this.loadSpriteSheet("fish_4.img");
                            this.fishImages[4] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 19:
                            this.loadSpriteSheet("chest_1.img");
                            this.chestImages[0] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 20:
                            this.loadSpriteSheet("chest_2.img");
                            this.chestImages[1] = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 21:
                            this.loadSpriteSheet("wall.img");
                            this.wallImage = this.addSprite(100, true, false);
                            this.wallWidth = this.getSpriteWidth(this.wallImage);
                            finished = 0;
                            break;
                        case 22:
                            this.loadSpriteSheet("door.img");
                            this.doorImage = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 23:
                            this.loadSpriteSheet("key.img");
                            this.keyImage = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 24:
                            this.loadSpriteSheet("bounce.img");
                            this.bounceImage = this.addSpriteDefault(100, true, false, false, true);
                            finished = 0;
                            break;
                        case 25:
                            this.loadSpriteSheet("cannon.img");
                            this.cannonImage = this.addSprite(100, true, true);
                            finished = 0;
                            break;
                        case 26:
                            this.loadSpriteSheet("gun.img");
                            this.gunImage = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 27:
                            this.loadSpriteSheet("crosshair.img");
                            this.crosshairImage = this.addSprite(100, true, false);
                            finished = 0;
                            break;
                        case 28:
                            this.loadSpriteSheet("bullet.img");
                            this.bulletImage = this.addSprite(100, true, true);
                            finished = 0;
                            break;
                        case 29:
                            this.loadSpriteSheet("panzer.img");
                            this.panzerImage = this.addSpriteDefault(100, true, false, false, true);
                            finished = 0;
                            break;
                        // Step 30 frees the buffers and falls through into starting the level: the
                        // selected level loads, activateMenuItem turns menuScreen -1 into the main
                        // menu, and input is enabled.
                        case 30:
                            this.releaseBuffers();
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                            this.currentLevel = this.selectedLevel;
                            this.loadLevel(false);
                            this.menuScreen = -1;
                            this.activateMenuItem();
                            this.inputEnabled = true;
                            finished = 1;
                            break;
                        default:
                            finished = 0;
                            break;
                    }

                    // Once a step reports finished, the buffers are freed again and play begins in
                    // state 4.
                    this.loading = finished == 0;
                    if (!this.loading) {
                        this.releaseBuffers();
                        this.gameState = 4;
                    }
                    break;
                }
                case 4:
                    try {
                        this.drawSprite(this.backgroundImageId, 0, 0);
                        // A non-zero menuScreen here, such as the 1 left when loading finished,
                        // starts play at the stored unlocked level; startGame sets menuScreen to
                        // 0, so this happens once.
                        if (this.menuScreen != 0) {
                            this.startGame();
                            break;
                        }

                        String restart;
                        // An octo.restart property containing on restarts at the unlocked level
                        // and is then cleared, so it acts once.
                        if ((restart = MidletBase.getProperty("octo.restart")) != null && restart.indexOf("on") != -1) {
                            this.startGame();
                            MidletBase.setProperty("octo.restart", "", true);
                        }

                        // The intro shows the start label on the left soft key; during fullscreen
                        // play the right label is cleared because the menu icon is drawn instead.
                        if (this.mode == -1) {
                            if (MidletBase.getLeftSoftkeyLabel() == null || MidletBase.getLeftSoftkeyLabel().compareTo(MidletBase.getProperty("octo.str.start")) != 0) {
                                MidletBase.setLeftSoftkeyLabel(MidletBase.getProperty("octo.str.start"), false);
                                MidletBase.setRightSoftkeyLabel("$menu");
                            }
                        } else if (this.mode != -1 && this.fullscreen && (MidletBase.getRightSoftkeyLabel() != null && MidletBase.getRightSoftkeyLabel().length() > 0)) {
                            MidletBase.setRightSoftkeyLabel("");
                        }

                        // A held direction speeds the cursor up by 4 per frame while it is below
                        // 30, so it peaks at 32; releasing every direction resets it.
                        if ((this.pressedUp || this.pressedDown || this.pressedLeft || this.pressedRight) && this.cursorSpeed < 30) {
                            this.cursorSpeed += 4;
                        }

                        if (!this.pressedUp && !this.pressedDown && !this.pressedLeft && !this.pressedRight) {
                            this.cursorSpeed = 0;
                        }

                        // Keys move the target only while aiming a move (mode 0) or a shot (mode
                        // 10).
                        if (this.mode == 0 || this.mode == 10) {
                            if (this.pressedUp) {
                                this.targetY -= this.cursorSpeed;
                            }

                            if (this.pressedDown) {
                                this.targetY += this.cursorSpeed;
                            }

                            if (this.pressedLeft) {
                                this.targetX -= this.cursorSpeed;
                            }

                            if (this.pressedRight) {
                                this.targetX += this.cursorSpeed;
                            }
                        }

                        // Bounds include the letterbox margin in logic units: a 40-pixel margin at
                        // tileScale 273066 is 166 units, so y runs from -166 to 1166.
                        int minX = 0 - this.adjustedWidth * this.tileScale / 65536;
                        int maxX = 1000 + this.adjustedWidth * this.tileScale / 65536;
                        int minY = 0 - this.adjustedHeight * this.tileScale / 65536;
                        int maxY = 1000 + this.adjustedHeight * this.tileScale / 65536;
                        if (this.targetX < minX) {
                            this.targetX = minX;
                        }

                        if (this.targetX > maxX) {
                            this.targetX = maxX;
                        }

                        if (this.targetY < minY) {
                            this.targetY = minY;
                        }

                        if (this.targetY > maxY) {
                            this.targetY = maxY;
                        }

                        // Cursor position in pixels, used only to place a spark about once every
                        // 500 frames.
                        int cursorX = this.adjustedWidth + (this.targetX << 16) / this.tileScale;
                        int cursorY = this.adjustedHeight + (this.targetY << 16) / this.tileScale;
                        if (this.random.nextInt() % 500 == 0) {
                            this.spawnSpark(cursorX, cursorY);
                        }

                        // Logic runs before drawing, so each frame shows the state after this
                        // step.
                        this.stepOcto();
                        this.drawLevel();
                        if (this.mode == 0) {
                            int x = this.adjustedWidth + (this.targetX << 16) / this.tileScale;
                            int y = this.adjustedHeight + (this.targetY << 16) / this.tileScale;
                            this.drawSprite(this.cursorImage, x, y);
                        } else if (this.mode == 10) {
                            int x = this.adjustedWidth + (this.targetX << 16) / this.tileScale;
                            int y = this.adjustedHeight + (this.targetY << 16) / this.tileScale;
                            this.drawSprite(this.crosshairImage, x, y);
                        }

                        // In fullscreen play the menu icon stands in for a right soft key label.
                        if (this.mode != -1 && this.fullscreen) {
                            this.graphics.setColor(255, 255, 255);
                            MidletBase.drawMenuIcon(this.graphics, MidletBase.screenWidth - MidletBase.getIconSize() - 5, MidletBase.screenHeight - MidletBase.getIconSize(), Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    } catch (Exception e) {
                        throw new RuntimeException(new StringBuffer().append("loop failed: ").append(e).toString());
                    }
                default:
                    break;
            }

            // frameCounter rises while paints come faster than 33 ms apart and falls otherwise,
            // never below 0.
            long now = System.currentTimeMillis();
            this.frameDelta = now - this.lastFrameTime;
            this.lastFrameTime = now;
            if (this.gameRunning) {
                if (this.frameDelta < 33L) {
                    this.frameCounter += 1L;
                } else {
                    this.frameCounter -= 1L;
                }

                if (this.frameCounter < 0L) {
                    this.frameCounter = 0L;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("paint failed: ").append(e).toString());
        }
    }

    /**
     * Draws the background through the published instance for callers outside the game loop; does
     * nothing before setScreenSize.
     */
    public static void paintBackdrop(Graphics g) {
        if (instance != null) {
            instance.graphics = g;
            instance.drawSprite(instance.backgroundImageId, 0, 0);
        }
    }

    public OctoGame() {
        this.fromGame = false;
    }

    /**
     * Loads level currentLevel, first incremented when advance is true. A missing level file ends
     * the run: the level resets to 1, play stops and the completed view is shown. A level above
     * selectedLevel raises it, and raises maxSelectableLevel too unless selection is locked.
     */
    private void loadLevel(boolean advance) {
        if (advance) {
            ++this.currentLevel;
        }

        String levelPath = new StringBuffer().append("/assets/").append(Integer.toString(this.currentLevel)).append(".lvl").toString();
        if (!this.resourceExists(levelPath)) {
            this.currentLevel = 1;
            this.gameRunning = false;
            this.hasSavedProgress = false;
            MidletBase.showView(this.completedViewId, false);
            return;
        }

        if (this.currentLevel > this.selectedLevel) {
            if (!this.levelSelectLocked) {
                this.maxSelectableLevel = this.currentLevel;
            }

            this.selectedLevel = this.currentLevel;
        }

        this.parseLevel(levelPath);
    }

    /**
     * Parses a level file of little-endian shorts in a fixed order: title, move limit, start,
     * exit, then counted lists of patrollers, walls, an optional door and key, bouncers, pieces
     * and guns, and last a wanderer count with a shared speed. Nothing marks record boundaries, so
     * field counts per record must match exactly.
     */
    private void parseLevel(String path) {
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            this.levelTitle = readString(input);
            this.moveLimit = readShort(input);
            this.movesUsed = 0;
            this.octoX = readShort(input);
            this.octoY = readShort(input);
            // Mode -2 makes the next stepOcto reset the timer and show the intro, mode -1.
            this.setMode(-2);
            this.octoAngle = 0;
            this.octoPhase = 1;
            this.exitX = readShort(input);
            this.exitY = readShort(input);
            this.exitOpen = 0;
            int count = readShort(input);
            this.patrollers = null;
            this.patrollers = new int[count][11];

            for (int index = 0; index < count; ++index) {
                // Each patroller gets a random fish look 1 to 3, replaced by 4 when its last field
                // is 1; kind 4 needs two touches to remove, as stepOcto shows.
                this.patrollers[index][0] = this.randomRange(1, 3);
                this.patrollers[index][1] = readShort(input);
                this.patrollers[index][2] = readShort(input);
                // Fields 3 and 4 are amplitude and degrees per step of the x sway, 7 and 8 the
                // same for y; phases and offsets start at 0 and drawLevel advances them.
                this.patrollers[index][3] = readShort(input);
                this.patrollers[index][4] = readShort(input);
                this.patrollers[index][5] = 0;
                this.patrollers[index][6] = 0;
                this.patrollers[index][7] = readShort(input);
                this.patrollers[index][8] = readShort(input);
                this.patrollers[index][9] = 0;
                this.patrollers[index][10] = 0;
                if (readShort(input) == 1) {
                    this.patrollers[index][0] = 4;
                }
            }

            count = readShort(input);
            this.walls = null;
            this.walls = new int[count][3];

            for (int index = 0; index < count; ++index) {
                // Type, x and y; type 1 reaches from the field's left edge to x, type 2 from x to
                // the right edge.
                this.walls[index][0] = readShort(input);
                this.walls[index][1] = readShort(input);
                this.walls[index][2] = readShort(input);
            }

            this.door[0] = readShort(input);
            // A flag other than 1 means no door, and the door and key coordinates are not read.
            if (this.door[0] == 1) {
                this.door[1] = readShort(input);
                this.door[2] = readShort(input);
                this.keyPosition[0] = readShort(input);
                this.keyPosition[1] = readShort(input);
            }

            count = readShort(input);
            this.bouncers = null;
            this.bouncers = new int[count][6];

            for (int index = 0; index < count; ++index) {
                // Facing, x and y from the file; sway offset, sway velocity and cooldown start at
                // rest.
                this.bouncers[index][0] = readShort(input);
                this.bouncers[index][1] = readShort(input);
                this.bouncers[index][2] = readShort(input);
                this.bouncers[index][3] = 0;
                this.bouncers[index][4] = 0;
                this.bouncers[index][5] = 0;
            }

            count = readShort(input);
            this.pieces = null;
            this.pieces = new int[count][10];

            for (int index = 0; index < count; ++index) {
                // Type, x, y and uses come first; type 1 gets a random angle, type 2 and above
                // read an angle, and type 3 and above also read the slide minimum, maximum and
                // speed.
                this.pieces[index][0] = readShort(input);
                this.pieces[index][1] = readShort(input);
                this.pieces[index][2] = readShort(input);
                this.pieces[index][4] = readShort(input);
                if (this.pieces[index][0] >= 2) {
                    this.pieces[index][3] = readShort(input);
                } else {
                    this.pieces[index][3] = this.randomRange(0, 359);
                }

                if (this.pieces[index][0] >= 3) {
                    this.pieces[index][5] = readShort(input);
                    this.pieces[index][6] = readShort(input);
                    this.pieces[index][7] = readShort(input);
                } else {
                    this.pieces[index][5] = 0;
                    this.pieces[index][6] = 0;
                    this.pieces[index][7] = 0;
                }

                this.pieces[index][8] = 0;
                // Field 9 records whether the piece started sliding (type 4 or 6), so a launch
                // from a piece that started idle stops it again.
                this.pieces[index][9] = this.pieces[index][0] != 4 && this.pieces[index][0] != 6 ? 0 : 1;
            }

            count = readShort(input);
            this.guns = null;
            this.guns = new int[count][3];

            for (int index = 0; index < count; ++index) {
                // Guns start active and are consumed when the player reaches them.
                this.guns[index][0] = 1;
                this.guns[index][1] = readShort(input);
                this.guns[index][2] = readShort(input);
            }

            count = readShort(input);
            // Wanderers share one speed and start at random positions from 100 to 900 with random
            // headings; 4 steps pass before their first steering choice.
            this.wanderSpeed = readShort(input);
            this.wanderers = null;
            this.wanderers = new int[count][6];

            for (int index = 0; index < count; ++index) {
                this.wanderers[index][0] = 1;
                this.wanderers[index][1] = this.randomRange(100, 900);
                this.wanderers[index][2] = this.randomRange(100, 900);
                this.wanderers[index][3] = this.randomRange(0, 359);
                this.wanderers[index][4] = 0;
                this.wanderers[index][5] = 4;
            }

            input.close();
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("levelLoad failed: ").append(e).toString());
        }
    }

    /**
     * Advances the timed animations and draws the level back to front: bullet, wanderers, walls,
     * door and key, patrollers, chest, guns, bouncers, trail bubbles, player, pieces, aim
     * triangle, sparks and text. It also opens the chest once nothing is alive and enters mode 6
     * when the player touches a piece in cursor mode. Positions are in logic units and drawn at
     * margin + (logic << 16) / tileScale.
     */
    private void drawLevel() {
        try {
            boolean enemiesLeft = false;
            if (this.bulletFlying > 0) {
                int minX = 0 - this.adjustedWidth * this.tileScale / 65536;
                int maxX = 1000 + this.adjustedWidth * this.tileScale / 65536;
                int minY = 0 - this.adjustedHeight * this.tileScale / 65536;
                int maxY = 1000 + this.adjustedHeight * this.tileScale / 65536;

                // The bullet takes one step per 3 ms at 4 units on its longer axis, so a 30 ms
                // frame moves it 10 steps, 40 units.
                for (long step = 0L; step < this.frameDelta / 3L; ++step) {
                    this.bulletFixedX += this.bulletVelocityX;
                    this.bulletFixedY += this.bulletVelocityY;
                    if (this.bulletTrailTimer == 0) {
                        // A trail bubble drops every 3 * tileScale / 65536 steps, which is 12 at
                        // tileScale 273066.
                        this.bulletTrailTimer = 3 * this.tileScale / 65536;
                        this.addTrailPoint(this.bulletFixedX / 65536, this.bulletFixedY / 65536);
                    }

                    --this.bulletTrailTimer;
                    if (this.bulletFixedX / 65536 < minX || this.bulletFixedX / 65536 > maxX || this.bulletFixedY / 65536 < minY || this.bulletFixedY / 65536 > maxY) {
                        this.bulletFlying = 0;
                    }

                    if (this.bulletFlying > 0) {
                        for (int index = 0; index < this.wanderers.length; ++index) {
                            if (this.wanderers[index][0] > 0) {
                                int wandererX = this.wanderers[index][1];
                                int wandererY = this.wanderers[index][2];
                                // The bullet counts as a box 22 units each way and a wanderer as
                                // 24, so centres within 46 units on both axes hit; the wanderer is
                                // marked -1 and the bullet stops.
                                if (this.bulletFixedX / 65536 + 22 > wandererX - 24 && this.bulletFixedX / 65536 - 22 < wandererX + 24
                                        && this.bulletFixedY / 65536 + 22 > wandererY - 24 && this.bulletFixedY / 65536 - 22 < wandererY + 24) {
                                    this.wanderers[index][0] = -1;
                                    this.bulletFlying = 0;
                                    break;
                                }
                            }
                        }
                    }
                }

                int bulletX = this.adjustedWidth + this.bulletFixedX / this.tileScale;
                int bulletY = this.adjustedHeight + this.bulletFixedY / this.tileScale;
                // The bullet is drawn at octoAngle, which stepOcto keeps pointed at the crosshair
                // while aiming.
                this.drawSpriteRotated(this.bulletImage, bulletX, bulletY, this.octoAngle);
            }

            for (int index = 0; index < this.wanderers.length; ++index) {
                if (this.wanderers[index][0] > 0) {
                    // Each wanderer takes one step per 12 ms, moving wanderSpeed units along its
                    // heading (sine for x, cosine for y) and turning by field 4.
                    for (long step = 0L; step < this.frameDelta / 12L; ++step) {
                        this.wanderers[index][1] += this.sinOf(this.wanderers[index][3]) * this.wanderSpeed / 65536;
                        this.wanderers[index][2] += this.cosOf(this.wanderers[index][3]) * this.wanderSpeed / 65536;
                        this.wanderers[index][3] = (this.wanderers[index][3] + this.wanderers[index][4] + 360) % 360;
                        if (this.wanderers[index][5] == 0) {
                            int centerDistance;
                            // Distance from the centre is half the Manhattan distance; inside 250
                            // the wanderer picks a run of 5 to 40 steps and, in about 3 of 11
                            // cases, a new turn rate from -2 to 2.
                            if ((centerDistance = (Math.abs(this.wanderers[index][1] - 500) + Math.abs(this.wanderers[index][2] - 500)) / 2) < 250) {
                                this.wanderers[index][5] = this.randomRange(5, 40);
                                if (this.randomRange(0, 10) < 3) {
                                    this.wanderers[index][4] = this.randomRange(1, 5) - 3;
                                }
                            } else {
                                // steer back towards the centre of the field
                                this.wanderers[index][5] = this.randomRange(5, 10);
                                // Tests whether turning 3 more degrees brings it closer to the
                                // centre, then turns that way or the other way for 5 to 10 steps.
                                int nextX = this.wanderers[index][1] + this.sinOf((this.wanderers[index][3] + 3) % 360) * this.wanderSpeed / 65536;
                                int nextY = this.wanderers[index][2] + this.cosOf((this.wanderers[index][3] + 3) % 360) * this.wanderSpeed / 65536;
                                if ((Math.abs(nextX - 500) + Math.abs(nextY - 500)) / 2 < centerDistance) {
                                    this.wanderers[index][4] = 3;
                                } else {
                                    this.wanderers[index][4] = -3;
                                }
                            }
                        }

                        --this.wanderers[index][5];
                    }

                    int x = this.adjustedWidth + (this.wanderers[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.wanderers[index][2] << 16) / this.tileScale;
                    // Headings above 180 use the normal sprite, others its mirrored copy.
                    if (this.wanderers[index][3] > 180) {
                        this.drawSprite(this.panzerImage, x, y);
                    } else {
                        this.drawSpriteFlipped(this.panzerImage, x, y, false, true);
                    }
                } else if (this.wanderers[index][0] == -1) {
                    // A hit wanderer is drawn once with fishImages[0] and then set to 0, which
                    // removes it.
                    this.wanderers[index][0] = 0;
                    int x = this.adjustedWidth + (this.wanderers[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.wanderers[index][2] << 16) / this.tileScale;
                    this.drawSprite(this.fishImages[0], x, y);
                }
            }

            for (int index = 0; index < this.walls.length; ++index) {
                int x = this.adjustedWidth + (this.walls[index][1] << 16) / this.tileScale;
                int y = this.adjustedHeight + (this.walls[index][2] << 16) / this.tileScale;
                switch (this.walls[index][0]) {
                    case 1:
                        // Type 1 walls are tiled leftward from x to the canvas edge and type 2
                        // rightward, each tile overlapping the previous one by 2 pixels.
                        for (int wallX = x; wallX > 0; wallX -= this.wallWidth - 2) {
                            this.drawSprite(this.wallImage, wallX - this.wallWidth, y);
                        }
                        break;
                    case 2:
                        for (int wallX = x; wallX < this.canvasWidth; wallX += this.wallWidth - 2) {
                            this.drawSprite(this.wallImage, wallX, y);
                        }
                        break;
                    default:
                        break;
                }
            }

            // The key is drawn only while the door exists; reaching the key in stepOcto removes
            // both.
            if (this.door[0] == 1) {
                int doorX = this.adjustedWidth + (this.door[1] << 16) / this.tileScale;
                int doorY = this.adjustedHeight + (this.door[2] << 16) / this.tileScale;
                this.drawSprite(this.doorImage, doorX, doorY);
                int keyX = this.adjustedWidth + (this.keyPosition[0] << 16) / this.tileScale;
                int keyY = this.adjustedHeight + (this.keyPosition[1] << 16) / this.tileScale;
                this.drawSprite(this.keyImage, keyX, keyY);
            }

            for (int index = 0; index < this.patrollers.length; ++index) {
                if (this.patrollers[index][0] > 0) {
                    // The drawn position is the base plus the current sway offsets in fields 6 and
                    // 10.
                    int x = this.adjustedWidth + (this.patrollers[index][1] + this.patrollers[index][6] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.patrollers[index][2] + this.patrollers[index][10] << 16) / this.tileScale;
                    if (this.random.nextInt() % 500 == 0) {
                        this.spawnSpark(x, y);
                    }

                    // Kinds 5 to 7 reuse the fish 1 to 3 images; kinds 1 to 4 index fishImages
                    // directly.
                    if (this.patrollers[index][0] > 4) {
                        this.drawSprite(this.fishImages[this.patrollers[index][0] - 4], x, y);
                    } else {
                        this.drawSprite(this.fishImages[this.patrollers[index][0]], x, y);
                    }

                    // One sway step per 24 ms: the phase advances by the speed in degrees and the
                    // offset becomes sin(phase) * amplitude, so amplitude 40 at phase 90 gives 40.
                    for (long step = 0L; step < this.frameDelta / 24L; ++step) {
                        this.patrollers[index][5] = (this.patrollers[index][5] + this.patrollers[index][4]) % 360;
                        this.patrollers[index][6] = this.sinOf(this.patrollers[index][5]) * this.patrollers[index][3] / 65536;
                        this.patrollers[index][9] = (this.patrollers[index][9] + this.patrollers[index][8]) % 360;
                        this.patrollers[index][10] = this.sinOf(this.patrollers[index][9]) * this.patrollers[index][7] / 65536;
                    }
                }

                if (this.patrollers[index][0] > 0) {
                    enemiesLeft = true;
                }
            }

            for (int index = 0; index < this.wanderers.length; ++index) {
                if (this.wanderers[index][0] > 0) {
                    enemiesLeft = true;
                }
            }

            int chestX = this.adjustedWidth + (this.exitX << 16) / this.tileScale;
            int chestY = this.adjustedHeight + (this.exitY << 16) / this.tileScale;
            // The chest opens once per level, on the first frame with no patroller or wanderer
            // alive, marked by 8 sparks.
            if (!enemiesLeft && this.exitOpen == 0) {
                this.exitOpen = 1;
                this.spawnSpark(chestX - 6, chestY - 1);
                this.spawnSpark(chestX - 6, chestY - 2);
                this.spawnSpark(chestX - 6, chestY + 1);
                this.spawnSpark(chestX - 6, chestY + 2);
                this.spawnSpark(chestX + 6, chestY - 3);
                this.spawnSpark(chestX + 6, chestY - 4);
                this.spawnSpark(chestX + 6, chestY + 3);
                this.spawnSpark(chestX + 6, chestY + 4);
            }

            // exitOpen, 0 or 1, selects the closed or open chest image.
            this.drawSprite(this.chestImages[this.exitOpen], chestX, chestY);

            for (int index = 0; index < this.guns.length; ++index) {
                if (this.guns[index][0] > 0) {
                    int x = this.adjustedWidth + (this.guns[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.guns[index][2] << 16) / this.tileScale;
                    this.drawSprite(this.gunImage, x, y);
                }
            }

            // Bouncer sway takes one step per 16 ms: velocity adds to the offset, is pulled toward
            // zero by 1, and drops to three quarters whenever the offset reaches or crosses zero,
            // so a kick of 14 dies out over a few swings.
            for (int index = 0; index < this.bouncers.length; ++index) {
                for (long step = 0L; step < this.frameDelta / 16L; ++step) {
                    int previous = this.bouncers[index][3];
                    this.bouncers[index][3] += this.bouncers[index][4];
                    if (this.bouncers[index][3] == 0 || this.bouncers[index][3] > 0 && previous < 0 || this.bouncers[index][3] < 0 && previous > 0) {
                        this.bouncers[index][4] = this.bouncers[index][4] * 3 / 4;
                    }

                    if (this.bouncers[index][3] > 0) {
                        --this.bouncers[index][4];
                    } else if (this.bouncers[index][3] < 0) {
                        ++this.bouncers[index][4];
                    }
                }

                int x = this.adjustedWidth + (this.bouncers[index][1] + this.bouncers[index][3] << 16) / this.tileScale;
                int y = this.adjustedHeight + (this.bouncers[index][2] << 16) / this.tileScale;
                if (this.random.nextInt() % 750 == 0) {
                    this.spawnSpark(x, y);
                }

                this.drawSpriteFlipped(this.bounceImage, x, y, false, this.bouncers[index][0] == 2);
            }

            // Trail bubbles age by frameDelta / 16 each frame and shrink with age: below 10 they
            // use size 5, one size less per further 5, size 0 from 30 on, and the slot is freed
            // past 40.
            for (int index = 0; index < this.effects.length; ++index) {
                if (this.effects[index][0] != 0) {
                    int size = 0;
                    if (this.effects[index][0] < 10) {
                        size = 5;
                    } else if (this.effects[index][0] < 15) {
                        size = 4;
                    } else if (this.effects[index][0] < 20) {
                        size = 3;
                    } else if (this.effects[index][0] < 25) {
                        size = 2;
                    } else if (this.effects[index][0] < 30) {
                        size = 1;
                    } else if (this.effects[index][0] < 35) {
                        size = 0;
                    }

                    int x = this.adjustedWidth + (this.effects[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.effects[index][2] << 16) / this.tileScale;
                    this.drawSprite(this.bubbleImages[size], x, y);
                    this.effects[index][0] += this.frameDelta / 16L;
                    if (this.effects[index][0] > 40) {
                        this.effects[index][0] = 0;
                    }
                }
            }

            // Player position in pixels, also used for an occasional spark.
            int octoScreenX = this.adjustedWidth + (this.octoX << 16) / this.tileScale;
            int octoScreenY = this.adjustedHeight + (this.octoY << 16) / this.tileScale;
            if (this.random.nextInt() % 500 == 0) {
                this.spawnSpark(octoScreenX, octoScreenY);
            }

            this.drawSpriteRotated(this.octoImages[this.octoPhase - 1], octoScreenX, octoScreenY, this.octoAngle);

            for (int index = 0; index < this.pieces.length; ++index) {
                // Active pieces (type above 0) are drawn at their angle; falling pieces (-1) also
                // move by fields 5 and 6, gain 1 unit of downward speed per frame and vanish below
                // 1200 plus the margin.
                if (this.pieces[index][0] > 0) {
                    int x = this.adjustedWidth + (this.pieces[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.pieces[index][2] << 16) / this.tileScale;
                    this.drawSpriteRotated(this.cannonImage, x, y, this.pieces[index][3]);
                } else if (this.pieces[index][0] == -1) {
                    int x = this.adjustedWidth + (this.pieces[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.pieces[index][2] << 16) / this.tileScale;
                    this.drawSpriteRotated(this.cannonImage, x, y, this.pieces[index][3]);
                    this.pieces[index][1] += this.pieces[index][5];
                    this.pieces[index][2] += this.pieces[index][6];
                    ++this.pieces[index][6];
                    if (this.pieces[index][2] > 1200 + this.adjustedHeight * this.tileScale / 65536) {
                        this.pieces[index][0] = 0;
                    }
                }
            }

            // Mode 7 draws an aim triangle with its tip 200 units along the piece's facing and its
            // base corners 160 units out, 8 degrees to either side. The angle is converted with
            // -angle + 450, which with sine for x and cosine for y points along (cos angle, sin
            // angle).
            if (this.mode == 7) {
                int aimAngle = -this.pieces[this.selectedPiece][3] + 360 + 90;
                int tipX = this.adjustedWidth + (this.pieces[this.selectedPiece][1] + this.sinOf(aimAngle % 360) * 200 / 65536 << 16) / this.tileScale;
                int tipY = this.adjustedHeight + (this.pieces[this.selectedPiece][2] + this.cosOf(aimAngle % 360) * 200 / 65536 << 16) / this.tileScale;
                int leftX = this.adjustedWidth + (this.pieces[this.selectedPiece][1] + this.sinOf((aimAngle + 8) % 360) * 160 / 65536 << 16) / this.tileScale;
                int leftY = this.adjustedHeight + (this.pieces[this.selectedPiece][2] + this.cosOf((aimAngle + 8) % 360) * 160 / 65536 << 16) / this.tileScale;
                int rightX = this.adjustedWidth + (this.pieces[this.selectedPiece][1] + this.sinOf((aimAngle - 8) % 360) * 160 / 65536 << 16) / this.tileScale;
                int rightY = this.adjustedHeight + (this.pieces[this.selectedPiece][2] + this.cosOf((aimAngle - 8) % 360) * 160 / 65536 << 16) / this.tileScale;
                this.graphics.setColor(255, 255, 255);
                // fill the aim triangle by sweeping lines from the tip-left edge to the right corner
                int distanceX = Math.abs(tipX - leftX);
                int distanceY = Math.abs(tipY - leftY);
                int stepX;
                int stepY;
                int steps;
                // Walks the tip-to-left edge one pixel at a time along its longer axis in 16.16,
                // drawing a line from each point to the right corner.
                if (distanceX > distanceY) {
                    stepX = (leftX > tipX ? 1 : -1) << 16;
                    stepY = (leftY - tipY << 16) / distanceX;
                    steps = distanceX;
                } else {
                    stepX = (leftX - tipX << 16) / distanceY;
                    stepY = (leftY > tipY ? 1 : -1) << 16;
                    steps = distanceY;
                }

                int lineX = tipX << 16;
                int lineY = tipY << 16;
                for (int line = 0; line < steps; ++line) {
                    this.graphics.drawLine(lineX / 65536, lineY / 65536, rightX, rightY);
                    lineX += stepX;
                    lineY += stepY;
                }

                // A black outline is drawn over the white fill.
                this.graphics.setColor(0, 0, 0);
                this.graphics.drawLine(tipX, tipY, leftX, leftY);
                this.graphics.drawLine(leftX, leftY, rightX, rightY);
                this.graphics.drawLine(rightX, rightY, tipX, tipY);
            }

            // For one frame after a launch, a marker is drawn 75 units ahead of the launching
            // piece, then cleared.
            if (this.launchedPiece != -1) {
                int markX = this.pieces[this.launchedPiece][1] + this.sinOf((-this.pieces[this.launchedPiece][3] + 360 + 90) % 360) * 75 / 65536;
                int markY = this.pieces[this.launchedPiece][2] + this.cosOf((-this.pieces[this.launchedPiece][3] + 360 + 90) % 360) * 75 / 65536;
                int x = this.adjustedWidth + (markX << 16) / this.tileScale;
                int y = this.adjustedHeight + (markY << 16) / this.tileScale;
                this.drawSprite(this.fishImages[0], x, y);
                this.launchedPiece = -1;
            }

            // Sliders move once per 24 ms, type 4 along x and type 6 along y. Below the minimum
            // (field 5) velocity grows by 5, above the maximum (field 6) it drops by 5, and
            // between them it keeps dropping by 5 until its size reaches the speed in field 7, so
            // the piece swings between the bounds.
            for (int index = 0; index < this.pieces.length; ++index) {
                if (this.pieces[index][0] == 4) {
                    for (long step = 0L; step < this.frameDelta / 24L; ++step) {
                        if (this.pieces[index][1] < this.pieces[index][5]) {
                            this.pieces[index][8] += 5;
                        } else if (this.pieces[index][1] > this.pieces[index][6]) {
                            this.pieces[index][8] -= 5;
                        } else if (Math.abs(this.pieces[index][8]) < this.pieces[index][7]) {
                            this.pieces[index][8] -= 5;
                        }

                        this.pieces[index][1] += this.pieces[index][8];
                    }
                } else if (this.pieces[index][0] == 6) {
                    for (long step = 0L; step < this.frameDelta / 24L; ++step) {
                        if (this.pieces[index][2] < this.pieces[index][5]) {
                            this.pieces[index][8] += 5;
                        } else if (this.pieces[index][2] > this.pieces[index][6]) {
                            this.pieces[index][8] -= 5;
                        } else if (Math.abs(this.pieces[index][8]) < this.pieces[index][7]) {
                            this.pieces[index][8] -= 5;
                        }

                        this.pieces[index][2] += this.pieces[index][8];
                    }
                }

                // In cursor mode, a piece within 50 units of the player becomes selected and
                // switches play to mode 6.
                if (this.mode == 0 && this.pieces[index][0] > 0 && this.isOctoNear(this.pieces[index][1], this.pieces[index][2], 50)) {
                    this.selectedPiece = index;
                    this.setMode(6);
                }
            }

            // Eaten patrollers (kind 0) are drawn once with fishImages[0], then set to -1.
            for (int index = 0; index < this.patrollers.length; ++index) {
                if (this.patrollers[index][0] == 0) {
                    int x = this.adjustedWidth + (this.patrollers[index][1] << 16) / this.tileScale;
                    int y = this.adjustedHeight + (this.patrollers[index][2] << 16) / this.tileScale;
                    this.drawSprite(this.fishImages[0], x, y);
                    this.patrollers[index][0] = -1;
                }
            }

            this.updateSparks();
            // The banner slides in during the first 3000 ms after messageTime is reset and out
            // afterwards, by 1 + frameDelta / 200 pixels per frame; with 40 ms frames that is 1
            // pixel each.
            this.messageTime += this.frameDelta;
            if (this.messageTime < 3000) {
                if (this.messageY < 4 + this.fontBaseline) {
                    this.messageY += 1L + this.frameDelta / 200L;
                }

                if (this.messageY > 4 + this.fontBaseline) {
                    this.messageY = 4 + this.fontBaseline;
                }
            } else {
                if (this.messageY > 0) {
                    this.messageY -= 1L + this.frameDelta / 200L;
                }

                if (this.messageY < 0) {
                    this.messageY = 0;
                }
            }

            if (this.messageY > 0) {
                // Uses the singular wording when exactly one move is left.
                String movesText = new StringBuffer().append(Integer.toString(this.moveLimit - this.movesUsed)).append(" Moves Left").toString();
                if (this.moveLimit - this.movesUsed == 1) {
                    movesText = new StringBuffer().append(Integer.toString(this.moveLimit - this.movesUsed)).append(" Move Left").toString();
                }

                int centerX = this.canvasWidth / 2;
                this.graphics.setColor(42, 78, 105);
                this.graphics.drawString(movesText, centerX + 1, this.messageY + 1, Graphics.BOTTOM | Graphics.HCENTER);
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawString(movesText, centerX, this.messageY, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Intro: level number, title and move limit are centred; on touch devices arrows allow
            // browsing, and a locked note appears when the level is beyond unlockedLevels.
            if (this.mode == -1) {
                // Locked levels above 10 are hidden behind a solid fill.
                if (this.currentLevel > 10 && this.currentLevel > this.unlockedLevels) {
                    this.graphics.setColor(0, 109, 199);
                    this.graphics.fillRect(0, 0, MidletBase.screenWidth, MidletBase.screenHeight);
                }

                String levelText = new StringBuffer().append(MidletBase.getProperty("octo.str.level")).append(" ").append(Integer.toString(this.currentLevel)).toString();
                String movesText = new StringBuffer().append(MidletBase.getProperty("octo.str.moves")).append(": ").append(Integer.toString(this.moveLimit)).toString();
                // fontBaseline is replaced with the font height here, and the intro layout and the
                // moves banner both use it afterwards.
                this.fontBaseline = this.graphics.getFont().getHeight();
                int levelTextWidth = this.drawShadowText(levelText, this.canvasWidth / 2, this.canvasHeight / 2 - this.fontBaseline * 3 / 2 - 2, Graphics.TOP | Graphics.HCENTER);
                this.drawShadowText(this.levelTitle, this.canvasWidth / 2, this.canvasHeight / 2 - this.fontBaseline / 2, Graphics.TOP | Graphics.HCENTER);
                this.drawShadowText(movesText, this.canvasWidth / 2, this.canvasHeight / 2 + this.fontBaseline / 2 + 2, Graphics.TOP | Graphics.HCENTER);
                int leftArrowX = MidletBase.screenWidth / 2 - levelTextWidth / 2 - MidletBase.getIconSize() - 5;
                int arrowOffsetY = this.fontBaseline / 2 - MidletBase.getIconSize();
                if (MidletBase.hasTouchControls() && this.currentLevel > 1) {
                    MidletBase.drawLeftArrow(this.graphics, leftArrowX, this.canvasHeight / 2 - this.fontBaseline * 3 / 2 + arrowOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                int rightArrowX = MidletBase.screenWidth / 2 + levelTextWidth / 2 + 5;
                if (MidletBase.hasTouchControls() && this.currentLevel < this.maxLevel) {
                    MidletBase.drawRightArrow(this.graphics, rightArrowX, this.canvasHeight / 2 - this.fontBaseline * 3 / 2 + arrowOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                if (MidletBase.hasTouchControls() && this.currentLevel > this.unlockedLevels) {
                    if (MidletBase.screenHeight > 116) {
                        this.drawHighlightText(MidletBase.getProperty("octo.str.locked"), this.canvasWidth / 2, MidletBase.bottomTextY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        this.drawHighlightText(MidletBase.getProperty("octo.str.locked"), this.canvasWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } else if (this.mode == 4) {
                this.drawShadowText(MidletBase.getProperty("octo.str.levelcleared"), this.canvasWidth / 2, this.canvasHeight / 2 + this.fontBaseline / 2, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (this.mode == 5) {
                this.drawShadowText(MidletBase.getProperty("octo.str.outofmoves"), this.canvasWidth / 2, this.canvasHeight / 2 + this.fontBaseline / 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("levelDraw failed: ").append(e).toString());
        }
    }

    /**
     * Takes the first free trail slot; when all 24 are in use the point is dropped.
     */
    private void addTrailPoint(int x, int y) {
        for (int index = 0; index < this.effects.length; ++index) {
            if (this.effects[index][0] == 0) {
                this.effects[index][0] = 1;
                this.effects[index][1] = x;
                this.effects[index][2] = y;
                return;
            }
        }
    }

    /**
     * The player counts as a box 22 units each way and the target as a box of the given radius;
     * they must overlap strictly.
     */
    private boolean isOctoNear(int x, int y, int radius) {
        if (this.octoX + 22 > x - radius && this.octoX - 22 < x + radius && this.octoY + 22 > y - radius && this.octoY - 22 < y + radius) {
            return true;
        }

        return false;
    }

    /**
     * Tests the player's box against a rectangle, inclusive on the left, top and right edges and
     * strict on the bottom.
     */
    private boolean isOctoInRect(int left, int top, int right, int bottom) {
        if (this.octoX + 22 >= left && this.octoX - 22 <= right && this.octoY + 22 >= top && this.octoY - 22 < bottom) {
            return true;
        }

        return false;
    }

    /**
     * Every mode except the intro sets the left soft key, blank in fullscreen and the move label
     * otherwise; paintFrame sets the intro's label.
     */
    private void setMode(int newMode) {
        if (newMode != -1) {
            if (this.fullscreen) {
                MidletBase.setLeftSoftkeyLabel("", false);
            } else {
                MidletBase.setLeftSoftkeyLabel(MidletBase.getProperty("octo.str.move"), false);
            }
        }

        this.mode = newMode;
    }

    /**
     * Runs one frame of the mode machine: -2 opens the intro (-1), which waits for fire; 0 aims
     * with the cursor and fire gives 1, which starts a move (2) if moves remain. A move ends in 3
     * (settle, then 0), 4 (cleared), 5 (out of moves), 6 (piece reached) or 10 (gun). Pieces run
     * 6, 7 (aim) and 8 (launch) back into 2; a gun runs 10 (aim) and 11 (shoot).
     */
    private void stepOcto() {
        try {
            // While aiming or starting a move, the player turns to face the target.
            if ((this.mode == 0 || this.mode == 1 || this.mode == 10) && (this.octoX != this.targetX || this.octoY != this.targetY)) {
                int deltaX = this.targetX - this.octoX;
                int deltaY = this.targetY - this.octoY;
                int heading;
                // Vertical moves need no division: up gives heading 180 and down 0, so octoAngle
                // becomes 270 or 90.
                if (deltaX == 0) {
                    heading = deltaY < 0 ? 180 : 0;
                } else {
                    // fixed-point arctangent of the slope (65536 = 1.0)
                    int ratio = (deltaY << 16) / deltaX;
                    int sign = 1;
                    int reductions = 0;
                    int divisor = 3;
                    if (ratio < 0) {
                        sign = -1;
                        ratio = -ratio;
                    }

                    int arcTan;
                    // Slopes of exactly 1 and 0.2 return their stored arctangents directly.
                    if (ratio == 65536) {
                        arcTan = 51472 * sign;
                    } else if (ratio == 13107) {
                        arcTan = 12937 * sign;
                    } else {
                        // reduce the argument below 0.2 using atan(x) = atan(0.2) + atan((x - 0.2) / (1 + 0.2x))
                        for (; ratio > 13107; ratio = (int) ((ratio - 13107L << 16) / (65536L + ratio * 13107L / 65536L))) {
                            reductions++;
                        }

                        // Adds odd-power terms of alternating sign divided by 3, 5, 7 and so on
                        // until one truncates to zero, then adds atan(0.2) once per reduction. For
                        // deltaX 100 and deltaY 50 the ratio 32768 reduces twice to about 4519,
                        // giving about 2 * 12937 + 4519 = 30393.
                        int sum = ratio;
                        int term = ratio;
                        int negativeSquare = -ratio * ratio / 65536;
                        while (true) {
                            int next;
                            if ((next = (term *= negativeSquare / 65536) / divisor) == 0) {
                                arcTan = (reductions * 12937 + sum) * sign;
                                break;
                            }

                            sum += next;
                            divisor += 2;
                        }
                    }

                    // Turns the arctangent into a heading in degrees on the side given by deltaX:
                    // the example gives 270 + 26 = 296, so octoAngle is 26, right and slightly
                    // down.
                    heading = deltaX > 0 ? 270 + 180 * arcTan / 205887 : 90 + 180 * arcTan / 205887;
                }

                this.octoAngle = (heading + 90) % 360;
            }

            if (this.mode == -2) {
                this.stateTimer = 0;
                this.setMode(-1);
            }

            // The intro only counts milliseconds; onKeyDown leaves it.
            if (this.mode == -1) {
                this.stateTimer += this.frameDelta;
                return;
            }

            if (this.mode == 1) {
                int deltaX = this.targetX - this.octoX;
                int deltaY = this.targetY - this.octoY;
                // A move costs one of moveLimit only when the target differs from the position;
                // otherwise the mode returns to 0.
                if (this.movesUsed < this.moveLimit && (deltaX != 0 || deltaY != 0)) {
                    ++this.movesUsed;
                    this.moveFixedX = this.octoX << 16;
                    this.moveFixedY = this.octoY << 16;
                    this.stateTimer = 0;
                    // The longer axis moves 4 units per step and the other proportionally, and
                    // stopDistance is the step count that covers the distance: deltaX 200 and
                    // deltaY -100 give velocities 4 and -2 and 50 steps.
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (deltaX < 0) {
                            this.velocityX = -262144;
                        } else {
                            this.velocityX = 262144;
                        }

                        this.velocityY = (deltaY << 16) / Math.abs(deltaX) << 2;
                        this.stopDistance = Math.abs(deltaX) / 4;
                    } else {
                        this.velocityX = (deltaX << 16) / Math.abs(deltaY) << 2;
                        if (deltaY < 0) {
                            this.velocityY = -262144;
                        } else {
                            this.velocityY = 262144;
                        }

                        this.stopDistance = Math.abs(deltaY) / 4;
                    }

                    this.trailCounter = 0;
                    this.octoPhase = 3;
                    this.setMode(2);
                    return;
                }

                this.setMode(0);
                return;
            }

            if (this.mode == 2) {
                // One step per 5 ms, so a 40 ms frame runs 8 steps; every step runs all collision
                // checks in order, and any of them can end the move.
                for (long step = 0L; step < this.frameDelta / 5L; ++step) {
                    ++this.stateTimer;
                    this.moveFixedX += this.velocityX;
                    this.moveFixedY += this.velocityY;
                    int previousX = this.octoX;
                    int previousY = this.octoY;
                    this.octoX = this.moveFixedX / 65536;
                    this.octoY = this.moveFixedY / 65536;
                    // A trail bubble drops every 3 * tileScale / 65536 steps.
                    if (this.trailCounter == 0) {
                        this.trailCounter = 3 * this.tileScale / 65536;
                        this.addTrailPoint(this.octoX, this.octoY);
                    }

                    --this.trailCounter;
                    int minX = 0 - this.adjustedWidth * this.tileScale / 65536;
                    int maxX = 1000 + this.adjustedWidth * this.tileScale / 65536;
                    int minY = 0 - this.adjustedHeight * this.tileScale / 65536;
                    int maxY = 1000 + this.adjustedHeight * this.tileScale / 65536;
                    // Leaving the field, margins included, undoes the step and ends the move by
                    // setting stateTimer to stopDistance.
                    if (this.octoX < minX || this.octoX > maxX || this.octoY < minY || this.octoY > maxY) {
                        this.stateTimer = this.stopDistance;
                        this.octoX = previousX;
                        this.octoY = previousY;
                    }

                    for (int index = 0; index < this.walls.length; ++index) {
                        boolean blocked = false;
                        switch (this.walls[index][0]) {
                            case 1:
                                // Walls block a band 24 units above and below their y, from the
                                // field's left edge to x for type 1 and from x to 1000 for type 2.
                                if (this.isOctoInRect(0, this.walls[index][2] - 24, this.walls[index][1], this.walls[index][2] + 24)) {
                                    blocked = true;
                                }
                                break;
                            case 2:
                                if (this.isOctoInRect(this.walls[index][1], this.walls[index][2] - 24, 1000, this.walls[index][2] + 24)) {
                                    blocked = true;
                                }
                                break;
                            default:
                                break;
                        }

                        if (blocked) {
                            this.stateTimer = this.stopDistance;
                            this.octoX = previousX;
                            this.octoY = previousY;
                            break;
                        }
                    }

                    for (int index = 0; index < this.bouncers.length; ++index) {
                        // A bouncer hit within 24 by 116 units reflects the horizontal motion:
                        // angle a becomes (540 - a) % 360, so 30 turns into 150, and velocityX
                        // flips sign. A 16-step cooldown stops the same bouncer from reflecting
                        // again at once, and the kick of 14 makes it sway in the player's
                        // direction of travel.
                        if (this.bouncers[index][5] == 0) {
                            if (this.isOctoInRect(this.bouncers[index][1] - 24, this.bouncers[index][2] - 116, this.bouncers[index][1] + 24, this.bouncers[index][2] + 116)) {
                                if (this.octoAngle > 90 && this.octoAngle < 270) {
                                    this.bouncers[index][4] -= 14;
                                    this.bouncers[index][5] = 16;
                                } else {
                                    this.bouncers[index][4] += 14;
                                    this.bouncers[index][5] = 16;
                                }

                                // Exactly horizontal travel is nudged by 1 degree and given a
                                // little vertical speed, so the path after reflection is not a
                                // straight line back.
                                if (this.octoAngle == 0 || this.octoAngle == 180) {
                                    ++this.octoAngle;
                                    this.velocityY += 1000;
                                }

                                this.octoAngle = (540 - this.octoAngle) % 360;
                                this.velocityX = -this.velocityX;
                                // stopDistance 65535 lets a bounced move run on until a wall, the
                                // field edge or another stop ends it.
                                this.stopDistance = 65535;
                            }
                        } else {
                            --this.bouncers[index][5];
                        }
                    }

                    if (this.door[0] == 1) {
                        // The door blocks 104 by 24 units around it; reaching the key within 22
                        // units removes the door.
                        if (this.isOctoInRect(this.door[1] - 104, this.door[2] - 24, this.door[1] + 104, this.door[2] + 24)) {
                            this.stateTimer = this.stopDistance;
                            this.octoX = previousX;
                            this.octoY = previousY;
                        }

                        if (this.isOctoNear(this.keyPosition[0], this.keyPosition[1], 22)) {
                            this.door[0] = 0;
                        }
                    }

                    for (int index = 0; index < this.patrollers.length; ++index) {
                        if (this.patrollers[index][0] > 0) {
                            if (this.isOctoNear(this.patrollers[index][1] + this.patrollers[index][6], this.patrollers[index][2] + this.patrollers[index][10], 24)) {
                                // Touching kinds 1 to 3 eats them (kind 0); kind 4 plays the sound
                                // and becomes a random 5 to 7 instead. Once the player is clear,
                                // kinds 5 to 7 drop back to 1 to 3, so the next touch eats it.
                                if (this.patrollers[index][0] < 5) {
                                    MidletBase.playSound("snd.zoof");
                                    if (this.patrollers[index][0] == 4) {
                                        this.patrollers[index][0] = this.randomRange(5, 7);
                                    } else {
                                        this.patrollers[index][0] = 0;
                                    }
                                }
                            } else if (this.patrollers[index][0] > 4) {
                                this.patrollers[index][0] -= 4;
                            }
                        }
                    }

                    for (int index = 0; index < this.guns.length; ++index) {
                        // Reaching a gun consumes it, places the player on it, gives two shots in
                        // mode 10 and ends the move.
                        if (this.guns[index][0] > 0 && this.isOctoNear(this.guns[index][1], this.guns[index][2], 22)) {
                            this.guns[index][0] = 0;
                            this.octoX = this.guns[index][1];
                            this.octoY = this.guns[index][2];
                            this.octoPhase = 1;
                            this.setMode(10);
                            this.bouncesLeft = 2;
                            this.stateTimer = this.stopDistance;
                            break;
                        }
                    }

                    // Reaching the open chest within 30 units clears the level at once, skipping
                    // the remaining checks.
                    if (this.exitOpen == 1 && this.isOctoNear(this.exitX, this.exitY, 30)) {
                        MidletBase.playSound("snd.clear");
                        this.octoPhase = 2;
                        this.setMode(4);
                        this.stateTimer = 0;
                        return;
                    }

                    boolean nearPiece = false;

                    // A different piece within 50 units becomes selected and hands over to mode 6;
                    // staying near the piece just launched from does not, because it is already
                    // selectedPiece.
                    for (int index = 0; index < this.pieces.length; ++index) {
                        if (this.pieces[index][0] > 0 && this.isOctoNear(this.pieces[index][1], this.pieces[index][2], 50)) {
                            nearPiece = true;
                            if (index != this.selectedPiece) {
                                this.selectedPiece = index;
                                this.setMode(6);
                                break;
                            }
                        }
                    }

                    // Being clear of every piece resets the selection, so the same piece can be
                    // entered again later.
                    if (!nearPiece) {
                        this.selectedPiece = -1;
                    }

                    if (this.mode == 6) {
                        return;
                    }

                    // At the end of a move, no moves left means failure (mode 5); otherwise the
                    // banner restarts and the player settles in mode 3. A gun pickup has already
                    // set mode 10, which is kept, but the move-limit test runs first.
                    if (this.stateTimer >= this.stopDistance) {
                        if (this.movesUsed == this.moveLimit) {
                            this.octoPhase = 2;
                            this.setMode(5);
                            this.stateTimer = 0;
                            return;
                        }

                        this.messageTime = 0;
                        if (this.mode != 10) {
                            this.octoPhase = 2;
                            this.setMode(3);
                            this.stateTimer = 0;
                            return;
                        }
                        return;
                    }
                }
                return;
            }

            // Mode 3 counts frames: after 4, octoPhase returns to 1 and a target within 4 units
            // snaps onto the player so the heading code stops turning it; after 8, cursor mode
            // resumes.
            if (this.mode == 3) {
                ++this.stateTimer;
                if (this.stateTimer > 4) {
                    this.octoPhase = 1;
                    if (Math.abs(this.targetX - this.octoX) < 4 && Math.abs(this.targetY - this.octoY) < 4) {
                        this.targetX = this.octoX;
                        this.targetY = this.octoY;
                    }
                }

                if (this.stateTimer > 8) {
                    this.setMode(0);
                    return;
                }
            } else if (this.mode == 4) {
                // Cleared: the player sits 12 pixels' worth of units above the chest, facing up,
                // for 2000 ms before the next level loads.
                this.octoAngle = 270;
                this.octoX = this.exitX;
                this.octoY = this.exitY - 12 * this.tileScale / 65536;
                this.stateTimer += this.frameDelta;
                if (this.stateTimer > 200) {
                    this.octoPhase = 1;
                }

                if (this.stateTimer > 2000) {
                    this.loadLevel(true);
                    // Unlocking happens only when the loaded level reaches the current limit:
                    // finishing level 3 with 3 unlocked loads 4 and stores 4, while replaying
                    // level 1 leaves it unchanged.
                    if (this.currentLevel >= this.unlockedLevels) {
                        ++this.unlockedLevels;
                        MidletBase.setProperty("octo.unlocked", "" + this.unlockedLevels, true);
                    }

                    if (this.unlockedLevels >= this.maxLevel) {
                        System.out.println("GAME COMPLETED");
                        return;
                    }
                }
            } else if (this.mode == 5) {
                this.stateTimer += this.frameDelta;
                if (this.stateTimer > 100) {
                    this.octoPhase = 1;
                }

                // After 2500 ms out of moves, the same level reloads, which resets every object in
                // it.
                if (this.stateTimer > 2500) {
                    this.loadLevel(false);
                    return;
                }
            } else {
                // Mode 6 places the player 60 units from the piece along its angle snapped to the
                // nearest stored rotation; with 16 steps an angle of 100 becomes 90.
                if (this.mode == 6) {
                    this.setMode(7);
                    this.octoPhase = 2;
                    this.octoAngle = this.pieces[this.selectedPiece][3];
                    int snapped = (this.octoAngle + 180 / this.rotationSteps) % 360 * this.rotationSteps / 360 * 360 / this.rotationSteps;
                    this.octoX = this.pieces[this.selectedPiece][1] + this.sinOf((-snapped + 360 + 90) % 360) * 60 / 65536;
                    this.octoY = this.pieces[this.selectedPiece][2] + this.cosOf((-snapped + 360 + 90) % 360) * 60 / 65536;
                    return;
                }

                if (this.mode == 7) {
                    // Type 1 pieces spin 1 degree per 8 ms, type 2 launches at once, and types 3
                    // and 5 start sliding as 4 and 6.
                    if (this.pieces[this.selectedPiece][0] == 1) {
                        for (long step = 0L; step < this.frameDelta / 8L; ++step) {
                            this.pieces[this.selectedPiece][3] = (this.pieces[this.selectedPiece][3] + 1) % 360;
                        }
                    } else if (this.pieces[this.selectedPiece][0] == 2) {
                        this.setMode(8);
                    } else if (this.pieces[this.selectedPiece][0] == 3) {
                        this.pieces[this.selectedPiece][0] = 4;
                    } else if (this.pieces[this.selectedPiece][0] == 5) {
                        this.pieces[this.selectedPiece][0] = 6;
                    }

                    this.octoAngle = this.pieces[this.selectedPiece][3];
                    int snapped = (this.octoAngle + 180 / this.rotationSteps) % 360 * this.rotationSteps / 360 * 360 / this.rotationSteps;
                    this.octoX = this.pieces[this.selectedPiece][1] + this.sinOf((-snapped + 360 + 90) % 360) * 60 / 65536;
                    this.octoY = this.pieces[this.selectedPiece][2] + this.cosOf((-snapped + 360 + 90) % 360) * 60 / 65536;
                    return;
                }

                if (this.mode == 8) {
                    // A slider that was idle when loaded stops again when it launches the player.
                    if (this.pieces[this.selectedPiece][9] == 0) {
                        if (this.pieces[this.selectedPiece][0] == 4) {
                            this.pieces[this.selectedPiece][0] = 3;
                        } else if (this.pieces[this.selectedPiece][0] == 6) {
                            this.pieces[this.selectedPiece][0] = 5;
                        }
                    }

                    // A positive use count drops by one per launch, and at zero the piece starts
                    // falling, pushed 20 units per frame opposite to its facing; a count of 0 from
                    // the file never changes.
                    if (this.pieces[this.selectedPiece][4] > 0) {
                        --this.pieces[this.selectedPiece][4];
                        if (this.pieces[this.selectedPiece][4] == 0) {
                            this.pieces[this.selectedPiece][0] = -1;
                            this.pieces[this.selectedPiece][5] = this.sinOf((-this.pieces[this.selectedPiece][3] + 360 + 270) % 360) * 20 / 65536;
                            this.pieces[this.selectedPiece][6] = this.cosOf((-this.pieces[this.selectedPiece][3] + 360 + 270) % 360) * 20 / 65536;
                        }
                    }

                    // The launch aims 500 units along the piece's facing; stopDistance 2000 lets
                    // the move run until something stops it, and it costs no move.
                    int deltaX = this.sinOf((-this.pieces[this.selectedPiece][3] + 360 + 90) % 360) * 500 / 65536;
                    int deltaY = this.cosOf((-this.pieces[this.selectedPiece][3] + 360 + 90) % 360) * 500 / 65536;
                    this.moveFixedX = this.octoX << 16;
                    this.moveFixedY = this.octoY << 16;
                    this.stateTimer = 0;
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (deltaX < 0) {
                            this.velocityX = -262144;
                        } else {
                            this.velocityX = 262144;
                        }

                        this.velocityY = (deltaY << 16) / Math.abs(deltaX) << 2;
                    } else {
                        this.velocityX = (deltaX << 16) / Math.abs(deltaY) << 2;
                        if (deltaY < 0) {
                            this.velocityY = -262144;
                        } else {
                            this.velocityY = 262144;
                        }
                    }

                    this.stopDistance = 2000;
                    this.launchedPiece = this.selectedPiece;
                    this.trailCounter = 0;
                    this.octoPhase = 3;
                    this.setMode(2);
                    return;
                }

                if (this.mode == 11) {
                    // Fires from the player toward the target at 4 units per step on the longer
                    // axis. A gun gives two shots: the first returns to mode 10 to aim again, the
                    // second returns to cursor mode 0.
                    this.bulletFlying = 1;
                    this.bulletFixedX = this.octoX << 16;
                    this.bulletFixedY = this.octoY << 16;
                    int deltaX = this.targetX - this.octoX;
                    int deltaY = this.targetY - this.octoY;
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        this.bulletVelocityX = (deltaX < 0 ? -65536 : 65536) << 2;
                        this.bulletVelocityY = (deltaY << 16) / Math.abs(deltaX) << 2;
                    } else {
                        this.bulletVelocityX = (deltaX << 16) / Math.abs(deltaY) << 2;
                        this.bulletVelocityY = (deltaY < 0 ? -65536 : 65536) << 2;
                    }

                    this.bulletTrailTimer = 0;
                    --this.bouncesLeft;
                    if (this.bouncesLeft == 0) {
                        this.setMode(0);
                        return;
                    }

                    this.setMode(10);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("octoStep failed: ").append(e).toString());
        }
    }

    /**
     * Fills the first free spark slot at pixel (x, y) with a random phase 1 to 359, size 0 and
     * rising speed 500 in 16.16; when all 20 are in use nothing is added.
     */
    private void spawnSpark(int x, int y) {
        for (int index = 0; index < this.particles.length; ++index) {
            if (this.particles[index][0] == 0) {
                int value;
                if ((value = this.random.nextInt()) < 0) {
                    value = -value;
                }

                this.particles[index][0] = 1 + value % 359;
                this.particles[index][1] = x << 16;
                this.particles[index][2] = y << 16;
                this.particles[index][3] = 0;
                this.particles[index][4] = 500;
                return;
            }
        }
    }

    /**
     * Draws each live spark and advances it frameDelta / 24 steps, clamped to 1 to 10. Each step
     * moves the phase 3 degrees, lifts the spark by its speed, adds 500 to the speed until it
     * reaches 65535, and grows it one size in about 1 of 20 steps up to 5. The sway scales with
     * speed, up to 24 pixels, and a spark is freed once above -524280, about 8 pixels over the
     * top.
     */
    private void updateSparks() {
        for (int index = 0; index < this.particles.length; ++index) {
            if (this.particles[index][0] != 0) {
                int wobble = this.particles[index][0];
                int x = (this.particles[index][1] + this.sinOf(wobble % 360) * (12 * (this.particles[index][4] << 1) / 65536)) / 65536;
                int y = this.particles[index][2] / 65536;
                int size = this.particles[index][3];
                this.drawSprite(this.bubbleImages[size], x, y);
                int steps;
                if ((steps = (int) this.frameDelta / 24) > 10) {
                    steps = 10;
                }

                if (steps < 1) {
                    steps = 1;
                }

                for (int step = 0; step < steps; ++step) {
                    this.particles[index][0] += 3;
                    this.particles[index][2] -= this.particles[index][4];
                    if (this.particles[index][4] < 65535) {
                        this.particles[index][4] += 500;
                    }

                    if (this.particles[index][2] < -524280) {
                        this.particles[index][0] = 0;
                    }

                    if (this.random.nextInt() % 20 == 0 && this.particles[index][3] < 5) {
                        ++this.particles[index][3];
                    }
                }
            }
        }
    }

    /**
     * Direction keys set the held flags the cursor uses. In play, confirm advances the mode: intro
     * to cursor if the level is unlocked, cursor to move, piece aim to launch, crosshair to shot;
     * back opens the menu view. On the intro, left and right browse levels. On menu screens 1 to
     * 4, up and down wrap the selection, and left and right change selectedLevel on the level
     * item.
     */
    protected final void onKeyDown(int keyCode, int action) {
        if (!this.inputEnabled) {
            return;
        }

        switch (action) {
            case Canvas.UP:
                this.pressedUp = true;
                break;
            case Canvas.LEFT:
                this.pressedLeft = true;
                break;
            case Canvas.RIGHT:
                this.pressedRight = true;
                break;
            case Canvas.DOWN:
                this.pressedDown = true;
                break;
            default:
                break;
        }

        if (this.menuScreen == 0) {
            if (isMatchingKey(0, keyCode, action)) {
                // Leaving the intro resets messageTime so the moves banner slides in.
                if (this.mode == -1 && this.currentLevel <= this.unlockedLevels) {
                    this.setMode(0);
                    this.messageTime = 0;
                    return;
                }

                if (this.mode == 0) {
                    this.setMode(1);
                }

                if (this.mode == 7) {
                    this.setMode(8);
                }

                if (this.mode == 10) {
                    this.setMode(11);
                }
            } else if (isMatchingKey(1, keyCode, action)) {
                MidletBase.showView(this.menuViewId, false);
            }

            if (this.mode == -1) {
                // Browsing right loads the next file; past the last file loadLevel shows the
                // completed view instead.
                if (action == Canvas.RIGHT && this.currentLevel < this.maxLevel) {
                    this.loadLevel(true);
                }

                if (action == Canvas.LEFT && this.currentLevel > 1) {
                    --this.currentLevel;
                    this.loadLevel(false);
                }
            }
        }

        if (this.menuScreen > 0) {
            if (this.menuScreen < 5) {
                int itemCount = 0;
                // Item counts per screen; the play menu gains an item when opened from a game and
                // another when progress is saved.
                switch (this.menuScreen) {
                    case 1:
                        itemCount = 4;
                        break;
                    case 2:
                        if (this.fromGame) {
                            itemCount = this.hasSavedProgress ? 4 : 3;
                            break;
                        }
                        itemCount = this.hasSavedProgress ? 3 : 2;
                        break;
                    case 3:
                        itemCount = 2;
                        break;
                    case 4:
                        itemCount = 3;
                        break;
                    default:
                        break;
                }

                if (action == Canvas.UP) {
                    // Adding itemCount - 1 wraps upward: on a 4-item screen selection 0 becomes 3.
                    this.menuSelection = (this.menuSelection + (itemCount - 1)) % itemCount;
                } else if (action == Canvas.DOWN) {
                    this.menuSelection = (this.menuSelection + 1) % itemCount;
                } else {
                    if (action != Canvas.LEFT) {
                        if (action == Canvas.RIGHT) {
                            // The level item is at index 1, or 2 when a continue item comes first;
                            // right wraps from maxSelectableLevel to 1 and left from 1 to the
                            // maximum.
                            int levelItemOffset = this.hasSavedProgress ? 1 : 0;
                            if (this.menuScreen == 2 && this.menuSelection == levelItemOffset + 1) {
                                ++this.selectedLevel;
                                if (this.selectedLevel > this.maxSelectableLevel) {
                                    this.selectedLevel = 1;
                                }
                            }
                        }

                        return;
                    }

                    int levelItemOffset = this.hasSavedProgress ? 1 : 0;
                    if (this.menuScreen == 2 && this.menuSelection == levelItemOffset + 1) {
                        --this.selectedLevel;
                        if (this.selectedLevel < 1) {
                            this.selectedLevel = this.maxSelectableLevel;
                        }
                    }
                }
            }
        }
    }

    /**
     * Any key release clears all four held directions, not only the released one. On menu screens,
     * confirm activates the current item and back moves up one screen.
     */
    protected final void onKeyUp(int keyCode, int action) {
        if (!this.inputEnabled) {
            return;
        }

        this.pressedUp = false;
        this.pressedDown = false;
        this.pressedLeft = false;
        this.pressedRight = false;
        if (this.menuScreen != 0) {
            if (isMatchingKey(0, keyCode, action)) {
                this.activateMenuItem();
                return;
            }

            if (isMatchingKey(1, keyCode, action)) {
                this.textLines = null;
                switch (this.menuScreen) {
                    // Screens -10 and 1 switch into each other; back from the play menu resumes
                    // the game when opened in play, and other screens return to the main menu with
                    // their own item selected.
                    case -10:
                        this.menuScreen = 1;
                        return;
                    case 1:
                        this.menuScreen = -10;
                        return;
                    case 2:
                        if (this.fromGame) {
                            this.menuSelection = 0;
                            this.menuScreen = 0;
                            this.gameRunning = true;
                            return;
                        }
                        this.menuSelection = 0;
                        this.menuScreen = 1;
                        return;
                    case 3:
                        this.menuSelection = 1;
                        this.menuScreen = 1;
                        return;
                    case 4:
                        this.menuSelection = 2;
                        this.menuScreen = 1;
                        return;
                    case 5:
                        this.menuScreen = 1;
                        return;
                    case 6:
                        this.menuScreen = 1;
                        return;
                    case 7:
                        // Back on a scrolling text screen steps through its lines.
                        this.advanceText();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns a new array of newLength holding the first entries of source and nulls the copied
     * slots in source, so the old array must not be used afterwards.
     */
    private static String[] resizeArray(String[] source, int newLength) {
        int copyCount = 0;
        if (source != null) {
            copyCount = source.length;
        }

        if (newLength < copyCount) {
            copyCount = newLength;
        }

        String[] resized = new String[newLength];

        for (int index = 0; index < copyCount; ++index) {
            resized[index] = source[index];
            source[index] = null;
        }

        return resized;
    }

    /**
     * Splits a resource into lines at CR bytes and skips LF, so CRLF and bare CR endings both
     * work; each byte becomes one char, and a last line without a terminator is kept when it is
     * not empty.
     */
    private String[] loadTextLines(String path) {
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            String line = "";
            String[] lines = new String[0];

            int next;
            while ((next = input.read()) != -1) {
                if (next == 13) {
                    lines = resizeArray(lines, lines.length + 1);
                    lines[lines.length - 1] = line;
                    line = "";
                } else if (next != 10) {
                    line = new StringBuffer().append(line).append((char) next).toString();
                }
            }

            if (line != "") {
                lines = resizeArray(lines, lines.length + 1);
                lines[lines.length - 1] = line;
            }

            input.close();
            return lines;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("textLoad failed: ").append(e).toString());
        }
    }

    /**
     * Word-wraps each line to canvasWidth - 8 pixels with the current font, which paintFrame sets
     * in its first state, breaking after the last space that fits. A tag <n> counts as the width
     * of sprite n, capped at the full width when it starts a line; a non-numeric tag counts as
     * zero, and the position after a tag is also a break point. An empty source line still yields
     * one empty line.
     */
    private String[] wrapLines(String[] source) {
        int maxWidth = this.canvasWidth - 8;
        String[] wrapped = new String[0];

        for (int lineIndex = 0; lineIndex < source.length; ++lineIndex) {
            String remaining = source[lineIndex];
            boolean needsSplit = true;

            while (remaining.length() > 0 || needsSplit) {
                needsSplit = false;
                int charIndex = -1;
                boolean afterTag = false;
                int lineWidth = 0;

                int position;
                for (position = 0; position < remaining.length(); ++position) {
                    char ch = remaining.charAt(position);
                    int charWidth = this.font.charWidth(ch);
                    if (afterTag) {
                        charIndex = position;
                    }

                    afterTag = false;
                    int tagEnd;
                    if (ch == ' ') {
                        charIndex = position + 1;
                    } else if (ch == '<' && (tagEnd = remaining.indexOf(">", position)) != -1) {
                        // <n> embeds sprite n inline
                        charIndex = position;
                        String tagContent = remaining.substring(position + 1, tagEnd);
                        position = tagEnd;
                        afterTag = true;

                        try {
                            if ((charWidth = this.getSpriteWidth(Integer.parseInt(tagContent))) > maxWidth && lineWidth == 0) {
                                charWidth = maxWidth;
                            }
                        } catch (NumberFormatException e) {
                            charWidth = 0;
                        }
                    }

                    // On overflow the break falls at the last space or tag seen; with none, the
                    // line is cut before the overflowing character.
                    if ((lineWidth += charWidth) > maxWidth) {
                        if (charIndex == -1) {
                            charIndex = position;
                        }
                        break;
                    }
                }

                // Reaching the end means the whole remainder fits on this line.
                if (position == remaining.length()) {
                    charIndex = position;
                }

                String part;
                // A trailing space left by breaking after it is trimmed.
                if ((part = remaining.substring(0, charIndex)).length() > 0 && part.charAt(part.length() - 1) == ' ') {
                    part = part.substring(0, part.length() - 1);
                }

                wrapped = resizeArray(wrapped, wrapped.length + 1);
                wrapped[wrapped.length - 1] = part;
                remaining = remaining.substring(charIndex);
            }
        }

        return wrapped;
    }

    private void setTextLines(String[] lines) {
        this.textLines = lines;
        this.scrollPosition = 1;
        this.scrollDirection = -1;
        this.scrolling = true;
    }

    /**
     * Moves through textLines by scrollDirection and ends the text screen past the last line or
     * when there is no text.
     */
    private void advanceText() {
        if (this.scrollDirection == -1) {
            return;
        }

        this.scrollPosition += this.scrollDirection;
        if (this.textLines == null || this.scrollPosition >= this.textLines.length) {
            this.scrolling = false;
            this.textLines = null;
        }
    }

    /**
     * keyType 0 is confirm (left soft key or fire) and 1 is back (right soft key).
     */
    private static boolean isMatchingKey(int keyType, int keyCode, int action) {
        if (keyType == 1 && keyCode == MidletBase.KEY_RIGHT_SOFT) {
            return true;
        }

        if (keyType == 0 && (keyCode == MidletBase.KEY_LEFT_SOFT || action == Canvas.FIRE)) {
            return true;
        }

        return false;
    }

    /**
     * Draws white text over dark copies shifted to the 8 surrounding pixels, giving a 1-pixel
     * outline, and returns the text width plus 2 for that outline.
     */
    private int drawShadowText(String text, int x, int y, int anchor) {
        this.graphics.setColor(42, 78, 105);
        this.graphics.drawString(text, x - 1, y - 1, anchor);
        this.graphics.drawString(text, x, y - 1, anchor);
        this.graphics.drawString(text, x + 1, y - 1, anchor);
        this.graphics.drawString(text, x - 1, y, anchor);
        this.graphics.drawString(text, x + 1, y, anchor);
        this.graphics.drawString(text, x - 1, y + 1, anchor);
        this.graphics.drawString(text, x, y + 1, anchor);
        this.graphics.drawString(text, x + 1, y + 1, anchor);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(text, x, y, anchor);
        return this.graphics.getFont().stringWidth(text) + 2;
    }

    /**
     * Same outline method with a white outline and red text.
     */
    private int drawHighlightText(String text, int x, int y, int anchor) {
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(text, x - 1, y - 1, anchor);
        this.graphics.drawString(text, x, y - 1, anchor);
        this.graphics.drawString(text, x + 1, y - 1, anchor);
        this.graphics.drawString(text, x - 1, y, anchor);
        this.graphics.drawString(text, x + 1, y, anchor);
        this.graphics.drawString(text, x - 1, y + 1, anchor);
        this.graphics.drawString(text, x, y + 1, anchor);
        this.graphics.drawString(text, x + 1, y + 1, anchor);
        this.graphics.setColor(255, 0, 0);
        this.graphics.drawString(text, x, y, anchor);
        return this.graphics.getFont().stringWidth(text) + 2;
    }

    /**
     * Animates sparks outside the game when octo.menu-bubbles enabled them: about once in 50 calls
     * a spark spawns at a random pixel, then all are updated. It also updates frameDelta and
     * lastFrameTime, which paintFrame shares, so spark speed follows whichever painted last.
     */
    public static void paintBubbles(Graphics g) {
        if (instance != null && bubblesEnabled) {
            instance.graphics = g;
            if (instance.random.nextInt() % 50 == 0) {
                instance.spawnSpark(instance.randomRange(0, instance.canvasWidth), instance.randomRange(0, instance.canvasHeight));
            }

            instance.updateSparks();
            long now = System.currentTimeMillis();
            instance.frameDelta = now - instance.lastFrameTime;
            instance.lastFrameTime = now;
        }
    }

    /**
     * Acts on the current menuScreen and menuSelection. A scrolling text screen advances first,
     * and leaving one clears the text. Negative screens return to the main menu (-11 to play),
     * screen 0 opens the play menu from the game, and the main, play and options screens run the
     * selected item.
     */
    private void activateMenuItem() {
        if (this.scrolling) {
            this.advanceText();
        }

        if (!this.scrolling) {
            this.textLines = null;
        }

        switch (this.menuScreen) {
            case -11:
                this.menuScreen = 0;
                return;
            case -10:
                return;
            case -3:
                this.menuScreen = 1;
                return;
            case -2:
                this.menuScreen = 1;
                return;
            case -1:
                this.menuScreen = 1;
                return;
            case 0:
                this.fromGame = true;
                this.menuScreen = 2;
                return;
            case 1:
                // With the menu from setMenuMode the items are play, help and about; otherwise
                // play, options (screen 3), help and about.
                if (this.hasMenu && this.hasSelectMenu) {
                    switch (this.menuSelection) {
                        case 0:
                            this.menuSelection = 0;
                            this.menuScreen = 2;
                            break;
                        case 1:
                            this.menuScreen = 5;
                            this.setTextLines(this.wrapLines(this.loadTextLines("/assets/help.txt")));
                            break;
                        case 2:
                            this.menuScreen = 5;
                            this.setTextLines(this.wrapLines(this.loadTextLines("/assets/about.txt")));
                            break;
                        default:
                            break;
                    }
                    return;
                }

                switch (this.menuSelection) {
                    case 0:
                        this.menuSelection = 0;
                        this.menuScreen = 2;
                        break;
                    case 1:
                        this.menuSelection = 0;
                        this.menuScreen = 3;
                        break;
                    case 2:
                        this.menuScreen = 5;
                        this.setTextLines(this.wrapLines(this.loadTextLines("/assets/help.txt")));
                        break;
                    case 3:
                        this.menuScreen = 5;
                        this.setTextLines(this.wrapLines(this.loadTextLines("/assets/about.txt")));
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // With saved progress the play menu offers continue, restart at level 1, start at
                // selectedLevel and back; back also drops the level's object lists, and continue
                // reloads the level only when the menu was not opened in play.
                if (this.hasSavedProgress) {
                    switch (this.menuSelection) {
                        case 0:
                            this.menuSelection = 0;
                            this.menuScreen = 0;
                            this.gameRunning = true;
                            if (!this.fromGame) {
                                this.loadLevel(false);
                            }
                            break;
                        case 1:
                            this.menuSelection = 0;
                            this.menuScreen = 0;
                            this.gameRunning = true;
                            this.currentLevel = 1;
                            this.hasSavedProgress = true;
                            this.loadLevel(false);
                            break;
                        case 2:
                            this.menuSelection = 0;
                            this.menuScreen = 0;
                            this.gameRunning = true;
                            this.currentLevel = this.selectedLevel;
                            this.hasSavedProgress = true;
                            this.loadLevel(false);
                            break;
                        case 3:
                            this.fromGame = false;
                            this.menuSelection = 0;
                            this.menuScreen = 1;
                            this.levelTitle = "";
                            this.patrollers = null;
                            this.walls = null;
                            this.bouncers = null;
                            this.pieces = null;
                            this.guns = null;
                            this.wanderers = null;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // Without saved progress the items are start at level 1, start at selectedLevel,
                // and back.
                switch (this.menuSelection) {
                    case 0:
                        this.menuSelection = 0;
                        this.menuScreen = 0;
                        this.gameRunning = true;
                        this.currentLevel = 1;
                        this.hasSavedProgress = true;
                        this.loadLevel(false);
                        break;
                    case 1:
                        this.menuSelection = 0;
                        this.menuScreen = 0;
                        this.gameRunning = true;
                        this.currentLevel = this.selectedLevel;
                        this.hasSavedProgress = true;
                        this.loadLevel(false);
                        break;
                    case 2:
                        this.fromGame = false;
                        this.menuSelection = 0;
                        this.menuScreen = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Options: without the three-item menu, item 0 toggles music and item 1 sound;
                // with it, item 0 toggles sound, and musicOn follows the sound setting.
                if (!this.hasMenu && this.menuSelection == 0) {
                    this.musicToggle = !this.musicToggle;
                    return;
                }

                if (this.hasMenu && this.menuSelection == 0 || !this.hasMenu && this.menuSelection == 1) {
                    this.soundToggle = !this.soundToggle;
                    this.musicOn = this.soundToggle;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On the intro, taps more than 10 pixels right or left of centre act as the right or left key,
     * and the middle 20 pixels do nothing. Elsewhere a tap sets the target in logic units,
     * reversing the drawing transform, and acts as fire; on 240 x 320, tap (120, 160) gives target
     * (500, 500).
     */
    public final void onPointerPressed(int screenX, int screenY) {
        if (this.mode == -1) {
            if (screenX > (MidletBase.screenWidth >> 1) + 10) {
                this.onKeyDown(Canvas.KEY_NUM6, Canvas.RIGHT);
                this.onKeyUp(Canvas.KEY_NUM6, Canvas.RIGHT);
                return;
            }

            if (screenX < (MidletBase.screenWidth >> 1) - 10) {
                this.onKeyDown(Canvas.KEY_NUM4, Canvas.LEFT);
                this.onKeyUp(Canvas.KEY_NUM4, Canvas.LEFT);
                return;
            }
        } else {
            this.targetX = (screenX - this.adjustedWidth) * this.tileScale / 65536;
            this.targetY = (screenY - this.adjustedHeight) * this.tileScale / 65536;
            this.onKeyDown(MidletBase.KEY_LEFT_SOFT, Canvas.FIRE);
            this.onKeyUp(MidletBase.KEY_LEFT_SOFT, Canvas.FIRE);
        }
    }

    /**
     * Dragging moves the target without firing, except on the intro.
     */
    public final void onPointerDragged(int screenX, int screenY) {
        if (this.mode != -1) {
            this.targetX = (screenX - this.adjustedWidth) * this.tileScale / 65536;
            this.targetY = (screenY - this.adjustedHeight) * this.tileScale / 65536;
        }
    }
}
