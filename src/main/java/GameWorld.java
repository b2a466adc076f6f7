/*
 * Holds one game session's world state and drives each play frame: the level map, the player, the
 * enemy array built from per-scene tables, and shared lists of effects and pickups. A scene is
 * loaded by calling loadStep with steps 0, 1 and 2 in that order, which clears old data and
 * images, loads the map, places the player and then builds the enemies. Each tick, update() runs
 * combat, respawns, enemy and player movement, pickup collection, camera scroll and the
 * boss-dialogue check. paintScene draws everything, and its door check changes sceneId to start
 * the next load. saveGame and loadGame write and read one fixed sequence of bytes and shorts in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld {
	
	/**
	 * Taken from GameCanvas.instance in the constructor, so the canvas must exist before a
	 * GameWorld is created.
	 */
	GameCanvas canvas;
	 
	/**
	 * 场景地图
	 */ 
	LevelMap scene;
	
	/**
	 * 主角
	 */ 
	Player player;
	
	/**
	 * 敌军
	 */ 
	Soldier[] enemies;
	
	/**
	 * 敌军数据
	 */ 
	short[][] enemyData;
	
	/**
	 * 进度
	 */ 
	byte progress = 1;
	
	/**
	 * 场景ID
	 */ 
	byte sceneId = 0;
	
	/**
	 * Potion count: collectPickups caps it at 9, and checkInteraction treats 9 or more as full.
	 */
	byte potions = 3;
	/**
	 * Static so the static chase routines can share it with the combat rolls. Values go through
	 * ">>> 1" before any "%", which makes them non-negative.
	 */
	static Random random = new Random();
	
	/**
	 * Health value the HUD bar shows. drawHud moves it one point toward player.hp per call, so the
	 * bar slides instead of jumping. loadStep step 2 sets it to player.hp so a new scene starts
	 * without sliding.
	 */
	short displayedHealth = 100;

	
	/**
	 * hud素材
	 */ 
	 short[][] hudIconRects = 
	{
		{0,0,16,16},
		{16,0,16,16},
		{32,0,16,16},
		{48,0,16,16},
		{64,0,16,16},
		{80,0,16,16},
		{96,0,16,16},
		{112,0,16,16},
		{128,0,16,16}
	};
	
	/**
	 * Indexed by player.weaponLevel (0..11); each value is a row of hudIconRects. Levels 0-8 share
	 * three icons in groups of three, and the HUD adds a tier digit for them.
	 */
	byte[] swordIcons = {6, 6, 6,
								7, 7, 7,
								8, 8, 8,
								4, 3,5};
	
	/**
	 * Parallel to swordNames by weapon level; not read anywhere in this class.
	 */
	short[] swordPrices = {0, 50, 100, 250, 500, 1000, 250, 500, 1000, 3000, 3000, 3000};
	
	/**
	 * Indexed by player.armorLevel (0..6) into hudIconRects; levels 0-5 share two icons in groups
	 * of three.
	 */
	byte[] armorIcons = {0, 0, 0, 1 ,1 ,1, 2};
	short[] armorPrices =  {0, 50, 100, 250, 500, 1000, 3000};
	
	/**
	 * One name per weapon level, in the same order as swordIcons.
	 */
	String[] swordNames =  
	{
		"铁剑1", 
		"铁剑2", 
		"铁剑3", 
		
		"青罡1",
		"青罡2",
		"青罡3",
		
		"倚天1",
		"倚天2",
		"倚天3",
		
		"干将","龙泉","莫邪"
	};
	
		
	/**
	 * One name per armor level, in the same order as armorIcons.
	 */
	String[] armorNames = 
	{
		"铁甲1", 
		"铁甲2", 
		"铁甲3", 
		
		"银甲1",
		"银甲2",
		"银甲3",
		
		"金甲"
	};

	byte mode = 0;
	
	public final static byte KIND_INT = 0;

	public final static byte KIND_LONG = 1;

	public final static byte KIND_DOUBLE = 2;

	
	public final static byte KIND_BOOL = 4;

	public final static byte KIND_NULL = 5;

	public final static byte KIND_STRING = 6;
	
	/**
	 * Lists of int[] records. effects rows are {x, y, frame, type, mirror, value} and pickups rows
	 * are {x, y, timer, kind, value}. They are static so addEffect and addPickup work without an
	 * instance. loadStep step 0 empties both.
	 */
	public static Vector effects = new Vector(), pickups = new Vector();
	
	/**
	 * 粒子素材
	 */ 
	 byte[][] particleRects =
	{
		{	0,0,24,31	},
		{	24,0,23,23	},
		{	24,23,9,10	},
		{	33,23,16,14	},
		{	19,33,14,8	},
		{	0,31,16,6	},
	};
	
	/**
	 * Opened by openSave and closed again at the end of every save or load.
	 */
	RecordStore recordStore;

	/**
	 * checkLevelComplete compares progress with sceneId / 10, so each increment marks one more
	 * ten-scene chapter as finished.
	 */
	public void advanceProgress() {
		progress++;
	}
	
	/**
	 * The map needs this world and the screen size; the player is created last with a reference to
	 * this world.
	 */
	public GameWorld()
	{
		canvas = GameCanvas.instance;
		
		scene = new LevelMap(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, this);
		
		player = new Player(this);
		
	}

	public void stopPlayer() {
		player.stopWalking();
	}

	public void playerAction(int code) {
		player.act(code);
	}
	
	/**
	 * The tens digit of lid picks the enemy family: the e, ef and es data files and the
	 * Soldier.drawData and stateData slots. The full lid picks the sprite image. For example, lid
	 * 21 reads e2.dat, ef2.dat and es2.dat, uses enemy21ImageId and builds tiles into slot 4.
	 * Loading two lids from one family, such as 11 and 12, reads the same family files twice.
	 */
	public void loadLevelAssets(byte lid)
	{
		
		byte[][] rects = readRects("e" +(lid / 10) + ".dat"); 
		
		Image img = null;
		
		switch(lid)
		{
		case 0:img = DrawQueue.getImage(DrawQueue.enemy0ImageId); break;
		case 1:img = DrawQueue.getImage(DrawQueue.enemy01ImageId);break;
		case 10:img = DrawQueue.getImage(DrawQueue.enemy1ImageId);break;
		case 11:
			img = DrawQueue.getImage(DrawQueue.enemy11ImageId);
			break;
		case 12:img = DrawQueue.getImage(DrawQueue.enemy12ImageId);break;
		case 13:img = DrawQueue.getImage(DrawQueue.enemy13ImageId);break;
		case 20:img = DrawQueue.getImage(DrawQueue.enemy2ImageId);break;
		case 21:img = DrawQueue.getImage(DrawQueue.enemy21ImageId);break;
		case 22:img = DrawQueue.getImage(DrawQueue.enemy22ImageId);break;
		case 23:img = DrawQueue.getImage(DrawQueue.enemy23ImageId);break;
		case 31:img = DrawQueue.getImage(DrawQueue.enemy3ImageId);break;
		case 32:img = DrawQueue.getImage(DrawQueue.enemy31ImageId);break;
		case 33:
			img = DrawQueue.getImage(DrawQueue.enemy32ImageId);
			break;
		case 34:img = DrawQueue.getImage(DrawQueue.enemy33ImageId);break;
		case 40:img = DrawQueue.getImage(DrawQueue.enemy41ImageId);break;
		case 41:img = DrawQueue.getImage(DrawQueue.enemy42ImageId);break;
		case 42:img = DrawQueue.getImage(DrawQueue.enemy43ImageId);break;
		case 43:
			img = DrawQueue.getImage(DrawQueue.enemy4ImageId);
			break;
		}
		
		// Tile slot is the units digit plus 3, so lids 10 and 20 both use slot 3, and lid 43 uses
		// slot 6.
		DrawQueue.buildMapTilesFromBytes(img, rects, lid % 10 + 3);
		
		/*-------------------------------------加载敌人配置----------------------------------*/
		img = null;
		
		// The frame data is read in five-byte groups; see readEnemyData for the file format.
		Soldier.drawData[lid / 10] = 
		readEnemyData("ef" +(lid / 10) + ".dat");
		
		Soldier.stateData[lid / 10] = 
		readRects("es" +(lid / 10) + ".dat");
		
	}
	

	
	/**
	 * Both arrays are nulled first, so a scene id without a case leaves enemyData null and ends at
	 * the failure message. Each row's type equals a lid passed to loadLevelAssets in the same
	 * case, so every type used has its assets loaded. Row 0 is treated as the boss by
	 * checkLevelComplete and checkBossTalk.
	 */
	public void loadEnemies(int lid) {
		
		 enemies = null;
		 enemyData = null;
		
		// 每行: x, y, 类型, 生命, 攻击, 奖励, 复活次数
		switch(lid)
		{
		case 0:
			 // An empty table gives a zero-length enemy array, so this scene still counts as a
			 // successful load.
			 enemyData = new short[][]{ };
			break;
			
		case 10:
			
			loadLevelAssets((byte)0);
			
			enemyData = new short[][]
			{
					{208, 565, 0, 15, 2, 1, 1},
					{371, 565, 0, 15, 2, 1, 1},
					{86, 432, 0, 15, 2, 1, 1},
					{218, 374, 0, 15, 2, 1, 1},
					{428, 250, 0, 15, 2, 1, 1},
					{95, 135, 0, 15, 2, 1, 1},
					{73, 39, 0, 15, 2, 1, 1},
					{311, 53, 0, 15, 2, 1, 1},
					{282, 216, 0, 15, 2, 1, 1},
					};
			
			break;
			
			
		case 11:
			
			loadLevelAssets((byte)1);
			
			loadLevelAssets((byte)0);
			
			// Boss scenes put the boss in row 0 with a respawn count of 0, so it never comes back
			// once killed.
			enemyData = 
			new short[][]{
					{344, 104, 1, 100, 12, 6, 0},
					{197,144, 0, 20, 4,2,1},
					{475,147, 0, 20, 4,2,1},
					{78,206, 0, 20, 4,2,1},
					{273,240, 0, 20, 4,2,1},
					{360,241, 0, 20, 4,2,1},
					{480,372, 0, 20, 4,2,1},
					{518,533, 0, 20, 4,2,1},
					{516,670, 0, 20, 4,2,1},
					{360,590, 0, 20, 4,2,1},
					{328,688, 0, 20, 4,2,1},
					{127,566, 0, 20, 4,2,1},
					{135,435, 0, 20, 4,2,1},
					{172,703, 0, 20, 4,2,1},
					
					};

			break;
			
		case 20:
			
			loadLevelAssets((byte)11);
			
			enemyData = new short[][]{
					{552, 278, 11, 25, 8, 3, 1},
					{513, 62, 11, 25, 8, 3, 1},
					{268, 62, 11, 25, 8, 3, 1},
					{95, 69, 11, 25, 8, 3, 1},
					{125, 253, 11, 25, 8, 3, 1},
					{147, 406, 11, 25, 8, 3, 1},
					{248, 551, 11, 25, 8, 3, 1},
					{488, 548, 11, 25, 8, 3, 1},
					{533, 703, 11, 25, 8, 3, 1},
					{283, 697, 11, 25, 8, 3, 1},
					{49, 493, 11, 25, 8, 3, 1},
			
						};

			break;
			
		case 21:
			
			loadLevelAssets((byte)11);
			
			loadLevelAssets((byte)12);
			
			enemyData = new short[][]{
					{409, 678, 12, 120, 12, 6, 0},
					{434, 155, 11, 33, 8, 5, 1},
					{517, 155, 11, 33, 8, 5, 1},
					{622, 261, 11, 33, 8, 5, 1},
					{307, 257, 11, 33, 8, 5, 1},
					{474, 386, 11, 33, 8, 5, 1},
					{244, 414, 11, 33, 8, 5, 1},
					{439, 511, 11, 33, 8, 5, 1},
					{291, 543, 11, 33, 8, 5, 1},
					{122, 624, 11, 33, 8, 5, 1},
					{42, 99, 11, 33, 8, 5, 1},
					{115, 181, 11, 33, 8, 5, 1},
					};

			
			break;
			
		case 30:
			
			loadLevelAssets((byte)21);
			
			enemyData = new short[][]{
					{321,625,21,35,10,5,1},
					{114,632,21,35,10,5,1},
					{317,468,21,35,10,5,1},
					{71,448,21,35,10,5,1},
					{96,299,21,35,10,5,1},
					{454,304,21,35,10,5,1},
					{73,148,21,35,10,5,1},
					{421,83,21,35,10,5,1},
					{271,308,21,35,10,5,1},
					{534,170,21,35,10,5,1},

					};
			
			
			break;
			
		case 31:
			
			loadLevelAssets((byte)22);
			
			enemyData = new short[][]{
					
					{227,136,22,150,20,10,0},
					
					};
			break;
			
		case 40:
			
			loadLevelAssets((byte)32);
			
			loadLevelAssets((byte)20);
			
			enemyData = new short[][]{
					{173, 558, 20, 45, 12, 6, 1},
					{283, 370, 20, 45, 12, 6, 1},
					{491, 269, 20, 45, 12, 6, 1},
					{363, 154, 20, 45, 12, 6, 1},
					{361, 60, 20, 45, 12, 6, 1},
					{174, 148, 20, 45, 12, 6, 1},
					{79, 281, 20, 45, 12, 6, 1},
					{180, 372, 32, 50, 14, 7, 1},
					{436, 556, 32, 50, 14, 7, 1},
					{479, 108, 32, 50, 14, 7, 1},
					{236, 102, 32, 50, 14, 7, 1},
					{81, 108, 32, 50, 14, 7, 1},
			};
			
			break;
			
		case 41:
			
			loadLevelAssets((byte)33);
			
			enemyData = new short[][]{
					{99, 129, 33, 160, 30, 12, 0}
			};
			
			break;
			
		case 42:
			
			loadLevelAssets((byte)34);
			
			enemyData = new short[][]{
					{99, 129, 34, 175, 35, 15, 0}
			};
			
			break;
			
		case 50:
			
			loadLevelAssets((byte)10);
			
			loadLevelAssets((byte)23);
			
			enemyData = new short[][]{
					{301, 671, 10, 60, 20, 10, 1},
					{391, 455, 10, 60, 20, 10, 1},
					{103, 494, 10, 60, 20, 10, 1},
					{277, 265, 10, 60, 20, 10, 1},
					{298, 99, 10, 60, 20, 10, 1},
					{545, 138, 10, 60, 20, 10, 1},
					{583, 546, 10, 60, 20, 10, 1},
					//------------------
					{516, 676, 23, 55, 18, 9, 1},
					{545, 412, 23, 55, 18, 9, 1},
					{125, 177, 23, 55, 18, 9, 1},
					{418, 186, 23, 55, 18, 9, 1},
					{131, 84, 23, 55, 18, 9, 1},
			};
			
			break;
			
		case 51:
			
			loadLevelAssets((byte)40);
			
			enemyData = new short[][]{
					{165, 190, 40, 200, 40, 20, 0}
			};
			
			break;
			
		case 52:
			
			loadLevelAssets((byte)23);
			
			loadLevelAssets((byte)31);
			
			enemyData = new short[][]{
					{377, 533, 23, 60, 20, 10, 1},
					{109, 370, 23, 60, 20, 10, 1},
					{254, 367, 23, 60, 20, 10, 1},
					{561, 78, 23, 60, 20, 10, 1},
					{235, 193, 23, 60, 20, 10, 1},
					//--------------------
					{569, 538, 31, 65, 24, 12, 1},
					{211, 529, 31, 65, 24, 12, 1},
					{567, 335, 31, 65, 24, 12, 1},
					{233, 59, 31, 65, 24, 12, 1},
					{96, 126, 31, 65, 24, 12, 1},
			};
			
			break;
			
		case 53:
			
			loadLevelAssets((byte)41);
			
			enemyData = new short[][]{
					{165, 190, 41, 220, 40, 30, 0}
			};
			
			break;
			
		case 54:
			
			loadLevelAssets((byte)10);
			
			loadLevelAssets((byte)31);
			
			enemyData = new short[][]{
					{145, 548, 10, 65, 24, 12, 1},
					{249, 372, 10, 65, 24, 12, 1},
					{104, 98, 10, 65, 24, 12, 1},
					{379, 240, 10, 65, 24, 12, 1},
					//-------------------
					{295, 569, 31, 70, 26, 13, 1},
					{424, 400, 31, 70, 26, 13, 1},
					{68, 370, 31, 70, 26, 13, 1},
					{261, 126, 31, 70, 26, 13, 1},
					{423, 80, 31, 70, 26, 13, 1},
			};
			
			break;
			
		case 55:
			
			loadLevelAssets((byte)42);
			
			enemyData = new short[][]{{165, 190, 42, 250, 50, 30, 0}};
			
			break;
			
		case 60:
			
			loadLevelAssets((byte)43);
			
			enemyData = new short[][]{{165, 190, 43, 400, 60, 30, 0}};
			
			break;
		
		}
		
		//通用load模块
		
		if(enemyData != null)
		{
			// One Soldier per row, in row order, so enemies[i] always matches enemyData[i];
			// respawnEnemies relies on that.
			enemies = new Soldier[enemyData.length];
		
				for(int i = 0; i < enemyData.length; i++)
				{
					enemies[i] = new Soldier(this);
				
					enemies[i].loadConfig(enemyData[i]);
				}
				
				// Runs after every enemy is built, so a boss scene whose chapter is already
				// finished starts with the boss dead and the exits open.
				checkLevelComplete();//判定关卡是否完成
				return;
		}
		
		System.out.println("Load Enemy Data Fail");
	}
	
	/**
	 * Acts only on scene ids 10..60. The chapter counts as finished when progress exceeds sceneId
	 * / 10. For sceneId 21 and progress 3, 3 > 2 holds: enemies[0] gets hp 0, every exit opens and
	 * the boss dialogue is suppressed. With progress 2, nothing changes.
	 */
	public void checkLevelComplete()
	{
		if (sceneId < 10 || sceneId > 60) return;
		
		if(progress > sceneId / 10 )
		{
			enemies[0].hp = 0;
			
			//show doors
			for( int i=0;i < scene.exits.length; i++)
			{
				// checkDoors skips exits whose column 7 equals 1, so writing 0 here makes each
				// exit usable.
				scene.exits[i][7] = 0;
			}
			
			scene.bossMet = true;
		}
	}
	
	public void updateEnemies() {
		if(enemies != null)
		{
			for(int i = 0 ; i < enemies.length; i++)
			{
				enemies[i].update();
				
			}
			
		}
	}

	/**
	 * The font is set once before the loop, so every enemy draw runs with SMALL_FONT active.
	 */
	public void drawEnemies(Graphics g) {
		g.setFont(GameCanvas.SMALL_FONT);
		
		if(enemies != null)
		{
			for(int i = 0 ; i < enemies.length; i++)
			{
				enemies[i].draw();
			}
		}
		
	}
	
	/**
	 * After the translate, everything is drawn in map coordinates. Ids below 100 are map scenes,
	 * 100 is the map screen and larger ids go to the scene-start drawing. The HUD is anchored at
	 * the bottom of the view, viewY + viewHeight.
	 */
	public void paintScene(Graphics g, boolean withPlayer)
	{
		g.translate(-LevelMap.viewX, -LevelMap.viewY);
		
		if(sceneId < 100)
		{
			scene.paint(g);
			
			if (withPlayer)
			{
				player.draw();
			}
			
			if (sceneId == 0)
			{	
				scene.animate(scene.pets);
				
				scene.drawPets(g, scene.pets);

			}
			
			drawHud(g, LevelMap.viewX, LevelMap.viewY + LevelMap.viewHeight);
			
			drawEnemies(g);
			
			// Drawing effects and pickups also advances their frame and timer counters. Skipping
			// them outside STATE_PLAY freezes their animation and lifetimes.
			if(GameCanvas.currentState == GameCanvas.STATE_PLAY)
			{
				drawEffects(g);
				
				drawPickups(g);
				
			}
		
			// Door checks run from painting, so a scene change happens on a painted frame and uses
			// the position from this frame's update.
			checkDoors();
			
		}
		else if (sceneId == 100)
		{
			canvas.drawMap(g);
		}
		else
		{
			canvas.drawSceneStart(g);
		}

	}

	/**
	 * An exit row holds {x, y, w, h, target scene, spawn x, spawn y, closed flag}. The player's
	 * 16x10 box at (x, y) is tested against each exit in order, and the first open exit that
	 * overlaps wins. That exit sets the target scene and spawn point and starts the closing
	 * transition.
	 */
	public void checkDoors()
	{
		int i = 0;
		while(i < scene.exits.length)
		{
			if(scene.exits[i][7] != 1
					&& DrawQueue.rectsOverlap(player.x, player.y, 16, 10, 
					scene.exits[i][0], scene.exits[i][1], scene.exits[i][2], scene.exits[i][3]))
			{
				sceneId = (byte) scene.exits[i][4];
				
				//还原位置
				player.x = scene.exits[i][5];
				player.y = scene.exits[i][6];
				
				GameCanvas.setState(GameCanvas.STATE_CLOSING);
				
				break;
			}
			
			i++;
		}
	}
	
	
	/**
	 * A dead enemy whose row still has respawns left is rebuilt from its row, but only when its
	 * spawn box is off screen. The count lives in enemyData and is decremented there. A row with
	 * count 1 therefore revives once, and the count is restored only when loadEnemies rebuilds the
	 * tables.
	 */
	public void respawnEnemies()
	{
		if(enemies != null)
		{
			for (int i = 0 ; i < enemies.length; i++)
			{
				if(enemies[i].hp > 0) continue;
				
				if(enemyData[i][6] > 0)
				{
					// 只在视野外复活
					if(!DrawQueue.isVisible(enemyData[i][0] - 10, enemyData[i][1] + 5, 
							30, 35, 36))
					{
						enemies[i].loadConfig(enemyData[i]);
						enemyData[i][6]--;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Nothing moves while a dialogue runs. Combat runs before movement, so hits use the positions
	 * from the end of the previous frame.
	 */
	public void update()
	{
		if(GameCanvas.inDialog)
		{
			return;
		}
		
		updateCombat();
		
		respawnEnemies();

		updateEnemies();
		
		player.update();
		
		collectPickups();
		
		// Centers the camera on the player's horizontal midpoint and top y.
		scene.scrollTo(player.x + player.width / 2, player.y);
		
		checkBossTalk();
	}
	
	/**
	 * Resets the dialogue to its first line for stage n, then puts the player into state 9.
	 */
	public void startDialog(int n)
	{
		GameCanvas.storyStage = (byte) n;
		GameCanvas.dialogIndex = 0;
		GameCanvas.loadDialogLine();
		GameCanvas.inDialog = true;
		player.changeState((byte)9);
	}
	
	/**
	 * In scenes 10..60 the check fires once the player is within 50 px of enemies[0] on both axes.
	 * bossMet is set before the switch, so it fires at most once per scene even in scenes that
	 * have no dialogue case. For example, sceneId 20 only sets the flag.
	 */
	public void checkBossTalk()
	{
		if (scene.bossMet || sceneId < 10 || sceneId > 60)
		{
			return;
		}
		
				if (Math.abs(player.x - enemies[0].x) < 50 &&
							Math.abs(player.y - enemies[0].y) < 50)
				{
					scene.bossMet = true;
					
					
					switch(sceneId)
					{
					case 11:startDialog(6);break;
					case 21:startDialog(7);break;
					case 31:startDialog(8);break;
					case 41:startDialog(9);break;
					case 42:startDialog(10);break;
					case 51:startDialog(11);break;
					case 53:startDialog(12);break;
					case 55:startDialog(13);break;
					case 60:startDialog(14);break;
					default:break;
					}
				}
				
	}

	
	/**
	 * Returns true when a dialogue is already running or the player's 15x29 box touches an NPC's
	 * 15x40 box. NPC column 2 picks the dialogue. Kind 0 gives stage 5 when potions are at 9 or
	 * more, else stage 1. Kind 1 gives stage 4 at weaponLevel 9 or more and armorLevel 6 or more,
	 * else stage 2. Kind 2 always gives stage 3.
	 */
	public boolean checkInteraction()
	{
		if(GameCanvas.inDialog)
		{
			return true;
		}
		
		for (int i = 0; i < scene.npcs.length; i++)
		{
			if (DrawQueue.rectsOverlap(
					player.x, player.y, 15, 29, 
					scene.npcs[i][0], scene.npcs[i][1],15, 40))
			{
				switch(scene.npcs[i][2])
				{
				case 0:
					if (potions >= 9)
					{
						startDialog(5);
					}
					else
					{
						startDialog(1);
					}
					break;
				case 1:
					if (player.weaponLevel >= 9 && player.armorLevel >= 6)
					{
						startDialog(4);
					}
					else
					{
						startDialog(2);
					}
					break;
				case 2:startDialog(3);break;
				}
				
				return true;
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Only living enemies in state 10 can deal damage. Families 0, 1 and 3 (type / 10) hit on
	 * frame 2 and family 2 on frame 1. Family 4 ignores the frame and hits on every tick the boxes
	 * overlap.
	 */
	private void enemiesHitPlayer() {
		
		if(player.hp <= 0) return;
		
		for(int i = 0; i < enemies.length; i++)
		{
			if(enemies[i].hp <= 0 || 
					enemies[i].state != 10) continue;
			
			int hitFrame = 0;
			switch(enemies[i].type / 10)
			{
			case 0:hitFrame = 2;break;
			case 1:hitFrame = 2;break;
			case 2:hitFrame = 1;break;
			case 3:hitFrame = 2;break;
			default:break;
			}
	
			if( (enemies[i].frameInterval == hitFrame
					|| (enemies[i].type / 10) == 4)
					&&
				DrawQueue.rectsOverlap(player.x, player.y, player.width, player.height, 
							enemies[i].drawOffsetX, 
							enemies[i].drawOffsetY, 
							enemies[i].width + enemies[i].attackOffset + enemies[i].reachX,
							enemies[i].height)
					
				)
			{
				//enemy attacks player
				int innerXOffset = 0, innerYOffset = 0;
				
				if( (enemies[i].type / 10) == 4)
				{
					// Family 4 also shoves the player 10 px along its facing: 0 means +x, 1 means
					// -y, 2 means -x and 3 means +y.
					switch(enemies[i].facing)
					{
					case 0:innerXOffset = 10;break;
					case 1:innerYOffset = -10;break;
					case 2:innerXOffset = -10;break;
					case 3:
						innerYOffset = 10;
						break;
					}
					
					player.pushBy(innerXOffset, innerYOffset);
				} 
				
				player.takeDamage(enemies[i].attack);
				
			}
		}	
		
		
	}
	
	/**
	 * State 10 is a normal swing that deals damage on frames 2, 5 and 9. Frame 9 also rolls crit
	 * and power shot and knocks the enemy 10 px along the player's direction. State 11 damages
	 * every enemy inside a 90x90 box with the power flag set, on each tick. Every hit adds 5 rage,
	 * capped at rageMax.
	 */
	private void playerHitsEnemies() {
		
		if(enemies != null)
		{
			boolean crit = false;
			boolean powerShot = false;
			
			for(int i = 0; i < enemies.length; i++)
			{
				if(enemies[i].hp <= 0) continue;
				switch(player.state)
				{
				case 10:
					
				// The attack box grows leftward by reachX when the direction is 2 and by
				// attackOffset otherwise. Its total width is width + reachX + attackOffset, so the
				// box covers both sides either way.
				if(DrawQueue.rectsOverlap(player.x - (player.direction == 2? 
						player.reachX: player.attackOffset), 
						player.y + player.reachDown, 
						(player.width + player.reachX + 
								player.attackOffset), (player.height + player.reachDown + player.reachUp), 
						enemies[i].drawOffsetX, 
						enemies[i].drawOffsetY, 
						enemies[i].width + enemies[i].attackOffset + enemies[i].reachX,
						enemies[i].height)
						&& 
						(player.frameInterval == 2 || player.frameInterval == 5 || player.frameInterval == 9) 
						&&
						player.state == 10
						)
				{

					int innerXOffset = 0, innerYOffset = 0;
					switch(player.direction)
					{
					case 0:innerXOffset = 10;break;
					case 1:innerYOffset = -10;break;
					case 2:innerXOffset = -10;break;
					case 3:
						innerYOffset = 10;
						break;
					}
					
					// A chance of c gives 1-in-(100 / c) odds in integer division. With c = 20 the
					// odds are 1 in 5; with c = 33 they are 1 in 3.
					if(player.frameInterval == 9) 
					{
						if (player.critChance > 0)
							crit = ((random.nextInt() >>> 1) % (100 / player.critChance)) == 0;
						
						if (player.powerShotChance > 0)
							powerShot = ((random.nextInt() >>> 1) % (100 / player.powerShotChance)) == 0;
						
						enemies[i].move(innerXOffset, innerYOffset);
						
						if(crit)
						{	
							addEffect(
									enemies[i].x, 
									enemies[i].y - 15, 
									1, 0, 0);
						}
					}
									
					// A crit doubles the damage. With attack 5 and power 10, a hit does 15, or 30
					// on a crit.
					enemies[i].takeDamage((player.attack + player.power) 
							* (crit? 2:1),
							powerShot
							);

					player.rage += 5;
					
					if(player.rage >= player.rageMax)
						player.rage = player.rageMax;
				}
				
				break;
				case 11:
					
					// The box's left edge is 37 px left of player.x (x + 8 - 45).
					if (DrawQueue.rectsOverlap(
							player.x + 8 - 45, 
							player.y - 15 + 45, 
							90, 90, 
							enemies[i].drawOffsetX, 
							enemies[i].drawOffsetY, 
							enemies[i].width + enemies[i].attackOffset + enemies[i].reachX,
							enemies[i].height))
					{
						enemies[i].takeDamage(player.attack + player.power, true);
					}
					
					break;
				}
				
				
			}
		}
	
		
	}
	
	/**
	 * The player strikes first, so an enemy killed this tick is skipped by enemiesHitPlayer's hp
	 * check.
	 */
	public void updateCombat()
	{
		playerHitsEnemies();

		enemiesHitPlayer();
		
	}
	

	
	/**
	 * Adds the gains, then clamps hp and rage to their maxima. Negative gains are not clamped at
	 * zero.
	 */
	public void addClamped(Sprite s, int hpGain, int rageGain)
	{
		s.hp += hpGain;
		s.rage += rageGain;
		
		if(s.hp > s.maxHp) s.hp = s.maxHp;
		if(s.rage > s.rageMax) s.rage = s.rageMax;
	}

	/**
	 * Both bars are 68 px wide, and a bar's fill is 68 * value / max. For displayedHealth 50 and
	 * maxHp 100, the fill is 34 px. The same call recomputes player.power, armorTier and the crit
	 * and power-shot chances from the equipment. Those stats are therefore refreshed only while
	 * the HUD is drawn.
	 */
	final void drawHud(Graphics g, 
			int baseX, int baseY)
	{
		
		// 血条、气条底框
		DrawQueue.addImageClip(DrawQueue.interfaceImageId, baseX + LevelMap.viewWidth / 2 - 34, baseY - 8,
				0, 0, 68, 8, 36, (byte) 0, 1000);
		
		DrawQueue.addImageClip(DrawQueue.interfaceImageId, baseX + LevelMap.viewWidth / 2 - 34, baseY,
				0, 0, 68, 8, 36, (byte) 0, 1000);

		//画生命值
		
		if(displayedHealth < player.hp)
		{
			displayedHealth++;
		}
		else if(displayedHealth > player.hp)
			displayedHealth--;
		
		DrawQueue.addImageClip(DrawQueue.interfaceImageId, baseX + LevelMap.viewWidth / 2 - 34, baseY - 8,
				0, 8, 68 * displayedHealth / player.maxHp, 8, 36, (byte) 0, 1000);
		
		//气
		DrawQueue.addImageClip(DrawQueue.interfaceImageId, baseX + LevelMap.viewWidth / 2 - 34, baseY,
				0, 16, 68 * player.rage / player.rageMax, 8, 36, (byte) 0, 1000);
		
		//武+盔
		
		DrawQueue.drawImageShorts(DrawQueue.itemIconImageId,
				baseX, 
				baseY, 
				hudIconRects[swordIcons[player.weaponLevel]], 
				36, 
				(byte) 0,
				1000
				);
		
		// Named swords (level 9 and up) show no digit. Other levels show level % 3 + 1, so level 4
		// shows 2.
		if (player.weaponLevel < 9)
		drawNumber(DrawQueue.numImageId, (player.weaponLevel % 3) + 1,
				baseX + 13, baseY, 1, 36, 1000);
	
		DrawQueue.drawImageShorts(
				DrawQueue.itemIconImageId, 
				baseX + 27, 
				baseY, 
				hudIconRects[armorIcons[player.armorLevel]], 
				36, 
				(byte) 0,
				1000
				);
		
		if (player.armorLevel < 6)
		drawNumber(DrawQueue.numImageId, player.armorLevel % 3 + 1,
				baseX + 27 + 13, 
				baseY, 1, 36, 1000);
		
		DrawQueue.addImageClip(
				DrawQueue.itemImageId, 
				baseX + LevelMap.viewWidth - 30, 
				baseY,
				0, 0,
				16, 16, 36, (byte) 0, 1000);
		
		drawNumber(DrawQueue.numImageId,
				potions, 
				baseX + LevelMap.viewWidth - 30 + 13,
				baseY, 0, 36, 1000);
		
		DrawQueue.drawImage(
				DrawQueue.moneyImageId, 
				baseX + 3,
				LevelMap.viewY + 11,
				36, (byte) 0, 1000);
		
		drawNumber(DrawQueue.numImageId,
				player.gold, 
				baseX + 15, 
				LevelMap.viewY + 11, 
				0, 36, 1000);
		
		// Below weapon level 5, power is (level + 1) * 2, so level 4 gives 10. Otherwise, while
		// player.level is under 9, power is (weaponLevel - 2) * 2, so weapon level 6 gives 8.
		// Beyond that it is a fixed 15.
		player.power = (short) (player.weaponLevel < 5? (player.weaponLevel + 1) * 2 : 
			(player.level < 9? (player.weaponLevel - 2) * 2 : 15));
		
		player.armorTier = (short) (player.armorLevel + 1);

		// Levels 3-5 get crits, 6-8 get power shots and 9-11 get fixed special mixes; the values
		// are percentages for playerHitsEnemies.
		switch (player.weaponLevel)
		{

			case 0: 
			case 1: 
			case 2: player.powerShotChance = 0; 
				player.critChance = 0; break;
				
			case 3: 
			case 4: 
			case 5: player.powerShotChance = 0; 
				player.critChance = 20; break;
				
			case 6: 
			case 7: 
			case 8: player.powerShotChance = 20; 
				player.critChance = 0; break;
				
			case 9: player.powerShotChance = 0; 
				player.critChance = 33; break;
				
			case 10: player.powerShotChance = 20; 
				player.critChance = 20; break;
				
			case 11: player.powerShotChance = 33; 
				player.critChance = 0; break;
					
		}

	}

	/**
	 * The steps must run in order 0, 1, 2. Step 0 drops the enemies, effects, pickups and cached
	 * images before loading the map. Step 2 builds the enemies, which reloads their images after
	 * that clear. Scene 100 only loads the title image, and larger ids only run initScene, both on
	 * step 1.
	 */
	public void loadStep(byte step) {
		
		if (sceneId < 100)
		{
			switch(step)
			{
			//调入地图
			case 0:
				
				enemies = null;
				
				enemyData = null;
				
				effects.removeAllElements();
				
				pickups.removeAllElements();
				
				DrawQueue.clearAllImages();//清图
				
				scene.loadLevel(sceneId);
				break;
				
				//定坐标
			case 1:
				player.loadSceneState(sceneId);
				break;
				
				//调入敌人
			case 2: 
				loadEnemies(sceneId);
				
				displayedHealth = player.hp;
				
				break;
			}
		}
		else if (sceneId == 100)
		{
			if (step == 1)
			{
				loadTitleAssets();
			}
		}
		else if (step == 1)
		{
			initScene();
		}
	}
	
	
	/**
	 * Preloads the interlude and NPC images; scene 110 also gets two fixed actor rows of three
	 * values each.
	 */
	public void initScene() 
	{
    	DrawQueue.getImage(DrawQueue.interludeImageId);
    	DrawQueue.getImage(DrawQueue.npcImageId);
    	
		switch(sceneId)
		{
		case 110:
			scene.actors = new short[][]{
				{80, 105, 2},
				{80, 150, 1},
			};
			break;
		}
	}
	
	public void loadTitleAssets()
	{
    	DrawQueue.getImage(DrawQueue.interludeImageId);
	}
	
	/** 每个特效: {x, y, 帧, 类型, 镜像, 数值} */
	public void drawEffects(Graphics g)
	{
		// Walks backward so removeElementAt(t) does not skip the next record. Each call draws
		// frame cfg[2] and then increments it, and the record is dropped after its last frame.
		// Types 0, 1, 4 and 5 share the sprite drawing at the bottom. Type 2 is a rising number
		// and type 6 is a multi-part flame.
		for (int t = effects.size() - 1; t >= 0; t--)
		{
			int[] cfg = (int[])effects.elementAt(t);
			
			int imgId = -1;
			
			byte[] imgIndexes = null;
			short[][] rects = null;
			
			byte[] offsetsY = null, offsetsX = null;
			byte[] mirroredOffsetsX = null;
			
			switch (cfg[3])
			{
			case 0:
			   
			   imgId = DrawQueue.hiteffectImageId;
			   imgIndexes = new byte[]{0,1,2,3};
			   rects= new short[][]
			             {
				{               0, 0, 28,28},
				{               28, 0, 21, 21},
				{               0, 28, 25, 25},
				{               25, 28, 32, 32},
				
			};
			   
			   offsetsY = new byte[]{0,3,9,12};
			   
			   offsetsX = new byte[]{0,9,11,7};
			   
			   mirroredOffsetsX = new byte[]{0,-2,-8,-11};
			   
			   break;
			   
			case 1:
			   
			   imgId = DrawQueue.lightImageId;
			   imgIndexes = new byte[]{0,1,2};
			   rects= new short[][]
			             {
				{               0, 0, 23,80},
				{               23, 0, 32, 87},
				{               2, 87, 34, 17},
			};
			   
			   offsetsY = new byte[]{0,2,3};
			   
			   offsetsX = new byte[]{0,-4,-4};
			   
			   mirroredOffsetsX = new byte[]{0,-6,-7};
			   
			   break;
			   
			case 2:
			{
				byte[] dyOffsets = new byte[]
				                       {
					- 12, 
					- 24 , -36, };
					
				// The number rises 12 px per frame: 12, 24, then 36 px above y over three frames.
				drawNumber(DrawQueue.num1ImageId, cfg[5], cfg[0], cfg[1] + dyOffsets[cfg[2]],
						0, 
						36, cfg[1] + 20);
				
				if (++cfg[2]  == dyOffsets.length) effects.removeElementAt(t);
				continue;
			}
			
			case 4:
			   
			   imgId = DrawQueue.ehfImageId;
			   imgIndexes = new byte[]{0,1,2,3};
			   rects= new short[][]
			             {
			
				{               0, 0, 8, 8},
				{               8, 0, 23, 23},
				{               31, 0, 23, 23},
				{               54, 0, 23, 23},

			};
			   
			   offsetsY = new byte[]{0,7,7,7};
			   
			   offsetsX = new byte[]{0, -7,-7,-7};
			   
			   mirroredOffsetsX = new byte[]{0, -8,-8,-8};
			   
			   break;
					
			case 5:
				   
				   imgId = DrawQueue.fullImageId;
				   imgIndexes = new byte[]{0,1,2,3,4,5};
				   rects= new short[][]
				             {
					{               0, 0, 22, 7 },
					{               0, 7, 26,11},
					{               26, 0, 32, 24},
					{               58, 	0, 	32, 29	},
					{               0, 24, 30,11},
					{               30, 24, 28, 8},
				};
				   
				   offsetsY = new byte[]{0,4,17, 24,24,24};
				   
				   offsetsX = new byte[]{0, -2, -5, -5,-4,-3};
				   
				   mirroredOffsetsX = new byte[]{0,-2, -5, -5,-4,-3};
				   
				   break;
				   
				//绿火
			case 6:
			{
				// Thirteen frames; frame 7 draws nothing, so alternating 4 and 7 makes the tail
				// flicker.
				byte[] frames =
				{
					0, 1, 2, 3, 4, 5, 4,7,4,7,4,7,4 ,
				};
				
				offsetsY = new byte[]{0,-4,-3,5,-2,-1,-2,0,-2,0,-2,0,-2};
				
				mirroredOffsetsX =new byte[]
				                           {
						0, -8, 
						-11, -6, 
						-9, -10, 
						-9, 0, -9, 0, -9, 0, -9};
				
				offsetsX = 
				new byte[]
				               {0,-2,-3,-9,-12,-15,-12,0,-12,0,-12,0,-12,
				};		

				// This type always uses the mirrored x table and draws unmirrored, whatever cfg[4]
				// holds.
				drawFlameFrame(cfg[0] + mirroredOffsetsX[cfg[2]],
						cfg[1] + offsetsY[cfg[2]], 
						frames[cfg[2]], 
						false
						);
				
				if (++cfg[2]  == frames.length) effects.removeElementAt(t);
				 
				continue;
			}

			}
			
			// cfg[4] picks the x-offset table and the flip flag; the depth key is the effect's y
			// plus 50.
			DrawQueue.drawImageShorts(
					imgId,
					cfg[0] + (cfg[4] == 0? offsetsX[cfg[2]] : mirroredOffsetsX[cfg[2]]),
					cfg[1] + offsetsY[cfg[2]], 
					rects[imgIndexes[cfg[2]]], 
					Graphics.BOTTOM | Graphics.LEFT,
					(cfg[4] == 0? (byte) 0: (byte) 1),
					cfg[1] + 50
			);
			
			if (++cfg[2]  == imgIndexes.length) effects.removeElementAt(t);
		}
	}
	
	/**
	 * New effects start at frame 0; value is read only by type 2.
	 */
	public static void addEffect(int x, int y, int type, int mirror, int value)
	{
		effects.addElement(new int[]{x, y, 0, type, mirror, value});
	}
	
	/**
	 * Kind 0 is a potion and any other kind adds value as gold. The kind also selects the icon
	 * column, 16 * kind.
	 */
	public static void addPickup(int x, int y, int kind, int value)
	{
		pickups.addElement(new int[]{x, y, 0, kind, value});
	}
	
	/** 每个拾取物: {x, y, 计时, 种类, 数值} */
	public void drawPickups(Graphics g)
	{
		// The icon shows on every tick while the timer is under 30, then only on even ticks. The
		// pickup is dropped once the timer passes 50, after 51 draws.
		for (int t = pickups.size() - 1; t >= 0; t--)
		{
			int[] cfg = (int[])pickups.elementAt(t);
			
			// 快消失时闪烁
			if (cfg[2] < 30 || (cfg[2] % 2 == 0))
			{
				DrawQueue.addImageClip(
					DrawQueue.itemImageId, 
					cfg[0], 
					cfg[1], 
					16 * cfg[3], 
					0, 
					16, 16, 
					36, (byte) 0, cfg[1]);
			}
			
			if(++cfg[2] > 50)
			{
				pickups.removeElementAt(t);
			}
		}
	}
	
	/**
	 * Backward iteration allows removal. A potion raises the count by 1, up to 9; gold adds value,
	 * up to 30000, which keeps the sum within a short.
	 */
	public void collectPickups()
	{
		for (int t = pickups.size() - 1; t >= 0; t--)
		{
			int[] cfg = (int[])pickups.elementAt(t);
			
			if (DrawQueue.rectsOverlap(player.x, player.y, player.width, player.height, cfg[0], cfg[1], 16,16))
			{
				if (cfg[3] == 0)
				{
					potions = (byte) Math.min(potions + 1, 9);
				}
				else
				{
					player.gold += cfg[4];
					
					player.gold = (short) Math.min(30000, player.gold);
				}
				
				pickups.removeElementAt(t);
			}
		}
	}
	
	/** 每5字节一组: 素材序号, x偏移, y偏移, 镜像时x偏移, 是否不翻转 */
	private void drawFlameFrame(int x, int y, int frameId, boolean mirrored)
	{
		// Frame 7 returns at once as a blank frame. In each part, the fourth byte replaces the x
		// offset when mirrored. A fifth byte of 1 draws unflipped and any other value draws
		// flipped. Depth is y + 18.
		byte[] parts = null;
		
		switch(frameId)
		{
		case 0: 
			parts = new byte[]{2, 4, -26, 11, 0, 0, 0, 0, 0, 0};
			break;
			
		case 1: 
			parts = new byte[]{
				1, 8, -8, 3, 0,
				4, 12, -30, 8, 0,
				4, 0, -37, 20, 0,
				3, 13, -39, 5, 0,
				4, 20, -37, 0, 1,
				2, 4, -51, 21, 0,
				5, 12, 0, 6, 0,
				};
			break;
			
		case 2:
			parts = new byte[]{
				5, 15, -1, 7, 0,
				4, 11, -10, 13, 0,
				4, 3, -17, 21, 0,
				4, 24, -17, 0, 0,
				3, 18, -19, 4, 0,
				2, 0, -28, 29, 0,
				4, 15, 0, 9, 1,
				};
			break;
				
		case 3: 
			parts = new byte[]{
				5, 10, -9, 13, 0,
				4, 14, 0, 11, 0,
				4, 9, -16, 16, 1,
				3, 15, -6, 8, 0,
				4, 25, -7, 0, 0,
				2, 0, -20, 30, 0,
				4, 1, -4, 24, 0,
				};
			break;
						
		case 4: 
			parts = new byte[]{
				5, 13, -2, 16, 0,
				4, 16, 0, 15, 0,
				4, 31, -4, 0, 1,
				3, 19, -8, 10, 0,
				4, 2, -7, 29, 0,
				4, 7, -15, 24, 1,
				2, 0, -9, 36, 0,
				};
			break;
						
		case 5: 
			parts = new byte[]{
				5, 14, -3, 19, 0,
				4, 19, 0, 16, 0,
				4, 35, -4, 0, 0,
				4, 2, -11, 33, 0,
				4, 10, -16, 25, 1,
				3, 23, -15, 10, 0,
				2, 0, -18, 40, 0,
				};
			break;
			
		case 7:
			return;
			
		default:
			break;
		}
		
		for(int i = 0; i < parts.length; i+= 5)
			DrawQueue.addImageBytes(
					DrawQueue.deadeffImageId, 
					x + parts[i + (mirrored? 3: 1)],
					y + parts[i + 2], 
					particleRects[parts[i]], 
					36,
					parts[i + 4] == 1? (byte) 0: (byte) 1,
					y + 18);
	}
	
	/** 把各参数依次存入数组并加入指定队列 */
	public void addEntry(int x, int y, byte kind, int v3, int v4, int v5, int v6, int v7, int v8, Vector target)
	{
		// Packs the position, kind and seven more values into a nine-int row and appends it to
		// target.
		int[] entry = new int[9];
		entry[0] = x;
		entry[1] = y;
		entry[2] = kind;
		entry[3] = v3;
		entry[4] = v4;
		entry[5] = v5;
		entry[6] = v6;
		entry[7] = v7;
		entry[8] = v8;
		target.addElement(entry);
	}
	
	/**
	 * Cycles through three frames on GameMIDlet.frameTick % 3, each with its own small offset so
	 * the icon wobbles.
	 */
	public void drawDizzyIcon(int px, int py)
	{
		byte[] xOffsets =  {0,1,3};
		byte[] yOffsets = {0, -1, -1};
		
		short[][] dizzyRects =
				{
					{0,0,26,16},
					{26,0,23,15},
					{49, 0, 20, 15},
		
				};
		
		byte index = (byte) (GameMIDlet.frameTick % 3);
		
		DrawQueue.drawImageShorts(
				
				DrawQueue.dizzyImageId, 
				
				px + xOffsets[index],
				
				py + yOffsets[index],
				
				dizzyRects[index],
				
				36, (byte) 0,
				
				py + 21
				);
	}
	
	/** 两者脚下相交时把 mover 推出 obstacle 之外 */
	public void resolveBlock(Sprite mover, Sprite obstacle, byte oX, byte oY)
	{
		// Only 10-px-tall foot strips are compared. The mover's own motion decides the side, and x
		// motion takes priority over y. For example, oX > 0 (moving right) puts the mover 1 px
		// left of the obstacle.
		if (DrawQueue.rectsOverlap(mover.x, mover.y, mover.width, 10, 
				obstacle.x, obstacle.y, obstacle.width, 10))
		{
			if (oX < 0)
			{
				mover.x = obstacle.x + obstacle.width + 1;
			}
			else if (oX > 0)
			{
				mover.x = obstacle.x - mover.width - 1;
			}
			else if (oY < 0)
			{
				mover.y = obstacle.y + 10 + 1;
			}
			else if (oY > 0)
			{
				mover.y = obstacle.y - 10 - 1;
			}
		}
	}
	
	/**
	 * Only living enemies near the visible area block the player; dx and dy are the player's step
	 * direction.
	 */
	public void checkEnemyCollisions(byte dx, byte dy)
	{
		if (enemies == null) return;
		
		for (int t = 0; t < enemies.length; t++)
		{
			if (enemies[t].hp > 0 && DrawQueue.isVisible(enemies[t].x, enemies[t].y,
					enemies[t].width + 10, enemies[t].height + 10, 36))
			{
				resolveBlock(player, enemies[t], dx, dy);
			}
		}
	}
	
	/**
	 * 画数字
	 * @param anchor 36 从左向右画, 40 从右向左画
	 */
	public static void drawNumber(byte imageIndex, 
			int value, int scX, int scY, int spacing, int anchor,  int depth)
	{
		// Digits are stored lowest first, and the do-while keeps a zero value as one "0" digit.
		// Glyph width is image width / 10, one cell per digit. For 305, numbers is {5, 0, 3}.
		// Anchor 36 draws 3, 0, 5 moving right; anchor 40 draws 5, 0, 3 moving left from scX. Any
		// other anchor draws nothing.
		int count = 0;
		int[] numbers = new int[10];
		
		do
		{
			numbers[count] = value % 10;
			value /= 10;
			
			count++;
			
		}while(value > 0);
		
		int baseW = DrawQueue.getImage(imageIndex).getWidth() / 10;
		int baseH = DrawQueue.getImage(imageIndex).getHeight();
		
		switch(anchor)
		{
		case Graphics.BOTTOM | Graphics.LEFT:
	
			for(int k = count - 1; k >= 0; k--)
			{
				DrawQueue.addImageClip(
						imageIndex, 
						scX, 
						scY, 
						numbers[k] * baseW, 
						0, 
						baseW, 
						baseH, 
						anchor, (byte) 0, depth);
				
				scX += spacing + baseW;
			}
			break;
		
		case Graphics.BOTTOM | Graphics.RIGHT:
			
			for(int k = 0; k <= count - 1; k++)
			{
				DrawQueue.addImageClip(
						imageIndex, 
						scX, 
						scY, 
						numbers[k] * baseW, 
						0, 
						baseW, 
						baseH, 
						anchor, (byte) 0, depth);
				
				scX -= spacing + baseW;
			}
			break;
				
		}
	}
	
	/**
	 * File format: a big-endian short count, then count rows of four signed bytes. An IOException
	 * after the count returns the rows read so far, with the rest zero.
	 */
	public byte[][] readRects(String path)
	{
		DataInputStream dis = 
		new DataInputStream(
				getClass().getResourceAsStream(path));
		byte[][] returnValue = null;
		try
		{
			short count = dis.readShort();
			
			returnValue = new byte[count][4];
			
			for(int i = 0; i < count; i++)
			{
				for(int t = 0; t < 4; t++)
				{
					returnValue[i][t] = dis.readByte();
				}
			}
			
			dis.close();
			
		}
		catch(IOException e)
		{
			e.printStackTrace();
			
			try
			{
				dis.close();
			}
			catch(IOException ex)
			{
			}
		}
		
		
		return returnValue;
	}
	
	/**
	 * File format: one group-count byte, then per group a count byte n and n * 5 bytes. Both
	 * counts are passed through DrawQueue.toUnsigned. For example, a group count of 2 followed by
	 * a first count of 3 makes the first row 15 bytes.
	 */
	public byte[][] readEnemyData(String path)
	{
		InputStream is = getClass().getResourceAsStream(path);
		DataInputStream dis = 
		new DataInputStream(is);
		byte[][] returnValue = null;
		
		try
		{
			byte loadCount = 0;
			int dataLength = 0;
			int byteCount = 0;
			
			loadCount = dis.readByte();
			
			dataLength = DrawQueue.toUnsigned(loadCount);
			
			returnValue = new byte[dataLength][];

			for( int i = 0; i < returnValue.length; i++)
			{
				byteCount = DrawQueue.toUnsigned(dis.readByte());
				
				// 每组5字节
				returnValue[i] = new byte[byteCount * 5];
				
				for( int t = 0; t < returnValue[i].length; t++)
				{
					returnValue[i][t] = dis.readByte();
				}
			}
			
			dis.close();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}



		return returnValue;
	}
	
	/**
	 * Returns null instead of throwing when the resource is missing or the decode fails.
	 */
	public Image loadImage(byte i, byte type)
	{
		try
			{
				return loadImageInternal(i, type);
			}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The whole PNG is read into memory first so its palette can be edited before
	 * Image.createImage decodes it.
	 */
	private Image loadImageInternal(byte i, byte type)
			throws Exception
	{		
		
			InputStream is = null;
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();  //准备好一个空的内存
			
			is = getClass().getResourceAsStream(
					"/images/" + DrawQueue.imageNames[i] + ".png");
		
			int ch;
			
			while((ch = is.read()) != -1)
			{
				bytes.write( (byte)ch );  //写
			}
			
			is.close();
			
			byte[] png = bytes.toByteArray();  //复制到byte 数组中
			
			recolorPalette(png,type);
			
			return Image.createImage(png, 0, png.length);
	}

	/** 按类型替换PNG调色板(PLTE)中的指定颜色 */
	private static void recolorPalette(byte[] png, int type) {

		// PNG data starts with an 8-byte signature followed by a 25-byte IHDR chunk, so offset 33
		// is the length of the next chunk, read here as the palette. Adding 8 skips that chunk's
		// length and type fields to reach its first RGB triple. Each type swaps at most one exact
		// source color. Any exception leaves earlier edits in place and is swallowed.
		try
		{
    	// IHDR 之后的 PLTE 块长度
    	int baseIndex = 0x21;
    	
    	int len = 
    	((png[baseIndex] & 0xff) << 24) |
    	((png[baseIndex + 1] & 0xff) << 16) |
    	((png[baseIndex + 2] & 0xff) << 8) |
    	(png[baseIndex + 3] & 0xff);
    	
    	baseIndex += 8;
    	
    	int color = 0;
    	
    	for(int t = baseIndex; t < baseIndex + len; t+=3)
    	{
    		color = 
    			((png[t] & 0xff) << 16) |
    			((png[t + 1] & 0xff) << 8) |
    			(png[t + 2] & 0xff);
    		
    		int oldColor = color;
    		
        	switch(type){
    		
    		case 0: if (color == 14737632) color = 0xff0000; break;

        	case 1: if (color == 14680064) color = 16770048; break;
        	
    		case 2: if (color == 14680064) color = 16711848; break; 
    		
    		case 3: if (color == 14680064) color = 0; break;
    		
        	case 4: if (color == 53488) color = 12780979; break;
        	case 5: if (color == 53488) color = 13041408; break;
        	case 6: if (color == 53488) color = 1836540; break;
        	
        	case 7: if (color == 482) color = 16711680; break;
        	case 8: if (color == 482) color = 16300800; break;
        	case 9: if (color == 482) color = 0x00A2FF; break;
        	
        	case 10: if (color == 16711680) color = 13762815; break;
        	
        	case 11: if (color == 16711680) color = 393471; break;
        	
        	case 12: if (color == 16711680) color = 16760832; break;
        	}
    		
    		if (color != oldColor)
    		{
    			// Splits the color back into bytes. For 0x00A2FF, << 8 gives 0xA2FF00 and >> 16
    			// gives 0xA2 for green. For blue, << 16 then >> 16 keeps 0xFF after the mask.
    			png[t] = (byte)(color >> 16 & 0xff);  //写
    			png[t + 1] = (byte)(color << 8 >> 16 & 0xff); //写
    			png[t + 2] = (byte)(color << 16 >> 16 & 0xff); //写
    		}
    	}
		}
		catch(Exception ep)
		{
		}
	}
	
	/**
	 * Sprites off screen or in states 16, 19 or 14 are left alone. velocityY serves as the strike
	 * range and velocityX as the wider approach range. Inside both strike ranges the sprite enters
	 * state 10 facing the larger axis. For dx 30, dy 10 and velocityY 40, with the target to the
	 * right, it faces 0. In the approach range it enters state 23 and phase records the side on
	 * the other axis.
	 */
	public static void updateChase(Sprite sp, Sprite target)
	{
		if (!DrawQueue.isVisible(sp.x - 20, sp.y + 20, sp.width + 40, sp.height + 40, 36))
		{
			return;
		}
		
		switch(sp.state)
		{
		case 16:case 19: case 14:
		return;
		}
		
		
		int centerX = sp.x + sp.width / 2;
		int targetX = target.x + target.width / 2;
		
		int centerY = sp.y + 5;
		int targetY = target.y + 5;
		
		if (Math.abs(centerX - targetX) < sp.velocityY &&
				Math.abs(centerY - targetY) < sp.velocityY
				)
				{
					sp.changeState((byte) 10);
					
					if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY))
					{
						if (centerY < targetY)
						{
							sp.turn((byte) 3);
						}
						else
							sp.turn((byte) 1);
					}
					else
					{
						if (centerX < targetX)
						{
							sp.turn((byte) 0);
						}
						else
						{
							sp.turn((byte) 2);
						}
					}
				}
				
			
			else if (Math.abs(centerX - targetX) < sp.velocityX &&
					Math.abs(centerY - targetY) < sp.velocityX
					)
					{
						sp.changeState((byte) 23);
						
						if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY))
						{
							if (centerY < targetY)
							{
								sp.turn((byte) 3);
							}
							else
								sp.turn((byte) 1);
							
							if (centerX < targetX)
							{
								sp.phase = 0;
							}
							else
								sp.phase = 2;
						}
						else
						{
							if (centerX < targetX)
							{
								sp.turn((byte) 0);
							}
							else
								sp.turn((byte) 2);
							
							if (centerY < targetY)
							{
								sp.phase = 3;
							}
							else
								sp.phase = 1;
						}
					}

		else
		{
		
		// Out of range, the sprite alternates states. State 9 moves to 23 after frame 8 with a
		// random facing; state 23 returns to 9 at frame 30.
		switch(sp.state)
		{
		case 9:
			if (sp.frameInterval > 8)
			{
				sp.changeState((byte) 23);//预备攻击
				sp.turn((byte) ((random.nextInt() >>> 1) % 4));
			}
		break;
		
		case 23:
			if (sp.frameInterval == 30)
			{
				sp.changeState((byte) 9);//攻击
			}
			break;
		}
		
		}
		
	}

	
	/**
	 * Same targeting as updateChase, with three differences. There is no visibility check, the
	 * centers are taken 15 px down, and any target outside strike range gives state 23.
	 */
	public static void updateChaseSimple(Sprite sp, Sprite target)
	{
		switch(sp.state)
		{
		case 16:case 19: case 14:
		return;
		}
		
		
		int centerX = sp.x + sp.width / 2;
		int targetX = target.x + target.width / 2;
		
		int centerY = sp.y + 15;
		int targetY = target.y + 15;

		if (Math.abs(centerX - targetX) < sp.velocityY &&
				Math.abs(centerY - targetY) < sp.velocityY
				)
				{
					sp.changeState((byte) 10);
					
					if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY))
					{
						if (centerY < targetY)
						{
							sp.turn((byte) 3);
						}
						else
							sp.turn((byte) 1);
					}
					else
					{
						if (centerX < targetX)
						{
							sp.turn((byte) 0);
						}
						else
						{
							sp.turn((byte) 2);
						}
					}
				}
				
			
			else
					{
						sp.changeState((byte) 23);
						
						if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY))
						{
							if (centerY < targetY)
							{
								sp.turn((byte) 3);
							}
							else
								sp.turn((byte) 1);
							
							if (centerX < targetX)
							{
								sp.phase = 0;
							}
							else
								sp.phase = 2;
						}
						else
						{
							if (centerX < targetX)
							{
								sp.turn((byte) 0);
							}
							else
								sp.turn((byte) 2);
							
							if (centerY < targetY)
							{
								sp.phase = 3;
							}
							else
								sp.phase = 1;
						}
					}

	}
	
	/**
	 * Removing the whole store means the one record saveGame adds is always record 1, the id
	 * loadGame reads. A failure, such as the store not existing yet, is only printed.
	 */
	private void deleteSave() 
	{
		
		try
		{
			RecordStore.deleteRecordStore("cao");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
	}

	private void openSave()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("cao", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The write order must match loadGame exactly. Seven bytes (scene, progress, attack, defense,
	 * weapon, armor, potions) are followed by eight shorts (x, y, maxHp, hp, rage, level, lives,
	 * gold), 23 bytes in all. writeByte keeps only the low 8 bits of each value.
	 */
	public void saveGame() throws Exception {
		
		deleteSave();
		
		openSave();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();     
		
		DataOutputStream dos=new DataOutputStream (baos);
		
		dos.writeByte(sceneId);
		
		dos.writeByte(progress);
		
		dos.writeByte(player.attack);
		dos.writeByte(player.defense);
		dos.writeByte(player.weaponLevel);
		dos.writeByte(player.armorLevel);

		dos.writeByte(potions);

		dos.writeShort(player.x);
		dos.writeShort(player.y);

		
		dos.writeShort(player.maxHp);
		dos.writeShort(player.hp);
		dos.writeShort(player.rage);
		dos.writeShort(player.level);
		dos.writeShort(player.lives);
		dos.writeShort(player.gold);
		
		byte[] data = baos.toByteArray();    
		
		baos.close();
		dos.close();
		
		
		try
		{
			// The store is closed even when addRecord throws, and the exception still reaches the
			// caller.
			recordStore.addRecord(data, 0, data.length);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
		
	}

	/**
	 * Returns false if record 1 is missing or too short. Fields already read by then keep their
	 * new values.
	 */
	public boolean loadGame() {
		
		openSave();
		
		try
		{
			ByteArrayInputStream bais=new ByteArrayInputStream(recordStore.getRecord(1));    
			DataInputStream dis=new DataInputStream (bais);
			
			sceneId = dis.readByte();
			
			progress= dis.readByte();
			
			player.attack= dis.readByte();
			player.defense = dis.readByte();
			player.weaponLevel = dis.readByte();
			player.armorLevel = dis.readByte();
			
			potions= dis.readByte();
			
			player.x= dis.readShort();
			player.y= dis.readShort();
			
			player.maxHp= dis.readShort();
			player.hp= dis.readShort();
			player.rage= dis.readShort();
			player.level = dis.readShort();
			player.lives = dis.readShort();
			player.gold= dis.readShort();

			bais.close();
			dis.close();
			
			recordStore.closeRecordStore();
			
			return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
			
			return false;
		}
		
		
	}


}
