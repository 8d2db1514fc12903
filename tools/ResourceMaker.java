// Writes the game's resources into the folder named by its argument, in the formats GameCanvas
// reads (see readImage, loadFonts, loadSpriteTables, loadFrameTables, loadTileset and
// startLevel). Images are blank placeholders: flat fills, one colour to a sprite sheet and one to
// a tile class. The build runs it before packaging, so the JAR carries what it writes.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ResourceMaker {

    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        writeSplashes();
        writeFonts();
        writeSprites();
        // writeTables writes /a from the entries that writeSprites fills, so it must run after it,
        // and any entry set later would be lost.
        writeTables();
        writeTiles();
        writeLevels();
        writeMusic();
    }

    private static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(folder, name)));
    }

    //<editor-fold defaultstate="collapsed" desc="Images">
    /**
     * A PNG without signature, chunk lengths, chunk types and IEND: for IHDR, PLTE, tRNS and IDAT
     * an s16 length (-1 when absent), the data and the CRC. Palette colours are RGB, and a palette
     * entry given as -1 is transparent. pixels holds one palette index a pixel.
     */
    private static void writeImage(DataOutputStream dos, int width, int height, int[] palette, byte[] pixels)
            throws IOException {
        final ByteArrayOutputStream header = new ByteArrayOutputStream();
        final DataOutputStream hos = new DataOutputStream(header);
        // IHDR's 13 bytes are width and height, then depth, colour type 3 (indexed), deflate,
        // filter method 0 and no interlace.
        hos.writeInt(width);
        hos.writeInt(height);
        hos.write(new byte[]{8, 3, 0, 0, 0}); // 8-bit palette indices
        writeChunk(dos, "IHDR", header.toByteArray());
        final byte[] plte = new byte[palette.length * 3];
        final byte[] trns = new byte[palette.length];
        boolean transparent = false;
        for (int i = 0; i < palette.length; i++) {
            // A transparent entry of -1 gives FF FF FF in PLTE and alpha 0 in tRNS. Every other
            // entry gets alpha 255.
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
            trns[i] = (byte) (palette[i] == -1 ? 0 : 255);
            transparent |= palette[i] == -1;
        }
        writeChunk(dos, "PLTE", plte);
        if (transparent) {
            writeChunk(dos, "tRNS", trns);
        } else {
            // An absent chunk is only the length -1, with no data and no CRC.
            dos.writeShort(-1);
        }
        // A 64 px row becomes 65 bytes. The array starts zeroed, so each filter byte is already 0
        // (None).
        final byte[] raw = new byte[(width + 1) * height]; // filter byte 0 before each row
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        // The length goes out as an s16, so the compressed data must fit in 32767 bytes. One
        // deflate call fills the buffer, and finished() is true only if the whole stream fit.
        final byte[] buffer = new byte[32767];
        final byte[] idat = new byte[deflater.deflate(buffer)];
        if (!deflater.finished()) {
            throw new IOException("IDAT must be one chunk under 32 KiB");
        }
        System.arraycopy(buffer, 0, idat, 0, idat.length);
        writeChunk(dos, "IDAT", idat);
    }

    private static void writeChunk(DataOutputStream dos, String type, byte[] data) throws IOException {
        final CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        // The CRC covers type and data as in PNG, though the type itself is not written. Data over
        // 32767 bytes would read back as a negative s16.
        dos.writeShort(data.length);
        dos.write(data);
        dos.writeInt((int) crc.getValue());
    }

    private static void writeFill(DataOutputStream dos, int width, int height, int colour) throws IOException {
        // A one-colour palette and all-zero pixels make every pixel that colour.
        writeImage(dos, width, height, new int[]{colour}, new byte[width * height]);
    }

    private static void writeSplashes() throws IOException {
        try (DataOutputStream dos = open("l")) {
            writeFill(dos, 100, 60, 0x1E3A6E);
        }
        try (DataOutputStream dos = open("m")) {
            writeFill(dos, 100, 60, 0xE8C040);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fonts and texts">
    // Glyph i of font 0 stands for GLYPHS.charAt(i); the digits come first, as drawNumber needs.
    // '^' and 'v' are the scroll arrows and '<' is the name entry's delete cell.
    private static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?-:'/()^v<";
    private static final int LINE_HEIGHT = 8;

    private static final String[] LEVEL_NAMES = {"THE TRAINING FIELD", "THE OLD ROAD", "THE BRIDGE",
        "THE GEM CAVES", "THE MARSH", "THE WATCHTOWER", "THE FOREST", "THE GIANT'S HILL", "THE VILLAGE",
        "THE RIVER", "THE MINES", "THE PASS", "THE RUINS", "THE WALLS", "THE CASTLE", "THE THRONE HALL"};

    /**
     * These are texts by id, 70 in all, and ids with no text stay empty. Menu entries are 1 to 7,
     * options 10 to 19, labels 21 to 30, level titles 31 to 46 and hints 47 to 54.
     */
    private static String[] texts() {
        final String[] texts = new String[70];
        java.util.Arrays.fill(texts, "");
        final String[] menu = {"CONTINUE", "NEW GAME", "HIGH SCORES", "OPTIONS", "HELP", "ABOUT", "EXIT"};
        System.arraycopy(menu, 0, texts, 1, menu.length);
        texts[9] = "A PLATFORM GAME FOR YOUR PHONE.\n\nSIXTEEN LEVELS OF FIELDS, CAVES, FORESTS AND"
                + " CASTLE HALLS STAND BETWEEN YOU AND THE THRONE.\n\nTWO GUARDIANS WAIT ON THE WAY: THE"
                + " GIANT ON HIS HILL AND THE DARK KNIGHT IN THE LAST HALL.\n\nCOLLECT COINS AND GEMS,"
                + " FIND BETTER WEAPONS AND A SHIELD, AND WRITE YOUR NAME INTO THE HIGH SCORES.\n\nVERSION"
                + " 1.0\n\nTHANK YOU FOR PLAYING!";
        final String[] options = {"SELECT", "MENU", "DIFFICULTY", "EASY", "NORMAL", "HARD", "SOUND", "OFF", "ON",
            "VIBRATION"};
        System.arraycopy(options, 0, texts, 10, options.length);
        texts[20] = "LEFT AND RIGHT WALK, AND RUN WHEN HELD.\n\nUP OR 1 TO 3 JUMP.\n\nDOWN DUCKS, AND DOWN"
                + " AGAIN DROPS THROUGH THIN PLATFORMS.\n\nFIRE OR 5 ATTACKS. ATTACK AGAIN QUICKLY FOR A"
                + " STRONGER BLOW.\n\n0 BLOCKS.\n\n9 THROWS THE AXE.\n\nJUMP ON AN ENEMY'S HEAD TO HURT IT.\n\n"
                + "SOME DOORS OPEN ONLY WHEN ALL COINS, ALL GEMS OR ALL ENEMIES ARE GONE.\n\nTHE LEFT KEY"
                + " PAUSES, THE RIGHT KEY LEAVES FOR THE MENU.";
        // 22 is the name entry grid's size, written as raw numbers
        final String[] labels = {"ENTER NAME", "", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.- <", "OK", "PLAYER", "PAUSE",
            "ADD", "DONE", "^", "v"};
        System.arraycopy(labels, 0, texts, 21, labels.length);
        for (int level = 0; level < 16; level++) {
            // The title of level n (0-based) is text 31 + n, so level 15 is text 46.
            texts[31 + level] = "LEVEL " + (level + 1) + "\n\n" + LEVEL_NAMES[level];
        }
        final String[] hints = {"WALK WITH LEFT AND RIGHT. JUMP WITH UP.",
            "DOWN DUCKS. DOWN AGAIN DROPS THROUGH A THIN PLATFORM.", "FIRE ATTACKS AND 0 BLOCKS.",
            "REACH THE DOOR TO LEAVE THE LEVEL.", "YOU FOUND A SWORD!", "YOU FOUND AN AXE! 9 THROWS IT.",
            "A SHIELD TAKES A WHOLE HIT.", "THE WATCHTOWER IS YOURS!"};
        System.arraycopy(hints, 0, texts, 47, hints.length);
        texts[57] = "THE GIANT IS DEFEATED!";
        texts[65] = "THE DARK KNIGHT IS DEFEATED! THE THRONE IS YOURS.";
        texts[66] = "COLLECT ALL THE COINS FIRST.";
        texts[67] = "FIND ALL THE GEMS FIRST.";
        texts[68] = "DEFEAT ALL THE ENEMIES FIRST.";
        texts[69] = "TUTORIAL";
        return texts;
    }

    private static int glyphWidth(char c) {
        return c == 'I' || c == '.' || c == ',' || c == '!' || c == ':' || c == '\'' ? 2
                : c == 'M' || c == 'W' ? 7 : c == '(' || c == ')' || c == '/' ? 3 : 5;
    }

    private static void writeFonts() throws IOException {
        try (DataOutputStream dos = open("f")) {
            writeFont(dos, GLYPHS, 0x3A2010);
            // Font 1 holds only the ten digits.
            writeFont(dos, GLYPHS.substring(0, 10), 0xFFF040);
            final String[] texts = texts();
            final ByteArrayOutputStream codes = new ByteArrayOutputStream();
            // There is one start per text plus the end, 71 shorts, so text t spans starts[t] to
            // starts[t + 1].
            dos.writeShort(texts.length + 1);
            for (int t = 0; t < texts.length; t++) {
                dos.writeShort(codes.size());
                // Text 22 carries two numbers instead of glyph codes.
                if (t == 22) {
                    codes.write(8); // columns and rows of the name entry's grid
                    codes.write(5);
                    continue;
                }
                for (char c : texts[t].toCharArray()) {
                    // A character with no glyph stops the build. indexOf's -1 would be stored as
                    // 0xFF, which is the space code.
                    if (c != ' ' && c != '\n' && GLYPHS.indexOf(c) < 0) {
                        throw new IOException("no glyph for " + c);
                    }
                    // Codes are bytes: a glyph index from 0 to 48, 0xFF for a space and 0xFE for a
                    // line break.
                    codes.write(c == ' ' ? -1 : c == '\n' ? -2 : GLYPHS.indexOf(c));
                }
            }
            // This is the end offset, then the byte count of the codes, which is the same number.
            dos.writeShort(codes.size());
            dos.writeShort(codes.size());
            codes.writeTo(dos);
        }
    }

    /**
     * Glyphs are flat boxes of their widths, packed in rows of the font image; the last pixel row
     * of each glyph row is transparent, so that lines of text stand apart.
     */
    private static void writeFont(DataOutputStream dos, String glyphs, int colour) throws IOException {
        final int count = glyphs.length();
        final byte[] xs = new byte[count];
        final byte[] ys = new byte[count];
        final byte[] widths = new byte[count];
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; i++) {
            widths[i] = (byte) glyphWidth(glyphs.charAt(i));
            // Rows wrap at 120 px, the image width. Positions go out as single bytes, so x and y
            // must stay below 256.
            if (x + widths[i] > 120) {
                x = 0;
                y += LINE_HEIGHT;
            }
            xs[i] = (byte) x;
            ys[i] = (byte) y;
            // Glyphs sit 1 px apart, matching the advance of width + 1.
            x += widths[i] + 1;
        }
        dos.writeByte(count);
        dos.write(xs);
        dos.write(ys);
        dos.write(widths);
        dos.writeByte(LINE_HEIGHT); // line height
        dos.writeByte(3); // advance of a space
        dos.writeByte(0); // spacing: advance = width + 1
        final int width = 120;
        final int height = y + LINE_HEIGHT;
        final byte[] pixels = new byte[width * height];
        // Rows 7, 15, 23 and so on get palette index 1, the transparent entry. All other pixels
        // stay index 0, the font colour.
        for (int row = LINE_HEIGHT - 1; row < height; row += LINE_HEIGHT) {
            java.util.Arrays.fill(pixels, row * width, (row + 1) * width, (byte) 1);
        }
        writeImage(dos, width, height, new int[]{colour, -1}, pixels);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Sprites and object frames">
    // sheet colours: menu frame, HUD and cursor, player, enemies, bosses, items, effects, markers
    private static final int[] SHEET_COLOURS = {0x8B5A2B, 0xC51320, 0x2050D0, 0x802080, 0x500000, 0xE0B000,
        0xF8F8F8, 0x20A040};
    private static final int SHEET_SIZE = 64;

    /**
     * A sprite's id is its index here, and a frame's id is its index in frames.
     */
    private static final List<int[]> sprites = new ArrayList<>(); // sheet, width, height
    private static final List<int[]> frames = new ArrayList<>(); // sprite, dx, dy, ...

    private static int sprite(int sheet, int width, int height) {
        sprites.add(new int[]{sheet, width, height});
        return sprites.size() - 1;
    }

    private static int frame(int... parts) {
        frames.add(parts);
        return frames.size() - 1;
    }

    /**
     * This pads with empty frames up to id, so fixed ids can be set past the frames made so far.
     */
    private static void setFrame(int id, int... parts) {
        while (frames.size() <= id) {
            frames.add(new int[0]);
        }
        frames.set(id, parts);
    }

    /**
     * A part centred on the anchor's x with its bottom on the anchor, as objects stand on their y.
     */
    private static int[] standing(int sprite) {
        // For the 22 by 41 body this gives dx -11 and dy -41.
        return new int[]{sprite, -sprites.get(sprite)[1] / 2, -sprites.get(sprite)[2]};
    }

    private static int[] join(int[] a, int... b) {
        final int[] parts = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, parts, a.length, b.length);
        return parts;
    }

    // entries of /a, filled by writeSprites as it makes the frames they name
    private static final byte[][] entries = new byte[95][];

    private static void entry(int id, int... values) {
        entries[id] = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value keeps only its low 8 bits, so numbers above 255 can't be stored.
            entries[id][i] = (byte) values[i];
        }
    }

    private static void writeSprites() throws IOException {
        // Frame 0 has no parts and draws nothing.
        final int empty = frame();

        final int cursor = sprite(1, 6, 8);
        final int heart = sprite(1, 14, 8);
        final int shield = sprite(1, 6, 8);
        final int life = sprite(1, 8, 8);
        final int coinIcon = sprite(1, 6, 8);

        // the player: about 22 by 41, anchored at the feet
        final int body = sprite(2, 22, 41);
        final int duck = sprite(2, 22, 37);
        final int half = sprite(2, 22, 24);
        final int dead = sprite(2, 41, 10);
        final int[] weapons = {sprite(6, 4, 4), sprite(6, 14, 3), sprite(6, 8, 8)};
        final int block = sprite(6, 4, 20);
        final int[] stand = new int[3];
        final int[] ducking = new int[3];
        final int[] running = new int[3];
        final int[] jumping = new int[3];
        final int[] swinging = new int[3];
        final int[] striking = new int[3];
        for (int w = 0; w < 3; w++) {
            stand[w] = frame(join(standing(body), weapons[w], 9, -26));
            ducking[w] = frame(join(standing(duck), weapons[w], 9, -22));
            running[w] = frame(join(new int[]{body, -11, -40}, weapons[w], 9, -25));
            jumping[w] = frame(join(standing(body), weapons[w], 7, -36));
            swinging[w] = frame(join(standing(body), weapons[w], 2, -34));
            striking[w] = frame(join(standing(body), weapons[w], 13, -26));
        }
        final int unarmed = frame(standing(body));
        final int blocked = frame(block, 12, -36);
        final int blockedDucking = frame(block, 12, -32);
        final int halfDown = frame(standing(half));
        final int lying = frame(standing(dead));
        entry(11, stand[0], running[0]);
        entry(12, stand[1], running[1]);
        entry(13, stand[2], running[2]);
        entry(14, 6, 10, 8, 15);
        entry(15, 3, 4, 5);
        entry(16, stand[0], stand[1], stand[2], ducking[0], ducking[1], ducking[2], stand[0], stand[1], stand[2],
                stand[0], stand[1], stand[2]);
        entry(17, empty, empty, empty, empty);
        entry(18, jumping[0], jumping[1], jumping[2]);
        entry(19, blocked, blockedDucking, blocked, blocked);
        entry(20, 0, 0, 0, 0);
        entry(21, 36, 36, 40, 38);
        entry(22, 20, 28, 24, 30);
        entry(23, 24, 24, 30, 28);
        entry(24, lying, lying, lying, halfDown, halfDown, halfDown);
        for (int w = 0; w < 3; w++) {
            entry(25 + w, striking[w], swinging[w], swinging[w]);
            entry(28 + w, striking[w], striking[w], swinging[w], swinging[w]);
        }
        entry(31, unarmed, swinging[2], swinging[2]);

        // items 1 to 8 and the pending marker 9, standing on their y
        final int[][] itemSizes = {{10, 10}, {10, 8}, {10, 8}, {10, 10}, {8, 8}, {10, 10}, {10, 10}, {16, 32}};
        for (int kind = 1; kind <= 8; kind++) {
            final int item = sprite(5, itemSizes[kind - 1][0], itemSizes[kind - 1][1]);
            if (kind == 5) { // coins turn
                entry(kind, frame(standing(item)), frame(standing(sprite(5, 4, 8))));
            } else {
                entry(kind, frame(standing(item)));
            }
        }
        entry(9, frame(standing(sprite(7, 10, 10))));
        entry(10, 0, 50, 5, 0, 10, 10, 20, 20, 0);

        // enemy types 0 to 9 (kinds 50 to 59): as tall as enemyHeight and as wide as enemyHalfWidth
        final int arm = sprite(3, 10, 4);
        final int gun = sprite(3, 6, 3);
        final int remains = sprite(3, 32, 8);
        for (int type = 0; type < 10; type++) {
            // Types 7 and 8 are 51 tall and 36 wide and take sheet 4, the bosses' colour. Type 9
            // is 23 tall and 36 wide.
            final int height = type == 6 ? 33 : type == 9 ? 23 : type == 7 || type == 8 ? 51 : 40;
            final int halfWidth = type == 7 || type == 8 || type == 9 ? 18 : 8;
            final int enemy = sprite(type == 7 || type == 8 ? 4 : 3, halfWidth * 2, height);
            final int still = frame(standing(enemy));
            // This frame is drawn 1 px lower than still, so the two alternate as a step.
            final int step = frame(enemy, -halfWidth, -height + 1);
            // unmirrored an enemy faces right: GameCanvas mirrors those whose facingRight is set
            final int aiming = frame(join(standing(enemy), gun, halfWidth, -height + 12));
            final int swing = frame(join(standing(enemy), arm, halfWidth, -height + 10));
            final int knocked = frame(enemy, -halfWidth + 2, -height);
            final int down = frame(standing(remains));
            // Each type has five entries: type 0 uses 32 to 36 and type 9 uses 77 to 81, with its
            // charge at 82.
            final int base = 32 + type * 5;
            entry(base, still, step);
            entry(base + 1, aiming, aiming, still);
            entry(base + 2, swing, swing, still, still);
            entry(base + 3, down, down, knocked, knocked);
            entry(base + 4, knocked, knocked, knocked);
            if (type == 9) {
                entry(82, still, step, still, step, still, step); // charge
            }
        }

        // actors 1 to 4: hit effects, projectile, thrown weapon
        final int spark = sprite(6, 8, 8);
        entry(84, frame(spark, -2, -2), frame(spark, -4, -4), frame(spark, -4, -4));
        final int bigSpark = sprite(6, 12, 12);
        entry(85, frame(bigSpark, -3, -3), frame(bigSpark, -6, -6), frame(bigSpark, -6, -6));
        final int bullet = sprite(6, 6, 4);
        entry(86, frame(bullet, -3, -2), frame(bullet, -3, -2));
        entry(87, frame(weapons[2], -4, -4), frame(weapons[2], -4, -7));
        entry(88, 10);
        entry(89, 0, 0, 0, 4, 6);
        entry(90, 12, 12, 12, 12, 12, 15, 12, 10, 10, 12); // attack delay
        entry(91, 12, 18, 24, 24, 30, 20, 30, 100, 120, 24); // starting health
        entry(92, 8, 10, 12, 12, 15, 10, 15, 20, 25, 15); // damage dealt
        entry(93, 10, 15, 20, 20, 25, 20, 30, 100, 120, 30); // score

        // HUD icons 168 to 171 and 185, and the menu cursor 173 and 174
        if (frames.size() > 168) {
            throw new IOException("frames overlap the fixed ones");
        }
        setFrame(168, heart, 2, 1);
        setFrame(169, shield, 37, 1);
        setFrame(170, shield, 45, 1);
        setFrame(171, life, -30, 1);
        setFrame(173, cursor, -8, -9);
        setFrame(174, cursor, -7, -9);
        setFrame(185, coinIcon, -8, 1);

        // sprites 158 to 165 are the menu frame's corners and edges
        if (sprites.size() > 158) {
            throw new IOException("sprites overlap the fixed ones");
        }
        while (sprites.size() < 166) {
            sprite(0, sprites.size() < 158 ? 1 : 8, sprites.size() < 158 ? 1 : 8);
        }

        try (DataOutputStream dos = open("ch")) {
            final int count = sprites.size();
            dos.writeShort(count);
            for (int field = 0; field < 5; field++) {
                for (int[] s : sprites) {
                    // sheet, source x, source y, width, height: every sprite starts at its sheet's
                    // corner, since a sheet is one flat fill
                    dos.writeByte(field == 0 ? s[0] : field < 3 ? 0 : s[field - 2]);
                }
            }
            for (int i = 0; i < count; i++) {
                dos.writeShort(0); // no transform
            }
            // There is one start per frame plus the end, counted in parts, so frame f spans
            // starts[f] to starts[f + 1]. The end then goes out a second time as the part count.
            dos.writeShort(frames.size() + 1);
            int start = 0;
            for (int[] parts : frames) {
                dos.writeShort(start);
                start += parts.length / 3;
            }
            dos.writeShort(start);
            dos.writeShort(start);
            // Parts are written field by field: every sprite id, then every dx, then every dy, one
            // byte each. Sprite 165 goes out as 0xA5 and dx -11 as 0xF5.
            for (int field = 0; field < 3; field++) {
                for (int[] parts : frames) {
                    for (int p = field; p < parts.length; p += 3) {
                        dos.writeByte(parts[p]);
                    }
                }
            }
        }
        // Every sprite starts at a sheet's corner, so each must fit in 64 by 64. The largest are
        // 41 wide and 51 tall.
        for (int sheet = 0; sheet < 8; sheet++) {
            try (DataOutputStream dos = open("m" + sheet)) {
                writeFill(dos, SHEET_SIZE, SHEET_SIZE, SHEET_COLOURS[sheet]);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Rule tables">
    private static void writeTables() throws IOException {
        // entry 94: surface height within the tile per class and pixel column; class 4 sinks the
        // feet 4 px into the tile, where it hurts
        final int[] shapes = new int[128];
        // There are 128 values, 16 columns for each of 8 classes, and class 4 covers values 64 to
        // 79.
        java.util.Arrays.fill(shapes, 4 * 16, 5 * 16, 4);
        entry(94, shapes);
        try (DataOutputStream dos = open("a")) {
            int size = 0;
            // Ids never set become empty entries, so every id has a start and a length.
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] == null) {
                    entries[i] = new byte[0];
                }
                size += entries[i].length;
            }
            dos.writeShort(entries.length);
            dos.writeShort(size);
            int start = 0;
            for (byte[] entry : entries) {
                dos.writeShort(start);
                start += entry.length;
            }
            for (byte[] entry : entries) {
                // Lengths are one byte, so an entry holds at most 255 values. Entry 94's length of
                // 128 goes out as 0x80.
                dos.writeByte(entry.length);
            }
            for (byte[] entry : entries) {
                dos.write(entry);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Tiles and levels">
    // tile t of tileset 0 has class t: open, hurts, drop-through platform, platform, hurting
    // platform, wall, ground, deep ground
    private static final int[] CLASS_COLOURS = {0x6CB4E4, 0xE02020, 0xC89050, 0x707070, 0xE07020, 0x404040,
        0x4A8A2A, 0x2A5A1A};

    private static void writeTiles() throws IOException {
        final byte[] pixels = new byte[128 * 16];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel column c gets index c / 16, so tile t is 16 px wide at x = 16t in colour
            // CLASS_COLOURS[t]. Column 37, for example, belongs to tile 2.
            pixels[i] = (byte) ((i % 128) >> 4);
        }
        try (DataOutputStream dos = open("t0")) {
            writeImage(dos, 128, 16, CLASS_COLOURS, pixels);
        }
        try (DataOutputStream dos = open("w")) {
            // For 8 tiles this writes each x in the image, then eight zero bytes, then each tile's
            // class, here t.
            dos.writeByte(8);
            for (int t = 0; t < 8; t++) {
                dos.writeByte(t * 16);
            }
            dos.write(new byte[8]);
            for (int t = 0; t < 8; t++) {
                dos.writeByte(t);
            }
        }
    }

    /**
     * One string a level: exit rules, then the things along it, 5 tiles apart. A number below 50
     * is an item of that kind, 50 to 59 an enemy patrolling 3 tiles each way (a trailing + keeps
     * it to difficulties 1 and 2, ++ to 2), m and a number a kind-90 marker with those flags. w is
     * a wall 2 tiles high, h hazard tiles, p a platform to drop through, s one that can't be
     * dropped through, k a hurting platform, g and G steps of the ground classes 6 and 7.
     */
    private static final String[] LEVELS = {
        "0 m0 5 m4 p 5 m8 5 m12",
        "2 5 5 w 5 50 5 1 5",
        "1 m17 50 p 51 5 h 51+",
        "4 6 52 7 h 53 s 6 53++",
        "0 2 3 54 k s 4 g G 5",
        "0 5 55 m31 5",
        "1 m22 56 5 59 w 50+",
        "0 5 4 p 57",
        "2 5 51 5 h 5 52 5",
        "1 53 w 54 p 55",
        "4 6 56 7 s 59 6",
        "0 m27 5 52 h 53 5",
        "2 5 54 5 p 5 55++ 5",
        "1 56 G 59 w 50",
        "4 7 51 6 s 52+ 7",
        "0 m27 5 4 58"};
    private static final int ROWS = 14;
    /**
     * Rows 12 and 13 are ground of classes 6 and 7. 14 rows make 224 px, taller than the 176 px
     * screen.
     */
    private static final int GROUND = 12;

    private static void writeLevels() throws IOException {
        try (DataOutputStream dos = open("lev")) {
            for (String spec : LEVELS) {
                final ByteArrayOutputStream block = new ByteArrayOutputStream();
                writeLevel(new DataOutputStream(block), spec.split(" "));
                dos.writeShort(block.size());
                block.writeTo(dos);
            }
        }
    }

    private static void writeLevel(DataOutputStream dos, String[] things) throws IOException {
        // things[0] is the exit rules, so the width is 6 lead-in columns, 5 per thing and 6 after.
        // Level 0 has 8 things and is 52 tiles wide.
        final int width = 6 + 5 * (things.length - 1) + 6;
        final byte[] tiles = new byte[width * ROWS];
        for (int col = 0; col < width; col++) {
            tiles[GROUND * width + col] = 6;
            tiles[(GROUND + 1) * width + col] = 7;
        }
        for (int row = 0; row < GROUND; row++) {
            // Class-5 walls close both ends above the ground.
            tiles[row * width] = 5;
            tiles[row * width + width - 1] = 5;
        }
        // objects: kind, x, y, difficulty mask, patrol left, patrol right, marker flags; the
        // enemies and markers go first, as the per-enemy arrays are indexed by object
        final List<int[]> actors = new ArrayList<>();
        final List<int[]> items = new ArrayList<>();
        final int groundY = GROUND * 16;
        for (int i = 1; i < things.length; i++) {
            final String thing = things[i];
            // Thing i stands at column 6 + 5(i - 1), with x at the column's centre: the first at
            // column 6, x 104.
            final int col = 6 + 5 * (i - 1);
            final int x = col * 16 + 8;
            switch (thing.charAt(0)) {
                case 'w':
                    tiles[(GROUND - 1) * width + col] = 5;
                    tiles[(GROUND - 2) * width + col] = 5;
                    break;
                case 'h':
                case 'k':
                    // This puts two tiles on the ground, at col and col + 1.
                    tiles[(GROUND - 1) * width + col] = (byte) (thing.charAt(0) == 'h' ? 1 : 4);
                    tiles[(GROUND - 1) * width + col + 1] = (byte) (thing.charAt(0) == 'h' ? 1 : 4);
                    break;
                case 'p':
                case 's':
                    for (int c = col - 1; c <= col + 1; c++) {
                        // This puts three tiles centred on col, three rows above the ground.
                        tiles[(GROUND - 3) * width + c] = (byte) (thing.charAt(0) == 'p' ? 2 : 3);
                    }
                    break;
                case 'g':
                case 'G':
                    tiles[(GROUND - 1) * width + col] = (byte) (thing.charAt(0) == 'g' ? 6 : 7);
                    break;
                case 'm':
                    actors.add(new int[]{90, x, groundY, 7, 0, 0, Integer.parseInt(thing.substring(1))});
                    break;
                default: {
                    final String number = thing.replace("+", "");
                    final int kind = Integer.parseInt(number);
                    final int plus = thing.length() - number.length();
                    // Bit d of the mask allows difficulty d, so no + gives 7, one + gives 6 and ++
                    // gives 4.
                    final int mask = plus == 0 ? 7 : plus == 1 ? 6 : 4;
                    if (kind >= 50) {
                        // Patrol bounds are in px, 3 tiles either side, so an enemy at column 6
                        // walks from 48 to 144.
                        actors.add(new int[]{kind, x, groundY, mask, (col - 3) * 16, (col + 3) * 16, 0});
                    } else {
                        items.add(new int[]{kind, x, groundY, mask, 0, 0, 0});
                    }
                    break;
                }
            }
        }
        // The exit sits 4 tiles before the right edge: column 48 in a 52-tile level.
        items.add(new int[]{8, (width - 4) * 16 + 8, groundY, 7, 0, 0, 0}); // the exit
        final List<int[]> objects = new ArrayList<>(actors);
        objects.addAll(items);

        dos.writeByte(0); // tileset
        dos.writeByte(Integer.parseInt(things[0])); // exit rules
        dos.writeShort(width);
        dos.writeShort(ROWS);
        dos.write(tiles);
        dos.writeShort(3 * 16 + 8); // start x
        dos.writeShort(groundY); // start y
        // Counts and indexes are single bytes, so a level holds at most 255 objects.
        dos.writeByte(objects.size());
        for (int field = 0; field < 4; field++) {
            for (int[] o : objects) {
                // Positions are in 8 px units, one byte each: x 104 becomes 13 and y 192 becomes
                // 24, so x must stay below 2048 px.
                dos.writeByte(field == 0 ? o[0] : field == 3 ? o[3] : o[field] / 8);
            }
        }
        dos.writeByte(actors.size());
        // Actors, the first actors.size() objects, also get patrol bounds in 8 px units and marker
        // flags.
        for (int field = 4; field < 7; field++) {
            for (int[] o : actors) {
                dos.writeByte(field == 6 ? o[6] : o[field] / 8);
            }
        }
        // Cells are 128 px. A cell lists every object that can be on screen, or walk onto it,
        // while the camera's top-left corner is in the cell.
        final int columns = (width * 16 + 127) / 128;
        final int rows = (ROWS * 16 + 127) / 128;
        dos.writeShort(columns);
        dos.writeShort(rows);
        final ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (int cell = 0; cell < columns * rows; cell++) {
            dos.writeShort(cells.size());
            // Cell 0 spans x -48 to 308 and y -64 to 368: the cell, the 132 by 176 screen past it,
            // and margins of 48 and 64 px.
            final int left = (cell % columns) * 128 - 48;
            final int right = (cell % columns) * 128 + 128 + 132 + 48;
            final int top = (cell / columns) * 128 - 64;
            final int bottom = (cell / columns) * 128 + 128 + 176 + 64;
            for (int i = 0; i < objects.size(); i++) {
                final int[] o = objects.get(i);
                // Enemies count with their whole patrol range, while markers (90) and items count
                // with their x alone.
                final int from = o[0] >= 50 && o[0] < 90 ? o[4] : o[1];
                final int to = o[0] >= 50 && o[0] < 90 ? o[5] : o[1];
                if (to >= left && from <= right && o[2] >= top && o[2] <= bottom) {
                    cells.write(i);
                }
            }
        }
        // As with texts and frames, the total goes out twice, as the end offset and as the byte
        // count.
        dos.writeShort(cells.size());
        dos.writeShort(cells.size());
        cells.writeTo(dos);
    }
    //</editor-fold>

    /**
     * The menu music: a standard MIDI file, format 0, with a few notes.
     */
    private static void writeMusic() throws IOException {
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[]{0, (byte) 0xC0, 73}); // flute
        final int[] notes = {72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84};
        for (int note : notes) {
            // Each note is a note on at velocity 100, then a note off 48 ticks later, an eighth
            // note at 96 ticks a quarter.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        // This is the end-of-track meta event that every MIDI track must close with.
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        try (DataOutputStream dos = open("0.mid")) {
            dos.writeBytes("MThd");
            // The header is length 6, format 0, one track and 96 ticks per quarter note.
            dos.writeInt(6);
            dos.writeShort(0);
            dos.writeShort(1);
            dos.writeShort(96);
            dos.writeBytes("MTrk");
            dos.writeInt(track.size());
            track.writeTo(dos);
        }
    }
}
