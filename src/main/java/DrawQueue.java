/*
 * Loads game images by their position in a name table and caches them, cuts map tile sets out of
 * larger images, and records draw commands into a ring of 200 slots held in parallel static
 * arrays. Each add method first culls against the current view through isVisible. It then fills
 * the fields of slot nextSlot and calls advanceQueue, which appends that slot number to
 * orderQueue. Later, drawEntry replays one slot onto a Graphics, choosing the primitive by
 * entryType; image entries go through drawImageRegion. All state is static, so every caller shares
 * one queue and one set of caches.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public final class DrawQueue {

    // ── Image name table ─────────────────────────────────────────────────────
    public static final int IMAGE_SLOTS = 200;
    /**
     * The position of each name is its image id: getImage loads name i from /images/<name>.png
     * into imageCache[i]. The array holds 61 names, ids 0 to 60.
     */
    public static final String[] imageNames = {
        "country", "cp", "deadeff", "dizzy", "door", "ehf",
        "enemy_0", "enemy_0_1",
        "enemy_1", "enemy_1_1", "enemy_1_2", "enemy_1_3",
        "enemy_2", "enemy_2_1", "enemy_2_2", "enemy_2_3",
        "enemy_3", "enemy_3_1", "enemy_3_2", "enemy_3_3",
        "enemy_4", "enemy_4_1", "enemy_4_2", "enemy_4_3",
        "frame", "full", "hiteffect", "house", "icon", "interface",
        "interlude", "item", "itemIcon", "light", "lion", "loading",
        "menu", "menu_shadow", "menubg", "midmenu", "money", "monternet",
        "music", "npc", "npc1", "npc2", "npc3", "num", "num1", "pet",
        "role", "rolebg", "rotate", "select", "sell", "sp", "statusIcon",
        "tent", "tiger", "to", "tree"
    };

    // Image index constants (order matters — index into imageNames)
    public static final byte countryImageId    =  0;
    /**
     * Each constant must equal the position of its name in imageNames; cp is the second name, so
     * its id is 1. Inserting a name shifts every later id, and these constants would then have to
     * shift with it.
     */
    public static final byte cpImageId         =  1;
    public static final byte deadeffImageId    =  2;
    public static final byte dizzyImageId      =  3;
    public static final byte doorImageId      =  4;
    public static final byte ehfImageId       =  5;
    public static final byte enemy0ImageId    =  6;
    public static final byte enemy01ImageId   =  7;
    public static final byte enemy1ImageId    =  8;
    public static final byte enemy11ImageId   =  9;
    public static final byte enemy12ImageId   = 10;
    public static final byte enemy13ImageId   = 11;
    public static final byte enemy2ImageId    = 12;
    public static final byte enemy21ImageId   = 13;
    public static final byte enemy22ImageId   = 14;
    public static final byte enemy23ImageId   = 15;
    public static final byte enemy3ImageId    = 16;
    public static final byte enemy31ImageId   = 17;
    public static final byte enemy32ImageId   = 18;
    public static final byte enemy33ImageId   = 19;
    public static final byte enemy4ImageId    = 20;
    public static final byte enemy41ImageId   = 21;
    public static final byte enemy42ImageId   = 22;
    public static final byte enemy43ImageId   = 23;
    public static final byte frameImageId     = 24;
    public static final byte fullImageId      = 25;
    public static final byte hiteffectImageId = 26;
    public static final byte houseImageId     = 27;
    public static final byte iconImageId      = 28;
    public static final byte interfaceImageId = 29;
    public static final byte interludeImageId = 30;
    public static final byte itemImageId      = 31;
    public static final byte itemIconImageId  = 32;
    public static final byte lightImageId     = 33;
    public static final byte lionImageId      = 34;
    public static final byte loadingImageId   = 35;
    public static final byte menuImageId      = 36;
    public static final byte menuShadowImageId= 37;
    public static final byte menubgImageId    = 38;
    public static final byte midmenuImageId   = 39;
    public static final byte moneyImageId     = 40;
    public static final byte monternetImageId = 41;
    public static final byte musicImageId     = 42;
    public static final byte npcImageId       = 43;
    public static final byte npc1ImageId      = 44;
    public static final byte npc2ImageId      = 45;
    public static final byte npc3ImageId      = 46;
    public static final byte numImageId       = 47;
    public static final byte num1ImageId      = 48;
    public static final byte petImageId       = 49;
    public static final byte roleImageId      = 50;
    public static final byte rolebgImageId    = 51;
    public static final byte rotateImageId    = 52;
    public static final byte selectImageId    = 53;
    public static final byte sellImageId      = 54;
    public static final byte spImageId        = 55;
    public static final byte statusIconImageId= 56;
    public static final byte tentImageId      = 57;
    public static final byte tigerImageId     = 58;
    public static final byte toImageId        = 59;
    public static final byte treeImageId      = 60;

    public static final int MAP_TILE_COUNT = 20;
    public static final int MAP_TILE_SIZE  = 36;


    /**
     * One entry per name, filled lazily by getImage; null means the image was never loaded, failed
     * to load or was dropped by clearImage.
     */
    private static Image[] imageCache    = new Image[imageNames.length];
    /**
     * Four variants per image, indexed by transform code 0 to 3. Entry 0 is never filled, because
     * getTransformedImage returns the base image for code 0.
     */
    private static Image[][] altImageCache = new Image[imageNames.length][4];
    /**
     * Up to 10 tile sets, each filled by loadMapImages or buildMapTiles. getMapImage addresses
     * tile t of set s with the combined index s * 200 + t.
     */
    private static Image[][] mapImages   = new Image[10][];

    // ── Id kinds ──────────────────────────────────────────────────────────────
    public static final byte kindNone  = 0;
    public static final byte kindOne   = 1;
    public static final byte kindTwo   = 2;
    public static final byte kindThree = 3;

    public static final byte AnchorCenter = 3;
    public static final byte AnchorLeft   = 4;
    public static final byte AnchorRight  = 5;
    public static final byte AnchorTop    = 0;
    public static final byte AnchorMiddle = 1;
    public static final byte AnchorBottom = 2;

    // ── Draw queue ────────────────────────────────────────────────────────────
    public static final int QUEUE_SIZE = 200;
    /**
     * Slot the next add method writes into; advanceQueue wraps it from 199 back to 0, so slots are
     * reused ring-style.
     */
    static int nextSlot = 0;
    /**
     * Slot numbers in the order they were queued; queueTail is the position that receives the next
     * one.
     */
    public static int[] orderQueue = new int[QUEUE_SIZE];
    /**
     * Only advanceQueue changes it, by incrementing; nothing in this class resets it.
     */
    public static short queueTail = 0;

    // ── Per-slot state arrays (same length as orderQueue) ─────────────────────
    static short[] clipX        = new short[QUEUE_SIZE];
    static short[] clipY        = new short[QUEUE_SIZE];
    static short[] clipWidth    = new short[QUEUE_SIZE];
    static short[] clipHeight   = new short[QUEUE_SIZE];
    static short[] posX         = new short[QUEUE_SIZE];
    static short[] posY         = new short[QUEUE_SIZE];
    /**
     * For line entries (type 3), shapeWidth and shapeHeight hold the end point passed to drawLine
     * rather than a size.
     */
    static short[] shapeWidth   = new short[QUEUE_SIZE];
    static short[] shapeHeight  = new short[QUEUE_SIZE];
    /**
     * Round rectangles (type 0) use these as corner arc sizes; arcs (type 2) pass them to fillArc
     * or drawArc as start angle and arc angle in degrees.
     */
    static short[] arcWidth     = new short[QUEUE_SIZE];
    static short[] arcHeight    = new short[QUEUE_SIZE];
    /**
     * Written by every add method but never read inside this class.
     */
    static short[] depthValue   = new short[QUEUE_SIZE];
    static short[] imageIndex   = new short[QUEUE_SIZE];
    static int[]   anchorValue  = new int[QUEUE_SIZE];
    /**
     * Queue transform code 0 to 3; drawImageRegion converts it to a drawRegion transform.
     */
    static byte[]  transformValue = new byte[QUEUE_SIZE];
    static boolean[] fillFlag   = new boolean[QUEUE_SIZE];
    static int[]   colorValue   = new int[QUEUE_SIZE];
    static String[] textValue   = new String[QUEUE_SIZE];
    /**
     * Selects the branch in drawEntry: 0 round rectangle, 1 rectangle, 2 arc, 3 line, 4 text, 5
     * image. Image add methods always write 5; the other add methods take the type from their
     * caller.
     */
    static byte[]  entryType    = new byte[QUEUE_SIZE];


    public static final byte ANCHOR_15 = 0x0F;
    public static final byte ANCHOR_14 = 0x0E;
    public static final byte ANCHOR_13 = 0x0D;
    public static final byte ANCHOR_12 = 0x0C;
    public static final byte ANCHOR_11 = 0x0B;
    public static final byte ANCHOR_10 = 0x0A;
    public static final byte ANCHOR_9  = 0x09;
    public static final byte ANCHOR_8  = 0x08;
    public static final byte ANCHOR_7  = 0x07;
    public static final byte ANCHOR_6  = 0x06;
    public static final byte ANCHOR_5  = 0x05;
    public static final byte ANCHOR_4  = 0x04;
    public static final byte ANCHOR_3  = 0x03;
    public static final byte ANCHOR_2  = 0x02;
    public static final byte ANCHOR_1  = 0x01;
    public static final byte ANCHOR_0  = 0x00;

    // ─────────────────────────────────────────────────────────────────────────
    // IMAGE CACHE
    // ─────────────────────────────────────────────────────────────────────────

    public static Image getImage(int imageId) {
        // When loadImage fails it returns null, the slot stays null, and each later call tries to
        // load the resource again. An id outside 0 to 60 throws ArrayIndexOutOfBoundsException.
        Image cached = imageCache[imageId];
        if (cached == null) {
            imageCache[imageId] = loadImage(imageNames[imageId]);
            cached = imageCache[imageId];
        }
        return cached;
    }
   
    /**
     * Code 0 returns the base image without caching it. Codes 1, 2 and 3 build a mirrored,
     * vertically flipped or 180-degree rotated copy once and keep it. A code outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException, since each inner array has length 4. clearImage does not
     * empty this cache, so variants stay held after their base image is dropped.
     */
    public static Image getTransformedImage(int id, int transform) {
        Image base = getImage(id);
        Image transformed = altImageCache[id][transform];
        if (transformed == null) {
            switch (transform) {
                case 0: return base;
                case 1: altImageCache[id][transform] = mirrorImage(base);  break;
                case 2: altImageCache[id][transform] = flipImage(base); break;
                case 3: altImageCache[id][transform] = rotateImage(base);  break;
                default: break;
            }
        }
        return altImageCache[id][transform];
    }
    
    public static Image getMapImage(int index){
    	// Splits a combined index into set and tile: index 403 selects set 2, tile 3. The set must
    	// have been built first, or the lookup fails on a null array.
    	return mapImages[index / 200][index % 200];
    }
    
    /**
     * Loads /images/map/<name>.png for each name into set idx, which must be 0 to 9. An
     * IOException leaves that tile null and loading continues with the next name. The method
     * always returns null, so callers reach the tiles only through getMapImage.
     */
    public static Image[] loadMapImages(String[] names, int idx) {
    	mapImages[idx] = new Image[names.length];
        for (int j = 0; j < names.length; j++) {
            
			try {
				mapImages[idx][j] = Image.createImage("/images/map/"+names[j]+".png");
			} catch (IOException e) {
				
			}
        }
        return null;
    }
    
    public static Image mirrorImage(Image src){
        // Transform 2 is the MIDP Sprite.TRANS_MIRROR value, a left-right mirror.
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(),2);
    }
    public static Image flipImage(Image src) {
        // Transform 1 is Sprite.TRANS_MIRROR_ROT180, which amounts to an upside-down flip.
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(),1);
    }
    public static Image rotateImage(Image src) {
        // Transform 3 is Sprite.TRANS_ROT180.
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(),3);
    }
    /**
     * MIDP creates this image mutable and filled with white, so it can be drawn into through
     * getGraphics.
     */
    public static Image createBlankImage(int w, int h) {
        return Image.createImage(w, h);
    }
    /**
     * A missing resource, or any other exception, prints its stack trace and yields null instead
     * of propagating.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Each tileDefs row is {x, y, width, height} within the source image. The source is released
     * through clearImage only after every tile has been cut; clearing it earlier would make the
     * next getImage call in the loop reload it. A later getImage on the same id reloads the sheet
     * from its resource.
     */
    public static void buildMapTiles(int sourceImageId, short[][] tileDefs, int idx) {
        mapImages[idx] = new Image[tileDefs.length];  
        for (int i = 0; i < tileDefs.length; i++) {
            mapImages[idx][i] = Image.createImage(
                getImage(sourceImageId), tileDefs[i][0], tileDefs[i][1], tileDefs[i][2], tileDefs[i][3], 0);
 
        }
        clearImage(sourceImageId);
    }
    
    /**
     * Tile rectangles are stored as bytes and read as 0 to 255 through toUnsigned, so a stored -56
     * means 200. The caller owns sourceImage, so nothing is released here.
     */
    public static void buildMapTilesFromBytes(Image sourceImage, byte[][] tileDefs, int idx) { 
        mapImages[idx] = new Image[tileDefs.length];  
        for (int i = 0; i < tileDefs.length; i++) {
            mapImages[idx][i] = Image.createImage(
                sourceImage, toUnsigned(tileDefs[i][0]), toUnsigned(tileDefs[i][1]),toUnsigned( tileDefs[i][2]), toUnsigned(tileDefs[i][3]), 0);
        }
    }

    
    /**
     * Reinterprets a signed byte as unsigned: -1 becomes 255, -128 becomes 128, and 100 stays 100.
     */
    public static  int toUnsigned(byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }
    /**
     * Only the base cache is cleared; transformed variants in altImageCache stay held.
     */
    public static void clearImage(int id) {
        imageCache[id] = null;
    }
    /**
     * Also replaces mapImages with 10 empty sets, so every tile set has to be rebuilt before
     * getMapImage is used again.
     */
    public static void clearAllImages() {
        for (int i = 0; i < imageCache.length; i++) {
            clearImage(i);
        }
        mapImages = new Image[10][];
    }
    /**
     * Unlike the shape and image adders, this skips isVisible, so text always takes a slot.
     * drawEntry renders the text only when type is 4.
     */
    public static void drawText(byte type, String message, int x, int y, int anchor, int color, int depth) {
        textValue[nextSlot]   = message;
        entryType[nextSlot]  = type;
        posX[nextSlot]        = (short) x;
        posY[nextSlot]        = (short) y;
        anchorValue[nextSlot] = anchor;
        colorValue[nextSlot]  = color;
       
        depthValue[nextSlot]  = (short) depth;
        advanceQueue();
    }
    /**
     * The fields are written and a slot is used only when isVisible accepts the rectangle. The arc
     * fields are not written and keep the slot's earlier values.
     */
    public static void drawRect(byte type, int x, int y, int width, int height,
                               boolean filled, int anchor, int color, int depth) {
        if (isVisible(x, y, width, height, anchor)) {
            entryType[nextSlot]   = type;
            posX[nextSlot]         = (short) x;
            posY[nextSlot]         = (short) y;
            shapeWidth[nextSlot]  = (short) width;
            shapeHeight[nextSlot] = (short) height;
            anchorValue[nextSlot] = anchor;
            colorValue[nextSlot]  = color;
            fillFlag[nextSlot]    = filled;
          
            depthValue[nextSlot]  = (short) depth;
            advanceQueue();
        }
    }
    /**
     * Writes the arc fields as well, which types 0 and 2 read in drawEntry; for type 2 they are
     * the start and sweep angles.
     */
    public static void addFilledShapeFull(byte type, int x, int y, int width, int height, int arcWidthParam, int arcHeightParam,
                                   boolean filled, int anchor, int color, int depth) {
        if (isVisible(x, y, width, height, anchor)) {
            entryType[nextSlot]   = type;
            posX[nextSlot]         = (short) x;
            posY[nextSlot]         = (short) y;
            shapeWidth[nextSlot]  = (short) width;
            shapeHeight[nextSlot] = (short) height;
            
            arcWidth[nextSlot]   = (short) arcWidthParam;
            arcHeight[nextSlot]  = (short) arcHeightParam;
            
            fillFlag[nextSlot]    = filled;
            anchorValue[nextSlot] = anchor;
            colorValue[nextSlot]  = color;
           
            depthValue[nextSlot]  = (short) depth;
            advanceQueue();
        }
    }
    /**
     * Leaves fillFlag and the arc fields as the slot last held them.
     */
    public static void addShape(byte type, int x, int y, int width, int height, int anchor, int color, int depth) {
        if (isVisible(x, y, width, height, anchor)) {
            entryType[nextSlot]   = type;
            posX[nextSlot]         = (short) x;
            posY[nextSlot]         = (short) y;
            shapeWidth[nextSlot]  = (short) width;
            shapeHeight[nextSlot] = (short) height;
            anchorValue[nextSlot] = anchor;
            colorValue[nextSlot]  = color;
            
            depthValue[nextSlot]  = (short) depth;
            advanceQueue();
        }
    }
    /**
     * Queues the whole image as a region from 0,0 at full size. Its first getImage call loads and
     * caches the image, so the calls after it are cache hits.
     */
    public static void drawImage(int imageId, int x, int y, int anchor, byte transform, int depth) {
        if (isVisible(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchor)) {
            imageIndex[nextSlot]     = (short) imageId;
            posX[nextSlot]            = (short) x;
            posY[nextSlot]            = (short) y;
            clipX[nextSlot]           = 0;
            clipY[nextSlot]           = 0;
            clipWidth[nextSlot]      = (short) getImage(imageId).getWidth();
            clipHeight[nextSlot]     = (short) getImage(imageId).getHeight();
            anchorValue[nextSlot]    = anchor;
            transformValue[nextSlot] = transform;
          
            depthValue[nextSlot]     = (short) depth;
            entryType[nextSlot]     = 5;
            advanceQueue();
        }
    }
    /**
     * Visibility is tested with the clip size, since only that region of the image is drawn.
     */
    public static void addImageClip(int imageId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, byte transform,  int depth) {
        
        if (isVisible(x, y, clipWidth, clipHeight, anchor)) {
            imageIndex[nextSlot]     = (short) imageId;
            posX[nextSlot]            = (short) x;
            posY[nextSlot]            = (short) y;
            // The parameters shadow the static arrays of the same names, so the arrays need the
            // class qualifier here.
            DrawQueue.clipX[nextSlot] = (short) clipX;
            DrawQueue.clipY[nextSlot] = (short) clipY;
            DrawQueue.clipWidth[nextSlot]  = (short) clipWidth;
            DrawQueue.clipHeight[nextSlot] = (short) clipHeight;
            anchorValue[nextSlot]    = anchor;
            transformValue[nextSlot] = transform;
            
            depthValue[nextSlot]     = (short) depth;
            entryType[nextSlot]     = 5;
            advanceQueue();
        }
    }
    /**
     * clip is {x, y, width, height}. The bytes are widened with their sign, so only 0 to 127 keep
     * their value. A negative clip x or y later makes drawImageRegion skip the draw.
     */
    public static void addImageBytes(int imageId, int x, int y, byte[] clip, int anchor, byte transform, int depth) {
        if (isVisible(x, y, clip[2], clip[3], anchor)) { 
            imageIndex[nextSlot]     = (short) imageId;
            posX[nextSlot]            = (short) x;
            posY[nextSlot]            = (short) y;
            clipX[nextSlot]           = (short) clip[0];
            clipY[nextSlot]           = (short) clip[1];
            clipWidth[nextSlot]      = (short) clip[2];
            clipHeight[nextSlot]     = (short) clip[3];
            anchorValue[nextSlot]    = anchor;
            transformValue[nextSlot] = transform;
            depthValue[nextSlot]     = (short) depth;
            entryType[nextSlot]     = 5;
            advanceQueue();
        }
    }
    /**
     * The clip values are already shorts and are stored without conversion.
     */
    public static void drawImageShorts(int imageId, int x, int y, short[] clip, int anchor, byte transform, int depth) {
        if (isVisible(x, y, clip[2], clip[3], anchor)) {   
            imageIndex[nextSlot]     = (short) imageId;
            posX[nextSlot]            = (short) x;
            posY[nextSlot]            = (short) y;
            clipX[nextSlot]           = clip[0];
            clipY[nextSlot]           = clip[1];
            clipWidth[nextSlot]      = clip[2];
            clipHeight[nextSlot]     = clip[3];
            anchorValue[nextSlot]    = anchor;
            transformValue[nextSlot] = transform;
            depthValue[nextSlot]     = (short) depth;
            entryType[nextSlot]     = 5;
            advanceQueue();
        }
    }
    /**
     * The ints are narrowed to short, so values outside -32768 to 32767 wrap around.
     */
    public static void addImageInts(int imageId, int x, int y, int[] clip, int anchor, byte transform, int depth) {
        if (isVisible(x, y, clip[2], clip[3], anchor)) {   
            imageIndex[nextSlot]     = (short) imageId;
            posX[nextSlot]            = (short) x;
            posY[nextSlot]            = (short) y;
            clipX[nextSlot]           = (short) clip[0];
            clipY[nextSlot]           = (short) clip[1];
            clipWidth[nextSlot]      = (short) clip[2];
            clipHeight[nextSlot]     = (short) clip[3];
            anchorValue[nextSlot]    = anchor;
            transformValue[nextSlot] = transform;
            depthValue[nextSlot]     = (short) depth;
            entryType[nextSlot]     = 5;
            advanceQueue();
        }
    }
    public static void drawImageRegion(Graphics g, int imageIndex, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight,
			int anchor, int trans) {
		// Indices of 200 and above refer to map tile images
		Image image = imageIndex >= 200 ? getMapImage(imageIndex) : getImage(imageIndex);
		// Map the queue's transform code to the drawRegion transform
		int regionTransform = 0;
		// Queue codes 1 and 2 swap to drawRegion values 2 (mirror) and 1 (upside-down flip),
		// matching mirrorImage and flipImage. Code 3 stays 3, and any other code draws
		// untransformed.
		switch (trans) {

		case 1:
			regionTransform = 2;
			break;

		case 2:
			regionTransform = 1;
			break;

		case 3:
			regionTransform = 3;
			break;
		}
		// Trims a region that runs to or past the image edge. With image width 64, clipX 48 and
		// clipWidth 32, clipWidth becomes 16.
		if (clipX + clipWidth >= image.getWidth()) {
			clipWidth = image.getWidth() - clipX;
		}
		if (clipY + clipHeight >= image.getHeight()) {
			clipHeight = image.getHeight() - clipY;
		}
		// A region that starts past the edge comes out of the trim with a width or height of zero
		// or less. With clipX 70 on a 64-wide image, clipWidth becomes -6, and nothing is drawn.
		if (clipWidth <= 0 || clipHeight <= 0 || clipX < 0 || clipY < 0) {
			return;
		}
		g.drawRegion(image, clipX, clipY, clipWidth, clipHeight, regionTransform, x,
				y, anchor);
	}
    /**
     * Positions are world coordinates compared with the view origin LevelMap.viewX and viewY. The
     * anchors are MIDP Graphics sums: 20 is TOP|LEFT, 36 BOTTOM|LEFT, 3 HCENTER|VCENTER, 33
     * BOTTOM|HCENTER and 40 BOTTOM|RIGHT. Any other anchor returns false, so its entry is never
     * queued.
     */
    public static final boolean isVisible(int x, int y, int w, int h, int anchor) {
       
        switch(anchor) {
            // TOP|LEFT: visible while any part overlaps the view. With viewX 100, an item at x 90
            // with width 16 gives -10 > -16 and passes.
            case  20: if (x - LevelMap.viewX > -w && x - LevelMap.viewX < GameCanvas.SCREEN_WIDTH && y - LevelMap.viewY > -h && y - LevelMap.viewY < GameCanvas.SCREEN_HEIGHT) {
				return true;
			}
		        break;
            // BOTTOM|LEFT: y is the bottom edge, so the vertical test needs the bottom below the
            // view top and y - viewY < SCREEN_HEIGHT + h, which means the top lies above the view
            // bottom.
            case  36: if (x - LevelMap.viewX > -w && x - LevelMap.viewX < GameCanvas.SCREEN_WIDTH && y - LevelMap.viewY > 0 && y - LevelMap.viewY < GameCanvas.SCREEN_HEIGHT + h) {
				return true;
			}
		        break;
            // Centered and bottom-center or bottom-right anchors skip culling and always pass.
            case  3:  return true; 
            case  33: return true;
            case  40: return true;
        }
        return false;
    }
    
    /**
     * top1 and top2 arrive as bottom edges; subtracting the height gives the top. The test uses
     * <=, so touching edges count as overlapping. Example: rectangle 1 at left 0, bottom 10, size
     * 5x10 has top 0; rectangle 2 at left 5, bottom 20, size 5x10 has top 10. Then 5 <= 5 and 10
     * <= 10 hold, and the result is true.
     */
    public static boolean rectsOverlap(int left1, int top1, int width1, int height1, int left2, int top2, int width2, int height2) {
        top1 -= height1;
        top2 -= height2;
        return (left1 <= left2 + width2) &&
              (left2 <= left1 + width1) &&
              (top1  <= top2  + height2) &&
              (top2  <= top1  + height1);
    }
    
    public static boolean rectsIntersect(Sprite s1, Sprite s2) {
    	// Uses each Sprite's x and y as left and bottom edge, and its frame and speed fields in
    	// the width and height positions.
    	return rectsOverlap(s1.x, s1.y, s1.frame, s1.speed, s2.x, s2.y, s2.frame, s2.speed); 
    }
    public static void drawText(Graphics g, String message, int x, int y, int anchor, int color) {
        
       
        // The color 0xFFFF00 is not drawn itself; it selects two-tone text. The string is drawn
        // once in a lighter tone, then again in a darker tone clipped to start 8 pixels lower, so
        // the lower part of the glyphs shows the darker tone.
        if (color != 0xFFFF00) {
			g.setColor(color);
			g.drawString(message, x, y, anchor);
		}else{
			g.setClip(LevelMap.viewX, y, GameCanvas.SCREEN_WIDTH, 20);
			g.setColor(0xFFB415);
			g.drawString(message, x, y, anchor);
			g.setClip(LevelMap.viewX, y + 8, GameCanvas.SCREEN_WIDTH, 20);
			g.setColor(0xD98000);
			g.drawString(message, x, y, anchor);
			
			// Restores the clip to the full view rectangle, which replaces any clip the caller had
			// set before.
			g.setClip(LevelMap.viewX, LevelMap.viewY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		}
    }
    private static void advanceQueue() {
    	        // The current slot is recorded before nextSlot moves on. queueTail must be below
    	        // QUEUE_SIZE here, or the store throws ArrayIndexOutOfBoundsException. After the
    	        // 200th entry nextSlot returns to 0, so a 201st entry overwrites slot 0's fields.
    	        orderQueue[queueTail++] = nextSlot;
        nextSlot++;
        if (nextSlot == QUEUE_SIZE) {
            nextSlot = 0;
        }
    }
    /**
     * Renders one slot in whatever order the caller walks orderQueue; an entryType outside 0 to 5
     * draws nothing.
     */
    public static void drawEntry(Graphics g, int slot) {
        int y;
        switch (entryType[slot]) {
            // ── Rounded rectangle
            case 0:
                y = posY[slot];
                // Shapes treat TOP|LEFT as the only top-anchored case; any other anchor makes posY
                // the bottom edge. With posY 100 and height 30, drawing starts at y 70. The
                // horizontal part of the anchor is ignored.
                if (anchorValue[slot] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[slot] - shapeHeight[slot];
                }
                g.setColor(colorValue[slot]);
                if (fillFlag[slot]) {
                    g.fillRoundRect(posX[slot], y, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                } else {
                    g.drawRoundRect(posX[slot], y, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                }
                break;

            // ── Rectangle
            case 1:
                y = posY[slot];
                if (anchorValue[slot] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[slot] - shapeHeight[slot];
                }
                g.setColor(colorValue[slot]);
                if (fillFlag[slot]) {
                    g.fillRect(posX[slot], y, shapeWidth[slot], shapeHeight[slot]);
                } else {
                    g.drawRect(posX[slot], y, shapeWidth[slot], shapeHeight[slot]);
                }
                break;

            // ── Arc
            case 2:
                y = posY[slot];
                if (anchorValue[slot] != (Graphics.TOP | Graphics.LEFT)) {
                    y = posY[slot] - shapeHeight[slot];
                }
                g.setColor(colorValue[slot]);
                if (fillFlag[slot]) {
                    g.fillArc(posX[slot], y, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                } else {
                    g.drawArc(posX[slot], y, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                }
                break;

            // ── Line
            case 3:
                g.setColor(colorValue[slot]);
                // The anchor is ignored; the line runs from posX,posY to the end point stored in
                // the size fields.
                g.drawLine(posX[slot], posY[slot], shapeWidth[slot], shapeHeight[slot]);
                break;

            // ── Text
            case 4:
                // Goes through the Graphics overload of drawText, so the 0xFFFF00 two-tone rule
                // applies here too.
                drawText(g, textValue[slot], posX[slot], posY[slot], anchorValue[slot], colorValue[slot]);
                break;

            // ── Image
            case 5:
                // imageIndex is stored as a short, so combined map-tile indices up to 32767
                // survive the round trip.
                drawImageRegion(g, imageIndex[slot], posX[slot], posY[slot], clipX[slot], clipY[slot], clipWidth[slot], clipHeight[slot],anchorValue[slot], transformValue[slot]);
                break;
        }
    }
    
    public static boolean getBit(short bitfield, byte bit) {
        // Tests bit number bit of the field: 6 is binary 110, so bit 2 gives (6 >> 2) & 1 = 1 and
        // returns true, while bit 0 returns false.
        return ((bitfield >> bit) & 1) == 1;
    }
    

}
