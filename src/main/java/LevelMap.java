/*
 * Loads a tile grid and its tile table from a binary resource, keeps hard-coded object tables for
 * the current level, and draws the visible part of the map through a wrap-around off-screen
 * buffer. loadLevel wipes the old level, reads the map file through loadMap, hands the tile image
 * names to DrawQueue, fills the object tables for that level number and then centres the view on
 * the player. Each paint call redraws into the buffer only the tile columns and rows that have
 * newly come into view, copies the buffer to the screen in up to four clipped pieces, and then
 * queues the level's objects with DrawQueue. Each tile byte packs a frame number in its low six
 * bits and a group in bits 6–7, and the frame indexes tileFlags, whose bits 10, 11 and 12 drive
 * the three passability tests. The view offset and tile size are static, so every instance shares
 * them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 맵 엔진, 타일 관리 및 렌더링 담당
public final class LevelMap {
    /**
     * Zero origin, used both for clamping the view and as the buffer and screen origin in the
     * blits.
     */
    static final int ORIGIN = 0;
    /**
     * Static view size in pixels, set by the constructor and used for scroll clamping, the tile
     * range in renderView and the buffer size.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * The default of 24 is replaced by 16 in initBuffer and then by the values read in loadMap, so
     * the size in use always comes from the last one of these to run.
     */
    static byte tileWidth = 24;
    static byte tileHeight = 24;
    /**
     * Index 0 holds the column count and index 1 the row count, both read from the map file;
     * scrollTo and tileAt depend on them.
     */
    int[] mapCells = new int[2];
    /**
     * Holds one entry per tile table entry, parallel to tileImageNames and indexed by a tile's
     * frame number; bits 10, 11 and 12 are tested by isClear, canEnter and canEnemyEnter.
     */
    short[] tileFlags;
    String[] tileImageNames;
    /**
     * World coordinates of the view's top-left corner, written by scrollTo and setViewOffset and
     * read when the view is rendered, clipped and cleared.
     */
    static int viewX;
    static int viewY;
    /**
     * Output of checkCollision: the position the mover is pushed back to, or its input position
     * when nothing is hit.
     */
    short hitX;
    short hitY;
    byte state;
    /**
     * Column-major grid: the byte for column c and row r sits at index c * mapCells[1] + r.
     */
    byte[] tiles;
    byte levelId;
    public static GameWorld game; // 게임 월드 참조

    // 엔티티 목록
    short[][] trees;     // 나무: x, y, 반전
    short[][] tents;     // 천막: x, y, 반전
    short[][] houses;    // 집: x, y, 반전
    /**
     * Each pet row is x, y, step counter, direction (0 moves right) and variant, as read by
     * animate and drawPets.
     */
    short[][] pets;
    short[][] gates;     // 문: x, y, 반전
    short[][] statues;   // 석상: x, y, 반전
    short[][] exits;     // 출구: x, y, 너비, 높이, 장면, 도착 x, 도착 y, 숨김
    short[][] actors;
    short[][] npcs;      // NPC: x, y, 유형
    boolean bossMet;
    int scrollPending = 0;

    // 화면 렌더링 관련
    Image buffer;
    /**
     * Buffer size in pixels, rounded down to a whole number of tiles; tiles land in the buffer at
     * their world position modulo this size.
     */
    int bufferWidth;
    int bufferHeight;
    Graphics canvasGraphics;
    /**
     * Forces renderView to repaint the whole visible tile range on its next call instead of only
     * the newly exposed edge.
     */
    boolean needsRedraw;
    /**
     * These four hold the inclusive column and row range last painted into the buffer, so
     * renderView can work out which edge tiles are new.
     */
    int cachedCol;
    int cachedRow;
    int cachedRight;
    int cachedBottom;
    Image cacheImage;
    /**
     * Source rectangles picked by an actor's third field; each row's first value equals the
     * previous row's first plus its third (0+19=19, 19+18=37), so the rows sit side by side in one
     * strip.
     */
    byte[][] actorFrames = {
        { 0,  8, 19, 34 },
        {19,  7, 18, 35 },
        {37,  8, 16, 34 },
        {53,  0, 26, 42 },
        {79,  8, 16, 34 }
    };
    /**
     * Rows 0–2 and rows 3–5 are two strips of three frames; drawPets picks the strip from the
     * pet's variant.
     */
    byte[][] petFrames = {
        {  0,  0, 16, 14 },
        { 16,  1, 16, 13 },
        { 32,  1, 16, 13 },
        {  0, 14, 19, 16 },
        { 19, 15, 19, 15 },
        { 38, 15, 19, 15 }
    };

    // 레벨 데이터 정리
    public void clearLevel() {
        tiles = null;
        pets = null;
        trees = null;
        tents = null;
        houses = null;
        gates = null;
        actors = null;
        npcs = null;
        statues = null;
        exits = null;
        // Dropping every table reference before the next level loads lets the collector reclaim
        // the old level; tileFlags and tileImageNames are not cleared here but are replaced by
        // loadMap.
        System.gc();
    }

    // 생성자 - 새로운 레벨 맵 초기화
    public LevelMap(int width, int height, GameWorld world) {
        viewWidth = width;
        viewHeight = height;
        // The view starts at the origin, and the buffer is built once here at a 16-pixel tile size
        // before any map is loaded.
        setViewOffset(ORIGIN, ORIGIN);
        initBuffer();
        game = world;
    }

    // 화면 오프셋 설정
    public static void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    // 특정 레벨 ID에 따라 맵 데이터와 엔티티를 로드
    public void loadLevel(int levelNumber) {
        levelId = (byte) levelNumber;
        needsRedraw = true;
        // clearLevel runs after needsRedraw is set and before any loading, so the tables from the
        // previous level never mix with the new ones.
        clearLevel();
        bossMet = false;
        // Any level number without a case leaves tiles and every object table null, and scrollTo
        // then clamps against the previous map's size.
        switch (levelId) {
            case 0:
                loadMap("0.dat");
                // This must follow loadMap, because loadMap fills tileImageNames.
                DrawQueue.loadMapImages(tileImageNames, 1);
                // The last row's layout is already given with the exits field; its fifth value is
                // the level passed on, and the next two give the arrival point.
                exits = new short[][] {
                    {0, 127, 15, 97, 100, 0, 0, 0}, 
                    { 532, 175, 12, 83, 100, 0, 0, 0 }
                };
                npcs = new short[][] {
                    { 145, 63, 0 }, 
                    { 220, 176, 1 }, 
                    { 425, 97, 2 }
                };
                trees = new short[][] {
                    { 77, 146, 0 }, 
                    { 237, 210, 0 }, 
                    { 316, 147, 0 }
                };
                houses = new short[][] {
                    { 0, 156, 0 }, 
                    { 160, 140, 0 }, 
                    {       256,  28, 0 }, 
                    { 432, 188, 0 }, 
                    { 464,  76, 0 }
                };
                // Level 0 is the only level that fills pets.
                pets = new short[][] {
                    {       100, 100, 0, 0, 1 }, 
                    { 124, 100, 3, 0, 0 }
                };
                break;
            case 10:
                loadMap("10.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 0, 560, 10, 52, 100, 0, 0, 0 }, 
                    { 469, 49, 11, 34, 11, 16, 707, 0 }
                };
                break;
            case 11:
                loadMap("11.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 0, 736, 10, 65, 10, 444, 38, 0}, 
                    { 0, 112, 10, 69, 100, 0, 0, 1 }
                };
                tents = new short[][] {
                    { 192,  64, 0 }, 
                    { 336,  32, 0 }, 
                    { 463,  64, 0 }, 
                    { 464, 192, 0 }, 
                    { 192, 192, 0 }, 
                    {  63, 401, 0 }, 
                    {  65, 481, 0 }, 
                    { 304, 512, 0 }, 
                    { 400, 512, 0 }
                };
                statues = new short[][] {
                    { 352, 133, 0 }, 
                    { 320, 133, 1 }
                };
                break;
            case 20:
                loadMap("20.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 255, 797, 64, 10, 21, 474, 89, 0}
                };
                gates = new short[][] {
                    {  57, 105, 0 }, 
                    { 473, 105, 0 }, 
                    { 249, 600, 0 }, 
                    { 249, 744, 0 }, 
                    {  97, 105, 1 }, 
                    { 513, 105, 1 }, 
                    { 289, 600, 1 }, 
                    { 288, 744, 1 }
                };
                trees = new short[][] {
                    { 126, 657, 0 }, 
                    { 350, 656, 0 }, 
                    { 446, 658, 0 }, 
                    { 351, 498, 0 }, 
                    { 429, 498, 0 }, 
                    {  30, 369, 0 }, 
                    { 142, 161, 0 }, 
                    { 208, 161, 0 }, 
                    { 286, 162, 0 }, 
                    { 366, 163, 0 }, 
                    { 445, 241, 0 }, 
                    { 574, 178, 0 }, 
                    { 508, 497, 0 }, 
                    { 526, 658, 0 }
                };
                break;
            case 21:
                loadMap("21.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 450, 51, 62, 13, 20, 287, 781, 0 }, 
                    { 384, 781, 64, 15, 100, 0, 0, 1 }
                };
                gates = new short[][] {
                    { 377, 745, 0 }, 
                    { 416, 745, 1 }, 
                    {  89, 489, 0 }, 
                    { 128, 489, 1 }, 
                    { 441,  41, 0 }, 
                    { 481,  41, 1 }
                };
                statues = new short[][] {
                    { 510, 112, 0 }, 
                    { 426, 112, 1 }, 
                    { 156, 560, 0 }, 
                    {  74, 561, 1 }
                };
                trees = new short[][] {
                    {  78, 338, 0 }, 
                    { 141, 337, 0 }, 
                    { 221, 515, 0 }, 
                    { 221, 625, 0 }, 
                    { 541, 626, 0 }, 
                    { 541, 515, 0 }, 
                    { 684, 130, 0 }, 
                    { 685, 209, 0 }
                };
                break;
            case 30:
                loadMap("30.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 582, 642, 10, 58, 100, 0, 0, 0 }, 
                    {  34,  18, 110,  18, 31, 227, 310, 0}
                };
                break;
            case 31:
                loadMap("31.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 210, 334, 63,  16, 30,  63,  62, 0}, 
                    { 201,  16, 56,  16, 100, 0, 0, 1 }
                };
                break;
            case 40:
                loadMap("40.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    {  0, 576, 10, 56, 100, 0, 0, 0 }, 
                    {  0, 130, 10, 66, 41, 287, 131, 0}
                };
                break;
            case 41:
                loadMap("41.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 310, 146, 10,  46, 40,  17, 106, 0}, 
                    {   0, 143, 10,  37, 42, 287, 131, 1}
                };
                break;
            case 42:
                // Map files are not always named after the level: 42 reuses 41.dat, levels 51, 53,
                // 55 and 60 share 60.dat, 52 loads 51.dat and 54 loads 52.dat, and only the exit
                // tables differ.
                loadMap("41.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 310, 146, 10,  46, 41,  20, 133, 0}, 
                    {   0, 143, 10,  37, 100, 0, 0, 1 }
                };
                break;
            case 50:
                loadMap("50.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    {   0, 742, 10, 107, 100, 0, 0, 0 }, 
                    { 270,  13, 49,  13, 51, 409, 72, 0}
                };
                break;
            case 51:
                loadMap("60.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 435, 78, 13, 30, 50, 287, 56, 0}, 
                    {   0, 316, 11, 221, 52, 760, 541, 1}
                };
                break;
            case 52:
                loadMap("51.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 789, 563, 11, 68, 51,  17, 206, 0}, 
                    {   0, 148, 10, 93, 53, 409, 72, 0}
                };
                tents = new short[][] {
                    { 481, 464, 0 }, 
                    { 624, 465, 0 }, 
                    { 496, 576, 0 }, 
                    { 625, 576, 0 }
                };
                break;
            case 53:
                loadMap("60.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 435, 78, 13, 30, 52, 18, 114, 0}, 
                    {   0, 316, 11, 221, 54, 131, 617, 1}
                };
                break;
            case 54:
                loadMap("52.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    {  96,  637, 95,  14, 53,  17, 206, 0}, 
                    { 368,   10, 96,  10, 55, 409, 72, 0}
                };
                break;
            case 55:
                loadMap("60.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 435, 78, 13, 30, 54, 408, 57, 0}, 
                    {   0, 316, 11, 221, 100, 0, 0, 1 }
                };
                break;
            case 60:
                loadMap("60.dat");
                DrawQueue.loadMapImages(tileImageNames, 1);
                exits = new short[][] {
                    { 435, 78, 13, 30, 100, 0, 0, 0}, 
                    {   0, 316, 11, 221, -1, 0, 0, 1}
                };
                break;
        }
        // The view is centred once the new grid size is known, so the clamp uses the new map's
        // bounds.
        scrollTo(game.player.x + 7, game.player.y);
    }

    // 전체 맵을 화면에 그림
    public void paint(Graphics graphics) {
        renderView(graphics, viewX, viewY);
        // renderView leaves the clip on its last blit piece, so the clip is reset to the whole
        // view before objects are queued.
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        drawSprites();
    }

    // 스프라이트와 엔티티 그리기
    public void drawSprites() {
        switch (levelId) {
            case 0:
                // The third argument is added to each object's y to form the value handed to
                // DrawQueue, so at equal y a larger depth gives a larger value; only levels 0, 11,
                // 20, 21 and 52 queue anything.
                drawEntities(DrawQueue.treeImageId, trees, 100);
                drawEntities(DrawQueue.houseImageId, houses, 100);
                drawNpcs();
                break;
            case 11:
                drawEntities(DrawQueue.tentImageId, tents, 100);
                drawEntities(DrawQueue.tigerImageId, statues, -100);
                break;
            case 20:
                drawEntities(DrawQueue.treeImageId, trees, 100);
                drawEntities(DrawQueue.doorImageId, gates, 100);
                break;
            case 21:
                drawEntities(DrawQueue.treeImageId, trees, 100);
                drawEntities(DrawQueue.doorImageId, gates, 100);
                drawEntities(DrawQueue.lionImageId, statues, 25);
                break;
            case 52:
                drawEntities(DrawQueue.tentImageId, tents, 100);
                break;
        }
    }

    // 맵을 특정 위치로 스크롤
    public void scrollTo(int centerX, int centerY) {
        // The view is placed so the point sits 82 px right and 116 px below its corner, then
        // clamped. Example: 40 columns of 16 px, viewWidth 176 and centerX 600 give 518, clamped
        // to 640-176=464. Max runs before min, so a map narrower than the view gives a negative
        // offset.
        int offsetX = 82;
        int offsetY = 116;
        viewX = (short) (centerX - offsetX);
        viewX = (short) Math.max(viewX, ORIGIN);
        viewX = (short) Math.min(viewX, mapCells[0] * tileWidth - viewWidth);
        viewY = (short) (centerY - offsetY);
        viewY = (short) Math.max(viewY, ORIGIN);
        viewY = (short) Math.min(viewY, mapCells[1] * tileHeight - viewHeight);
    }

    // 해당 위치가 통과 가능한지 확인
    public boolean isClear(int x, int y) {
        // A spot with no tile (-1) counts as clear; otherwise its frame's flag entry is tested at
        // bit 10. tiles must be loaded, because this method, unlike the next two, has no null
        // check.
        if (tileAt(x, y) != -1 && !DrawQueue.getBit(tileFlags[getTileFrame(tileAt(x, y))], (byte) 10)) {
            return false;
        }
        return true;
    }

    // 해당 위치에 진입 가능한지 확인
    public final boolean canEnter(int x, int y) {
        if (tiles == null) {
            return true;
        }
        // Same test as isClear but on bit 11, and an unloaded map lets every spot through.
        if (tileAt(x, y) != -1 && !DrawQueue.getBit(tileFlags[getTileFrame(tileAt(x, y))], (byte) 11)) {
            return false;
        }
        return true;
    }

    // 사각형 충돌 테스트
    public boolean checkCollision(int x, int y, int w, int h, short[][] entities, int entityW, int entityH, int dirX, int dirY) {
        // Checks the rectangles in order and stops at the first overlap. Horizontal movement takes
        // priority over vertical. Example: moving right with x=100 and w=10 into an object at
        // x=105 gives hitX=105-10-1=94.
        hitX = (short) x;
        hitY = (short) y;
        if (entities != null) {
            for (int idx = 0; idx < entities.length; idx++) {
                if (DrawQueue.rectsOverlap(x, y, w, h, entities[idx][0], entities[idx][1], entityW, entityH)) {
                    if (dirX != 0) {
                        if (dirX > 0) {
                            hitX = (short) (entities[idx][0] - w - 1);
                        } else {
                            hitX = (short) (entities[idx][0] + entityW + 1);
                        }
                    } else if (dirY > 0) {
                        hitY = (short) (entities[idx][1] - entityH - 1);
                    } else if (dirY < 0) {
                        hitY = (short) (entities[idx][1] + h + 1);
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // 해당 위치에 적이 진입 가능한지 확인
    public boolean canEnemyEnter(int x, int y) {
        if (tiles == null) {
            return true;
        }
        // Same pattern as canEnter, using bit 12.
        if (tileAt(x, y) != -1 && !DrawQueue.getBit(tileFlags[getTileFrame(tileAt(x, y))], (byte) 12)) {
            return false;
        }
        return true;
    }

    // 해당 위치의 타일 ID 반환
    private byte tileAt(int x, int y) {
        // Uses integer division, so x=40 and y=100 with 16-px tiles and 50 rows give index
        // 2*50+6=106; any index outside the array returns -1.
        int index = x / tileWidth * mapCells[1] + y / tileHeight;
        if (index >= 0 && index < tiles.length) {
            return tiles[index];
        }
        return -1;
    }

    // 타일 ID에서 그룹 추출
    public static int getTileGroup(int tile) {
        // Takes bits 6–7, so 0xC5 gives 3.
        return tile >> 6 & 3;
    }

    // 타일 ID에서 반전 여부 추출
    public static int getTileMirror(int tile) {
        // Shifting left 1 then right 7 leaves bit 6, the low bit of the group, so 0x45 gives 1.
        return tile << 1 >> 7 & 1;
    }

    // 타일 ID에서 프레임 번호 추출
    public static int getTileFrame(int tile) {
        // The low six bits select one of up to 64 entries in tileFlags and the tile images.
        return tile & 63;
    }

    // 엔티티 그룹을 큐에 추가
    public void drawEntities(int imageId, short[][] entities, int depth) {
        for (int idx = 0; idx < entities.length; idx++) {
            // 36 equals Graphics.BOTTOM | Graphics.LEFT, and any non-zero third field becomes flag
            // 1.
            DrawQueue.drawImage(imageId, entities[idx][0], entities[idx][1], 36, entities[idx][2] == 0 ? (byte) 0 : (byte) 1, entities[idx][1] + depth);
        }
    }

    // short 배열 데이터로 레이어 그룹을 큐에 추가
    public void drawLayer(int imageId, short[] data, short[][] entities, int depth) {
        for (int idx = 0; idx < entities.length; idx++) {
            // Same queuing as drawEntities, but with a region array and never mirrored.
            DrawQueue.drawImageShorts(imageId, entities[idx][0], entities[idx][1], data, 36, (byte) 0, entities[idx][1] + depth);
        }
    }

    // .dat 파일에서 맵 데이터를 로드
    public void loadMap(String filename) {
        tiles = null;
        tileFlags = null;
        // File layout: column byte, row byte, tile width byte, tile height byte, columns*rows tile
        // bytes, a short count, then count entries of a length-prefixed name and a short flag
        // word.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(filename));
        try {
            mapCells[0] = DrawQueue.toUnsigned(stream.readByte());
            mapCells[1] = DrawQueue.toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            // The grid size is the product of the two counts read through DrawQueue.toUnsigned.
            tiles = new byte[mapCells[0] * mapCells[1]];
            stream.readFully(tiles);
            short count = stream.readShort();
            tileImageNames = new String[count];
            tileFlags = new short[count];
            for (int idx = 0; idx < count; idx++) {
                byte[] nameBytes = new byte[stream.readByte()];
                stream.readFully(nameBytes);
                // The name bytes are decoded with the platform's default encoding.
                tileImageNames[idx] = new String(nameBytes);
                tileFlags[idx] = stream.readShort();
            }
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
            }
        }
    }

    // 렌더링 버퍼 초기화
    void initBuffer() {
        if (buffer == null) {
            needsRedraw = true;
            // The buffer is sized for 16-px tiles regardless of what a map file sets later. The
            // view plus two tiles is rounded down to a multiple of 16: 176+32=208 stays 208, while
            // 170+32=202 becomes 192. The mask rounds correctly only when the tile size is a power
            // of two.
            tileWidth = 16;
            tileHeight = 16;
            bufferWidth = viewWidth + tileWidth * 2 & ~(tileWidth - 1);
            bufferHeight = viewHeight + tileHeight * 2 & ~(tileHeight - 1);
            buffer = Image.createImage(bufferWidth, bufferHeight);
        }
    }

    // 버퍼에서 화면으로 이미지 복사
    void blitBuffer(Graphics graphics, int sx, int sy, int width, int height, int destX, int destY) {
        // The clip limits drawing to the destination piece, and the whole buffer is shifted so
        // buffer point (sx, sy) lands on that piece's corner; 20 is Graphics.TOP | Graphics.LEFT.
        graphics.setClip(destX + viewX, destY + viewY, width, height);
        graphics.drawImage(buffer, destX + viewX - sx, destY + viewY - sy, 20);
    }

    // 맵을 화면에 렌더링
    void renderView(Graphics graphics, int x, int y) {
        Graphics bufGraphics = buffer.getGraphics();
        // Tile ranges are inclusive and reach one tile past the view, so a partly visible tile at
        // each edge is covered.
        int startCol = x / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = y / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;
        if (needsRedraw) {
            needsRedraw = false;
            renderTiles(bufGraphics, startCol, startRow, endCol, endRow);
            cachedCol = startCol;
            cachedRow = startRow;
            cachedRight = endCol;
            cachedBottom = endRow;
        }
        // On a horizontal scroll only the columns between the old and new ranges are painted, over
        // the new row range; moving right paints from cachedRight+1 to endCol, and moving left
        // paints from startCol to cachedCol-1.
        if (cachedCol != startCol) {
            int fromCol;
            int toCol;
            if (cachedCol < startCol) {
                fromCol = cachedRight + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = cachedCol - 1;
            }
            renderTiles(bufGraphics, fromCol, startRow, toCol, endRow);
            cachedCol = startCol;
            cachedRight = endCol;
        }
        // Vertical scrolling works the same way over the full new column range, so a diagonal move
        // paints both strips.
        if (cachedRow != startRow) {
            int fromRow;
            int toRow;
            if (cachedRow < startRow) {
                fromRow = cachedBottom + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = cachedRow - 1;
            }
            renderTiles(bufGraphics, startCol, fromRow, endCol, toRow);
            cachedRow = startRow;
            cachedBottom = endRow;
        }
        // Maps the view's corners into the wrapping buffer. When the end is not past the start,
        // the view crosses the buffer's seam and is copied in pieces. Example: bufferWidth 208,
        // x=100, viewWidth 176 give sx=100 and ex=68, so 108 px are copied from 100 and then 68 px
        // from 0 to screen x 108.
        int sx = x % bufferWidth;
        int sy = y % bufferHeight;
        int ex = (x + viewWidth) % bufferWidth;
        int ey = (y + viewHeight) % bufferHeight;
        if (ex > sx) {
            if (ey > sy) {
                blitBuffer(graphics, sx, sy, viewWidth, viewHeight, ORIGIN, ORIGIN);
            } else {
                blitBuffer(graphics, sx, sy, viewWidth, viewHeight - ey, ORIGIN, ORIGIN);
                blitBuffer(graphics, sx, ORIGIN, viewWidth, ey, ORIGIN, viewHeight - ey);
            }
        } else if (ey > sy) {
            blitBuffer(graphics, sx, sy, viewWidth - ex, viewHeight, ORIGIN, ORIGIN);
            blitBuffer(graphics, ORIGIN, sy, ex, viewHeight, viewWidth - ex, ORIGIN);
        } else {
            blitBuffer(graphics, sx, sy, viewWidth - ex, viewHeight - ey, ORIGIN, ORIGIN);
            blitBuffer(graphics, sx, ORIGIN, viewWidth - ex, ey, ORIGIN, viewHeight - ey);
            blitBuffer(graphics, ORIGIN, sy, ex, viewHeight - ey, viewWidth - ex, ORIGIN);
            blitBuffer(graphics, ORIGIN, ORIGIN, ex, ey, viewWidth - ex, viewHeight - ey);
        }
    }

    // 개별 타일을 렌더링 버퍼에 그림
    void renderTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        // Tiles are written at their world position modulo the buffer size, and x and py wrap back
        // by one buffer length, so a range that crosses the buffer's edge continues from its
        // start.
        int py = startRow * tileHeight % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int x = startCol * tileWidth % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                byte tile = tileAt(col * tileWidth, row * tileHeight);
                int frame = getTileFrame(tile);
                int group = getTileGroup(tile);
                if (tile != -1) {
                    graphics.setClip(x, py, tileWidth, tileHeight);
                    // Image ids start at 200 plus the frame, and the group is passed along with
                    // it; the clip is reset right after so the next tile is not confined.
                    DrawQueue.drawImageRegion(graphics, 200 + frame, x, py, ORIGIN, ORIGIN, tileWidth, tileHeight, 20, group);
                    graphics.setClip(viewX, viewY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                } else {
                    graphics.setClip(x, py, tileWidth, tileHeight);
                    // 16711680 is 0xFF0000, so a spot with no tile shows as solid red.
                    graphics.setColor(16711680);
                    graphics.fillRect(x, py, tileWidth, tileHeight);
                    graphics.setClip(viewX, viewY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                }
                x += tileWidth;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            py += tileHeight;
            if (py >= bufferHeight) {
                py -= bufferHeight;
            }
        }
    }

    // 화면을 검은색으로 지움
    public void clearView(Graphics graphics) {
        // Fills the view rectangle in world coordinates with black.
        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
    }

    // 보너스 아이템 그리기
    public void drawActors(Graphics graphics, short[][] statues) {
        for (int idx = 0; idx < statues.length; idx++) {
            // Each actor's third field selects an actorFrames row, and its y plus 15 is passed as
            // the last argument.
            DrawQueue.addImageBytes(DrawQueue.npcImageId, statues[idx][0], statues[idx][1], actorFrames[statues[idx][2]], 36, (byte) 0, statues[idx][1] + 15);
        }
    }

    // 적 그리기
    public void drawPets(Graphics graphics, short[][] pets) {
        for (int idx = 0; idx < pets.length; idx++) {
            // The counter modulo 3 picks the frame and a non-zero variant moves to the second
            // strip. Example: counter 7 with variant 1 gives 1+3=4, the row {19,15,19,15}; the
            // direction field mirrors the frame.
            DrawQueue.addImageBytes(DrawQueue.petImageId, pets[idx][0], pets[idx][1], petFrames[pets[idx][2] % 3 + (pets[idx][4] == 0 ? 0 : 3)], 36, pets[idx][3] == 0 ? (byte) 0 : (byte) 1, pets[idx][1] + 15);
        }
    }

    // 적의 왕복 애니메이션
    public void animate(short[][] pets) {
        // Each call moves a pet 8 px in its direction and increments its counter; once the counter
        // passes 35 the direction flips and the counter resets. Starting from 0 a leg lasts 36
        // calls (288 px), while a pet starting at 3 turns after 33.
        for (int idx = 0; idx < pets.length; idx++) {
            if (pets[idx][3] == 0) {
                pets[idx][0] += 8;
            } else {
                pets[idx][0] -= 8;
            }
            if (++pets[idx][2] > 35) {
                pets[idx][3] = (short) (pets[idx][3] == 0 ? 1 : 0);
                pets[idx][2] = 0;
            }
        }
    }

    /**
     * Picks one of three images from each NPC's type field, so any other type keeps image id 0,
     * and passes y plus 20 along with it.
     */
    public void drawNpcs() {
        for (int idx = 0; idx < npcs.length; idx++) {
            int imageId = 0;
            switch (npcs[idx][2]) {
                case 0:
                    imageId = DrawQueue.npc1ImageId;
                    break;
                case 1:
                    imageId = DrawQueue.npc2ImageId;
                    break;
                case 2:
                    imageId = DrawQueue.npc3ImageId;
                    break;
            }
            DrawQueue.drawImage(imageId, npcs[idx][0], npcs[idx][1], 36, (byte) 0, npcs[idx][1] + (26 - 6));
        }
    }
}
