/*
 * Runs the in-game part of a scrolling shooter as a small state machine: fade in (which loads a
 * level), play, fade out, game over, and end (which frees resources and asks for the menu). Other
 * code requests a new sub-state by setting state, but tick, render and the key handlers dispatch
 * on lastState, so applyState must run first to perform the entry action and make the request
 * current. loadLevel builds a SpriteSceneLoader whose actors array holds the level objects in [0,
 * actorCount), then 20 effect slots and then 20 shot slots. Each play tick advances the script and
 * camera, moves the pools, the player and the enemies, and resolves collisions. It then rebuilds
 * and sorts the visible list that renderPlay draws.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 所有游戏的逻辑都在本类中实现
public final class GameStage  {

	/** 游戏画布对象引用，方便调用有关变量 */
	GameCanvas game;

	/** 游戏状态转换动画计时器 */
	public byte transitionTimer;

	/** 剩余生命数 */
	public byte lives;
	/** 当前关卡编号，初始为 -1 */
	public byte levelIndex;
	
	/** 关卡结束倒计时，小于 0 表示未开始 */
	public byte endTimer;

	/** 当前游戏子状态 */
	private int state;
	/** 上一个已生效的游戏子状态 */
	private int lastState;
	

	/** 摄像机左上角坐标 */
	private int cameraX, cameraY;
	/** 地图滚动速度 */
	private int scrollSpeed;

	/** 视野范围内的开始对象编号 */
	private int firstVisible;
	/** 屏幕内结束对象编号 */
	private int lastVisible;

	/** 视野范围内所有要显示的对象编号列表 */
	private int[] visibleIds;

	/** 本次显示范围内所有对象总数 */
	private int visibleCount;

	/** 配置脚本中已执行至的项 */
	private int scriptIndex;

	/** 方向键按下标志 */
	public byte inputFlags;

	/** 射击开关标志 */
	public byte toggle;

	/** 炸弹能量，满 8 时可使用炸弹 */
	public byte energy;

	/** 负责显示炸弹效果 */
	public boolean bombActive;

	/** 当次炸弹效果的杀伤力 */
	public int damage;

	/** 击毁敌机计数，每满 3 个增加一格能量 */
	public byte comboCount;

	/** 关卡数据 */
	SpriteSceneLoader level;

	/** Tile 横向尺寸右移位移量 */
	private int tileShiftX;

	/** Tile 纵向尺寸右移位移量 */
	private int tileShiftY;

	/** 绘制时层顺序 */
	private int[] layerOrder;

	/** 关卡使用到的所有图片 */
	public Image[] tileImages;

	/** 绘制背景时，临时中转变量 */
	short tileId;

	/** 绘制背景时当前 Tile 的屏幕坐标 */
	int tileOriginX, tileOriginY;
	
	/** 构造函数 */
	public GameStage(GameCanvas game) {
		this.game = game;
		// With levelIndex at -1, the first fade in uses a one-tick countdown. The tick that
		// reaches 0 raises levelIndex to 0, and the next tick loads level 0.
		levelIndex = -1;
		lives = 3;
		lastState = -1;
		// lastState -1 differs from stageFadeIn, so the first applyState runs startFadeIn.
		state = GameConstants.stageFadeIn;
		
	}

	/**
	 * 释放资源
	 */
	public void releaseResources() {
		

		// Drops every per-level reference so the collector can reclaim them. After this call level
		// is null, so renderPlay, the update methods and the fade handlers cannot run again until
		// loadLevel builds a new level.
		visibleIds = null;
		
		layerOrder = null;

		tileImages = null;
		
		if (level != null) {
			level.release();
			level = null;
		}
		System.gc();
	}

	/**
	 * 检查状态是否改变，如果改变就进行相应的初始化动作。
	 */
	public void applyState() {
		// Entry actions run only on the call that sees a new request. Calling this every frame
		// with no change does nothing.
		if (state == lastState) {
			return;
		}
		// Resetting the frame counter restarts per-state timing. The shot rate in updatePlayer
		// uses frameCounter modulo shotInterval, so firing starts on the first tick of play.
		GameCanvas.frameCounter = 0;
		switch (state) {
		case GameConstants.stageFadeIn:
			startFadeIn();
			break;
		case GameConstants.stagePlay:
			idle();
			break;
		case GameConstants.stageFadeOut:
			startFadeOut();
			break;
		case GameConstants.stageGameOver:
			enterGameOver();
			break;
		case GameConstants.stageEnd:
			enterEnd();
			break;
		}
		// This is set only after the entry action, so tick, render and the key handlers switch to
		// the new sub-state from the next call on.
		lastState = state;
		
	}

	/**
	 * 逻辑处理总调度，依据游戏运行的当前状态调用相应的逻辑方法。
	 * @return 游戏子状态
	 */
	public int tick() {
		// The handlers below change sub-state only by writing state, so a change made here takes
		// effect at the next applyState and not within this tick.
		int result = GameConstants.noChange;
		switch (lastState) {
		case GameConstants.stageFadeIn:
			result = tickFadeIn();
			break;
		case GameConstants.stagePlay:
			result = updatePlay();
			break;
		case GameConstants.stageFadeOut:
			result = tickFadeOut();
			break;
		case GameConstants.stageGameOver:
			result = tickGameOver();
			break;
		case GameConstants.stageEnd:
			result = tickEnd();
			// A result of stagePlay from the end state means resume play, and it is not passed up.
			// tickEnd as written always returns stateMenu.
			if (result == GameConstants.stagePlay){
				state = result;
				result = GameConstants.noChange;
			}
		}
		// Sub-states below stageFadeIn are requests for the caller, for example stateMenu. They are
		// returned once, and the stage falls back to stagePlay so play resumes if it is re-entered.
		if (state < GameConstants.stageFadeIn) {
			result = state;
			state = GameConstants.stagePlay;
		}
		return result;
	}
	/**
	 * 渲染总调度，依据游戏运行的当前状态调用相应的渲染方法。
	 */
	public void render(Graphics g) {
		// Drawing follows lastState, so a request made during the last tick is still drawn with
		// the old handler until applyState runs.
		switch (lastState) {
		case GameConstants.stageFadeIn:
			renderFadeIn(g);
			break;
		case GameConstants.stagePlay:
			renderPlay(g);
			break;
		case GameConstants.stageFadeOut:
			renderFadeOut(g);
			break;
		case GameConstants.stageGameOver:
			renderGameOver(g);
			break;
		case GameConstants.stageEnd:
			renderEnd(g);
			break;
		}
	}

	/**
	 * 按键按下时的处理调度。
	 */
	public void keyPressed() {
		// Only the play state reacts to keys. The handlers for the other sub-states are empty, so
		// input during fades, game over and end is ignored.
		switch (lastState) {
		case GameConstants.stageFadeIn:
			keyPressedFadeIn();
			break;
		case GameConstants.stagePlay:
			handleKey();
			break;
		case GameConstants.stageFadeOut:
			keyPressedFadeOut();
			break;
		case GameConstants.stageGameOver:
			keyPressedGameOver();
			break;
		case GameConstants.stageEnd:
			keyPressedEnd();
			break;
		}
	}

	/**
	 * 按键松开时的处理调度。
	 */
	public void keyReleased() {
		switch (lastState) {
		case GameConstants.stageFadeIn:
			keyReleasedFadeIn();
			break;
		case GameConstants.stagePlay:
			handleKeyRelease();
			break;
		case GameConstants.stageFadeOut:
			keyReleasedFadeOut();
			break;
		case GameConstants.stageGameOver:
			keyReleasedGameOver();
			break;
		case GameConstants.stageEnd:
			keyReleasedEnd();
			break;
		}
	}

	/**
	 * 进入游戏进行状态时无需初始化。
	 */
	public void idle() {
	}
	/**
	 * 游戏进行中的逻辑更新。
	 */
	private int updatePlay() {
		// 背景音乐
		if (game.musicOn && game.musicState != 1) {
			// musicState 1 marks the track as playing, so this block runs once per start. State 0
			// starts track 0 from the beginning and state 2 resumes it. Any other value only sets
			// the gain and marks the track as playing.
			game.sound.setGain(240);
			if (game.musicState == 0) {
				game.sound.play(0);
			} else if (game.musicState == 2) {
				game.sound.resume();
			}
			game.musicState = 1;
		}

		// 炸弹
		if (bombActive) {
			// The bomb stays in effect for as long as its actor stays active. Once its update
			// returns it to INACTIVE, the flag is cleared and damage stops on this tick.
			level.bombActor.update();
			if (level.bombActor.state == Actor.INACTIVE) {
				bombActive = false;
			} else {
				// Bomb damage hits every visible live object on each tick while the special actor
				// stays active. A kind 5 object is not removed at zero health but starts the
				// level-end countdown. The player's own slot may lie inside the range and is passed.
				for (int i = firstVisible; i <= lastVisible; i++) {
					if (i != level.currentActorIndex && level.actors[i].state > Actor.INACTIVE
							&& level.actors[i].health > 0) {
						level.actors[i].health -= damage;
						if (level.actors[i].health <= 0) {
							if (level.actors[i].kind == 5) {
								endTimer = 50;
							} else {
								setObjectState(i, Actor.INACTIVE);
							}
						}
						spawnEffect(level.actors[i].posX, level.actors[i].posY
								+ 1, level.actors[i].heightOffset);

					}
				}

				// 炸弹清除所有敌方飞矢
				for (int i = level.actorCount
						+ 20; i < level.actorCount
						+ 20
						+ 20; i++) {
					// Shot slots fill [actorCount+20, actorCount+40). Only kinds 70 to 79 are
					// removed, which are the kinds that updateCollisions lets hit the player. The
					// player's own shots, which have lower kinds, survive the bomb.
					if (level.actors[i].state > Actor.INACTIVE
							&& level.actors[i].kind < 80
							&& level.actors[i].kind >= 70) {
						setObjectState(i, Actor.INACTIVE);
					}
				}
			}
		}

		// updateScript also advances cameraX by scrollSpeed. Because it runs first, the player's
		// screen-edge clamps and the squeeze check in updatePlayer compare against this tick's
		// camera.
		updateScript();

		updateEffects();
		updateShots();
		updatePlayer();
		updateEnemies();
		updateCollisions();

		// The window and draw list are rebuilt after everything has moved and the pools have
		// changed, so renderPlay draws this tick's positions in this tick's depth order.
		updateViewRange();
		sortVisible();
		// endTimer -1 means no countdown. Script 102 sets 0, which ends the level on this same
		// tick. A defeated kind 5 sets 50, which ends it 50 ticks later. The last level goes to
		// stageGameOver instead of loading another.
		if (endTimer > 0) {
			endTimer--;
		} else if (endTimer == 0) {
			// Once the countdown reaches 0, levels before the last index fade into the next level.
			// The last level goes to the game-over sequence instead.
			if (levelIndex < (GameConstants.levelNames.length - 1)) {
				state = GameConstants.stageFadeIn;
			} else {
				state = GameConstants.stageGameOver;
			}
		}
		return GameConstants.noChange;
	}

	/**
	 * 游戏主界面渲染。
	 */
	public void renderPlay(Graphics g) {
		// drawLayer leaves the clip set to a single tile, so the full-screen clip is restored
		// before the background is cleared.
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		// layerOrder is the identity order built in loadLevel, so layer 0 is drawn first and each
		// later layer covers it.
		for (int i = 0; i < level.layerCount; i++) {
			drawLayer(g, layerOrder[i]);
		}
		for (int i = 0; i < visibleCount; i++) {
			// visibleIds has already been sorted by sortVisible, so later entries paint over
			// earlier ones. The camera offset turns map coordinates into screen coordinates.
			level.actors[visibleIds[i]].paint(g, cameraX, cameraY);
		}

		// 炸弹状态
		if (bombActive) {
			// The bomb actor gets a zero offset instead of the camera position, so its coordinates
			// are used as screen coordinates.
			level.bombActor.paint(g, 0, 0);
		}

		// 画状态条
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(0x000000);
		// The HUD has a 12x12 box for the lives count and two 64-pixel bars. Each bar is cleared
		// to black, filled to its value, and then outlined in white.
		g.fillRect(2, 2, 14 - 2, 14 - 2);
		g.fillRect(16, 2, 64, 4);
		g.fillRect(16, 8, 64, 4);
		g.setColor(0xFFFFFF);
		g.drawString(lives + "", 8, 3, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFF0000);
		// Health is shifted left by 2, so health 16 fills the 64-pixel bar and health 8 fills half
		// of it.
		g.fillRect(16, 2, level.actors[level.currentActorIndex].health << 2, 4);
		g.setColor(0x00FFFF);
		// Energy is shifted left by 3, so the maximum of 8 fills the full 64 pixels. At that point
		// the bomb key becomes usable.
		g.fillRect(16, 8, energy << 3, 4);
		g.setColor(0xFFFFFF);
		g.drawRect(2, 2, 14 - 2, 14 - 2);
		g.drawRect(16, 2, 64, 4);
		g.drawRect(16, 8, 64, 4);

		g.setColor(0x000000);
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		// The menu label is anchored by its bottom-left corner at a fixed y of 126, not at
		// screenHeight.
		g.drawString("菜单", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * 处理按键按下事件。
	 */
	private void handleKey() {
		switch (GameCanvas.lastKey) {
		case 0: // 使用炸弹
			// The bomb needs a player that is not respawning and a full energy of 8. It spends all
			// the energy and starts the bomb actor on variant 1. updatePlay then applies damage on
			// every tick until that actor goes inactive.
			if (level.actors[level.currentActorIndex].state < Actor.RESPAWNING && energy == 8) {
				energy = 0;
				bombActive = true;
				level.bombActor.state = Actor.ACTIVE;
				level.bombActor.setVariant(1);
			}
			break;
		case GameConstants.keyUp: // 上
			// Direction bits are 1 up, 2 right, 4 down and 8 left. They are accepted only while
			// the player state is 3 or lower, which includes state 3 for jumping.
			if (level.actors[level.currentActorIndex].state <= 3) {
				inputFlags |= 1;
			}
			break;
		case GameConstants.keyLeft: // 左
			if (level.actors[level.currentActorIndex].state <= 3) {
				inputFlags |= 8;
			}
			break;
		case GameConstants.keyRight: // 右
			if (level.actors[level.currentActorIndex].state <= 3) {
				inputFlags |= 2;
			}
			break;
		case GameConstants.keyShoot: // 射击开关
			// Any positive toggle, including the single-shot value 2 tested in updatePlayer, is
			// switched off here. A zero toggle becomes 1, which means continuous fire.
			if (toggle > 0) {
				toggle = 0;
				break;
			}
			toggle = 1;
			break;
		case GameConstants.keyDown: // 下
			if (level.actors[level.currentActorIndex].state <= 3) {
				inputFlags |= 4;
			}
			break;
		case GameConstants.keyConfirm: // 菜单
			game.selection = 1;
			// stateMenu is passed up by tick as a request for the menu.
			state = GameConstants.stateMenu;
			break;
		case GameConstants.keyJump: // 跳起
			// Jumping needs the player on the ground, with velocityHeight at 0. It clears input and
			// starts with a speed of 15.
			if ((level.actors[level.currentActorIndex].state < 3)
					&& (level.actors[level.currentActorIndex].velocityHeight == 0)) {
				inputFlags = 0;

				setObjectState(level.currentActorIndex,
						(byte) 3);
				level.actors[level.currentActorIndex].velocityHeight = 15;
			}
			break;
		}
	}

	/**
	 * 处理按键松开事件。
	 */
	private void handleKeyRelease() {
		// Only the four direction bits need clearing on release. The bomb, shoot, menu and jump
		// keys act on press alone.
		switch (GameCanvas.lastKey) {
		case GameConstants.keyUp:
			inputFlags &= ~1;
			break;
		case GameConstants.keyLeft:
			inputFlags &= ~8;
			break;
		case GameConstants.keyRight:
			inputFlags &= ~2;
			break;
		case GameConstants.keyDown:
			inputFlags &= ~4;
			break;
		}
	}

	/**
	 * 进入关卡切换的淡入过渡状态。
	 */
	private void startFadeIn() {

		// Setting musicState to 0 makes updatePlay start the track again from the beginning when
		// play resumes.
		if (game.musicOn) {
			game.sound.stop();
			game.musicState = 0;
		}

		// 状态初始化
		inputFlags = 0;
		// With no level loaded yet, a one-tick timer skips the closing sequence that would run the
		// old level. Later levels keep the old level running for 31 ticks first.
		if (levelIndex == -1) {
			transitionTimer = 1;
		} else {
			transitionTimer = 32;
		}
	}

	/**
	 * Goes through three phases on a single timer. Positive values count down while the old level
	 * keeps moving. Zero loads the level at levelIndex. Negative values count up from -8, and on
	 * reaching -1 the method requests stagePlay. On the first entry the timer goes from 1 straight
	 * to 0, so the branch that needs an existing level never runs.
	 */
	private int tickFadeIn() {
		// 旧关卡收场动画
		if (transitionTimer > 0) {
			// Enemies and collisions are not updated in this phase, so enemies stay where they are
			// and nothing can hurt the player while the old level closes.
			transitionTimer--;
			if (transitionTimer == 0) {
				levelIndex++;
			} else {
				updateScript();
				if (bombActive) {
					level.bombActor.update();
				}
				updateEffects();
				updateShots();
				updatePlayer();
				// updateCollisions normally calls the player's update, but it is skipped here, so
				// the player is updated directly to keep its animation going.
				level.actors[level.currentActorIndex].update();
			}
		} else if (transitionTimer == 0) {
			loadLevel(levelIndex);
			// 在 -8 至 -1 的时间内绘制逐次展开的动画
			transitionTimer = -8;
		} else if (transitionTimer < 0) {
			// From -8 the timer takes seven more ticks to reach -1. That is when play is
			// requested, and applyState makes it current.
			transitionTimer++;
			if (transitionTimer == -1) {
				state = GameConstants.stagePlay;
			}
		}
		return GameConstants.noChange;
	}

	private void renderFadeIn(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		// Above 8 ticks, the play frame is drawn with the top half of the word image centred on
		// it. The clip height is half the image height, which hides the lower half.
		if (transitionTimer > 8) {
			renderPlay(g);
			g.setClip((GameConstants.screenWidth - game.wordImage.getWidth()) >> 1, (GameConstants.screenHeight - game.wordImage
					.getHeight()) >> 1, game.wordImage.getWidth(),
					game.wordImage.getHeight() >> 1);
			g.drawImage(game.wordImage, (GameConstants.screenWidth - game.wordImage.getWidth()) >> 1,
					(GameConstants.screenHeight - game.wordImage.getHeight()) >> 1,
					Graphics.LEFT | Graphics.TOP);
		} else if (transitionTimer < 9
				&& transitionTimer > 0) {
			// Bars of height 8*(9-timer) grow from the top and bottom edges, from 8 pixels at
			// timer 8 to 64 pixels at timer 1. This branch and the loading branch do not read
			// level, so they also work before the first level exists.
			g.setColor(0x000000);
			g.fillRect(0, 0, GameConstants.screenWidth, 8
					* (9 - transitionTimer));
			g.fillRect(0, GameConstants.screenHeight - 8
					* (9 - transitionTimer),
					GameConstants.screenWidth, 8
							* (9 - transitionTimer));
		} else if (transitionTimer == 0) {
			// 载入关卡
			g.setColor(0x000000);
			g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			g.setColor(0xFFFFFF);
			// This branch draws while transitionTimer is 0, the value it holds just before
			// tickFadeIn calls loadLevel.
			g.drawString("读取中", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (transitionTimer < 0) {
			// The new level is drawn under bars of 8*-timer pixels, which shrink from 64 at -8 to
			// 8 at -1 and so open the view. This relies on loadLevel having filled the visible
			// list.
			renderPlay(g);
			g.setColor(0x000000);
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			g.fillRect(0, 0, GameConstants.screenWidth, 8
					* -transitionTimer);
			g.fillRect(0, GameConstants.screenHeight - 8 * -transitionTimer,
					GameConstants.screenWidth, 8 * -transitionTimer);
		}
	}

	private void keyPressedFadeIn() {
	}

	private void keyReleasedFadeIn() {
	}

	/**
	 * 进入淡出过渡状态。
	 */
	private void startFadeOut() {
		
		// 状态初始化
		transitionTimer = 32;

		if (game.musicOn) {
			game.sound.stop();
			game.musicState = 0;
		}
	}

	private int tickFadeOut() {
		// Starting from 32, the timer takes 31 ticks to update the world and then reaches 0, which
		// requests stageEnd. The player is not updated here, so only the camera, the pools and the
		// enemies keep moving.
		if (transitionTimer > 0) {
			transitionTimer--;

			if (transitionTimer == 0) {
				
				state = GameConstants.stageEnd;
			} else {
				// The order is the same as in updatePlay without the player and collisions. The
				// visible list is still rebuilt because renderPlay draws from it.
				updateScript();
				if (bombActive) {
					level.bombActor.update();
				}
				updateEffects();
				updateShots();
				updateEnemies();
				updateViewRange();
				sortVisible();
			}
		}
		return GameConstants.noChange;
	}

	private void renderFadeOut(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		if (transitionTimer > 8) {
			renderPlay(g);
			g.setClip((GameConstants.screenWidth - game.wordImage.getWidth()) >> 1,
					(GameConstants.screenHeight - game.wordImage.getHeight()) >> 1, game.wordImage
							.getWidth(), game.wordImage.getHeight() >> 1);
			// The word image is placed so its bottom edge sits at y 64, rather than centred as in
			// the fade in. Only the top half shows through the clip.
			g.drawImage(game.wordImage, (GameConstants.screenWidth - game.wordImage.getWidth()) >> 1,
					64 - game.wordImage.getHeight(), Graphics.LEFT
							| Graphics.TOP);
		} else if (transitionTimer < 9
				&& transitionTimer >= 0) {
			// This condition includes timer 0, so bars of 72 pixels are drawn on the last frame
			// before applyState switches to the end state.
			g.setColor(0x000000);
			g.fillRect(0, 0, GameConstants.screenWidth, 8
					* (9 - transitionTimer));
			g.fillRect(0, GameConstants.screenHeight - 8
					* (9 - transitionTimer),
					GameConstants.screenWidth, 8
							* (9 - transitionTimer));
		}

	}

	private void keyPressedFadeOut() {
	}

	private void keyReleasedFadeOut() {
	}

	/**
	 * Entered when the countdown finishes on the last level. Like the fade out it stops the music
	 * and runs for 32 ticks, but it also clears held directions.
	 */
	private void enterGameOver() {
		
		transitionTimer = 32;
		if (game.musicOn) {
			game.musicState = 0;
			game.sound.stop();
		}
		inputFlags = 0;
	}

	private int tickGameOver() {
		// The player, the effects and the shots keep moving for 31 ticks, but enemies and
		// collisions do not. Reaching 0 requests stageEnd.
		if (transitionTimer > 0) {
			transitionTimer--;
			if (transitionTimer == 0) {
				state = GameConstants.stageEnd;
			} else {
				updateScript();
				if (bombActive) {
					level.bombActor.update();
				}
				updateEffects();
				updateShots();
				updatePlayer();
				level.actors[level.currentActorIndex].update();
			}
		}
		return GameConstants.noChange;
	}

	private void renderGameOver(Graphics g) {
		if (transitionTimer > 8) {
			renderPlay(g);
			g.setClip((GameConstants.screenWidth - game.wordImage.getWidth()) >> 1, (GameConstants.screenHeight - game.wordImage
					.getHeight()) >> 1, game.wordImage.getWidth(),
					game.wordImage.getHeight() >> 1);
			g.drawImage(game.wordImage, (GameConstants.screenWidth - game.wordImage.getWidth()) >> 1,
					(GameConstants.screenHeight - game.wordImage.getHeight()) >> 1,
					Graphics.LEFT | Graphics.TOP);
		} else if (transitionTimer < 9
				&& transitionTimer > 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameConstants.screenWidth, 8 * (9 - transitionTimer));
			g.fillRect(0, GameConstants.screenHeight - 8
					* (9 - transitionTimer),
					GameConstants.screenWidth, 8
							* (9 - transitionTimer));
		}
	}

	private void keyPressedGameOver() {
	}

	private void keyReleasedGameOver() {
	}

	/**
	 * 进入游戏结束状态。
	 */
	private void enterEnd() {
	}

	/**
	 * 离开游戏，释放资源并返回菜单。
	 * @return 游戏子状态
	 */
	private int tickEnd() {
		// tickEnd frees the level and returns stateMenu, which tick passes up.
		GameCanvas.inGame = false;
		// Runs on the first tick in the end state, so level is null by the time tick returns
		// stateMenu to the caller.
		releaseResources();
		game.selection = 1;
		return GameConstants.stateMenu;
	}

	private void renderEnd(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}

	private void keyPressedEnd() {
	}

	private void keyReleasedEnd() {
	}

	/**
	 * 加载指定编号关卡数据，并初始化所有关卡数据。
	 */
	public void loadLevel(int number) {
		// 释放旧关卡数据
		if (tileImages != null) {
			// The old images and level are dropped and collected before the new level is read, so
			// the data for both levels is not held at the same time.
			for (int i = 0; i < level.tileImageCount; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
		}
		if (visibleIds != null) {
			visibleIds = null;
		}
		if (level != null) {
			level.release();
			level = null;
		}
		
		System.gc();

		
		// 加载数据
		level = new SpriteSceneLoader(GameConstants.levelNames[number]);
		// drawLayer and tileHits shift and mask with these values, which needs tile sizes of 16 or
		// 32. Only those two widths and heights set a shift.
		if (level.tileWidth == 16) {
			tileShiftX = 4;
		} else if (level.tileWidth == 32) {
			tileShiftX = 5;
		}
		if (level.tileHeight == 16) {
			tileShiftY = 4;
		} else if (level.tileHeight == 32) {
			tileShiftY = 5;
		}

		// 地图层默认绘制顺序
		layerOrder = new int[level.layerCount];
		for (int i = 0; i < level.layerCount; i++) {
			layerOrder[i] = i;
		}

		
		// 地图块图片
		tileImages = new Image[level.tileImageCount];
		for (int i = 0; i < level.tileImageCount; i++) {
			// There is one image per name listed by the level. drawLayer selects among them with
			// bits 12 to 15 of each tile value.
			tileImages[i] = game.resources.loadImage(level.tileImageNames[i]);
		}


		

		// 可视范围从地图开始处计算，跳过自机
		firstVisible = 0;
		lastVisible = 0;
		if (firstVisible == level.currentActorIndex) {
			firstVisible++;
		}
		if (lastVisible == level.currentActorIndex) {
			lastVisible++;
		}
		// The list holds the player, at most actorCount-1 level objects and the 40 pool slots, so
		// actorCount+40 entries are always enough.
		visibleIds = new int[level.actorCount + 20 + 20];
		
		// 所有参数初始化
		inputFlags = 0;
		toggle = 0;
		// Each level starts with a full bomb, a bomb damage of 50, no end countdown (-1) and a
		// scroll of 6 pixels per tick. The updateViewRange call that follows fills the visible
		// list, because renderFadeIn calls renderPlay during the negative-timer phase before any
		// play tick runs.
		energy = 8;
		comboCount = 0;
		damage = 50;
		scriptIndex = 0;
		endTimer = -1;
		cameraX = 0;
		cameraY = 0;
		scrollSpeed = 6;

		// 初始化可视范围及其中的对象
		updateViewRange();

		System.gc();
	}

	/**
	 * 获取随机数。
	 */
	public int randomInt(int range) {
		// Range 0 returns 0 instead of dividing by zero. updateEnemies passes i % 20, so a level
		// object whose index is a multiple of 20 always fires, while index 7 fires with odds of
		// one in seven.
		if (range == 0) {
			return 0;
		}
		// The remainder is smaller in magnitude than range, so its absolute value falls in 0 to
		// range-1.
		return Math.abs(GameCanvas.random.nextInt() % range);
	}

	/**
	 * 指定物体的状态
	 */
	public void setObjectState(int index, byte state) {
		// The state is always stored. The variant is chosen afterwards, so a new state with no
		// case below keeps the current variant.
		level.actors[index].state = state;
		if (index == level.currentActorIndex) {
			switch (state) {
			case Actor.ACTIVE:
				// For the player, the active variant depends on facing: variant 4 when facing left
				// (direction 3) and variant 1 otherwise.
				if (level.actors[index].direction == 3) {
					level.actors[index]
							.setVariant(4);
				} else {
					level.actors[index].setVariant(1);
				}
				break;
			case 3:
				level.actors[index].setVariant(3);
				break;
			case Actor.RESPAWNING:
				energy = 8;
				inputFlags = 0;
				
				// An effect is spawned where the player was, and then the player is moved. Its
				// start X is shifted by cameraX so it reappears at the same screen column however
				// far the map has scrolled.
				spawnEffect(level.actors[level.currentActorIndex].posX,
						level.actors[level.currentActorIndex].posY,
						level.actors[level.currentActorIndex].heightOffset);
				/* 按地图滚动距离修正位置，使其重新出现在起始点 */
				level.actors[index].posX = level.actors[index].startPosX
						+ cameraX;
				level.actors[index].posY = level.actors[index].startPosY;
				// heightOffset is recomputed from the new posY, cameraY and the previous
				// heightOffset before variant 0 is set.
				level.actors[index].heightOffset = level.actors[index].posY
						- cameraY - level.actors[index].heightOffset;
				level.actors[index].setVariant(0);
				break;
			}
		} else {
			// For other objects, ACTIVE selects variant 1 and SPAWNED selects variant 2. Pooled
			// shots use SPAWNED and effects use ACTIVE.
			if (state == Actor.ACTIVE) {
				level.actors[index].setVariant(1);
			} else if (state == Actor.SPAWNED) {
				level.actors[index].setVariant(2);
			}
		}
	}

	/**
	 * 绘制地图画面。
	 */
	private void drawLayer(Graphics g, int layer) {
		// This is the pixel offset of the first partly visible tile, and it needs tileWidth to be a
		// power of two. For example, cameraX 40 with 16-pixel tiles starts at -8 and draws columns
		// 2 to 10 inclusive, so the right edge at 168 is covered.
		tileOriginX = -(cameraX & (level.tileWidth - 1));
		// The outer loop walks tile columns across the screen width, moving the draw origin right
		// by one tile each time.
		for (int i = cameraX >> tileShiftX, l = (cameraX + GameConstants.screenWidth) >> tileShiftX; i <= l; i++) {
			tileOriginY = -(cameraY & (level.tileHeight - 1));
			// The row loop restarts the vertical origin for every column, using the same
			// power-of-two masking as the columns.
			for (int j = cameraY >> tileShiftY, m = (cameraY + GameConstants.screenHeight) >> tileShiftY; j <= m; j++) {
				tileId = level.getTileValue(layer, i, j);
				// A tile value of -1 marks an empty cell, and nothing is drawn for it.
				if (tileId != -1) {
					// Clipping to the tile's cell lets the whole sheet be drawn while only the
					// wanted cell shows.
					g.setClip(tileOriginX, tileOriginY, level.tileWidth,
							level.tileHeight);
					// Bits 12 to 15 select the sheet, bits 0 to 3 give the column and bits 4 to 9
					// give the row. Adding 65536 keeps a negative short from sign-extending into
					// the index. For example, 0x1023 draws sheet 1, shifted left by 3 tiles and up
					// by 2 tiles so cell (3,2) lands at the origin.
					g.drawImage(
							tileImages[tileId + 65536 >> 12 & 0x0000000f],
							tileOriginX - ((tileId & 0x0000000f) << tileShiftX),
							tileOriginY
							- ((tileId & 0x000003f0) >> 4 << tileShiftY),
							Graphics.LEFT | Graphics.TOP);
				}
				tileOriginY += level.tileHeight;
			}
			tileOriginX += level.tileWidth;
		}
	}

	/**
	 * 更新自机位置。
	 */
	public void updatePlayer() {
		// A respawning player does not react to input or gravity and only drifts with the scroll.
		if (level.actors[level.currentActorIndex].state == Actor.RESPAWNING) {
			level.actors[level.currentActorIndex].posX += scrollSpeed;
			return;
		}

		// The clamps below treat posX and posY as the centre of the body, so half sizes convert
		// them to body edges.
		int nHalfActorWidth = level.actors[level.currentActorIndex]
				.getBodyWidth() >> 1;
		int nHalfActorHeight = level.actors[level.currentActorIndex]
				.getBodyHeight() >> 1;

		// 静止
		if ((inputFlags & 0x0f) == 0
				&& level.actors[level.currentActorIndex].direction != 1) {
			// With no direction held, the player faces right again, and an active player gets its
			// variant refreshed.
			level.actors[level.currentActorIndex].direction = 1;
			if (level.actors[level.currentActorIndex].state == Actor.ACTIVE) {
				setObjectState(level.currentActorIndex,
						level.actors[level.currentActorIndex].state);
			}
		}

		// 向上移动
		if ((inputFlags & 5) == 1) {
			// direction is 0 up, 1 right, 2 down, 3 left. Re-applying state 1 refreshes the walking
			// variant, which is 4 when facing left.
			if (level.actors[level.currentActorIndex].direction != 0) {
				level.actors[level.currentActorIndex].direction = 0;
				if (level.actors[level.currentActorIndex].state == Actor.ACTIVE) {
					setObjectState(level.currentActorIndex,
							level.actors[level.currentActorIndex].state);
				}
			}
			// Within one step of the map top the player is pinned at the top. Otherwise it moves
			// up. A tile hit snaps it just below the tile row: with 16-pixel tiles and a
			// half-height of 8, posY 30 gives a top edge of 22 in row 1, so posY becomes 32+8=40.
			if (level.actors[level.currentActorIndex].posY <= level.actors[level.currentActorIndex].speed
					+ nHalfActorHeight) {
				level.actors[level.currentActorIndex].posY = nHalfActorHeight;
			} else {
				level.actors[level.currentActorIndex].posY -= level.actors[level.currentActorIndex].speed;
				if (tileHits(level.actors[level.currentActorIndex].getBodyBox(),
						0) > 0) {
					level.actors[level.currentActorIndex].posY = ((level.actors[level.currentActorIndex].posY
							- nHalfActorHeight >> tileShiftY) + 1 << tileShiftY)
							+ nHalfActorHeight;
				} else {
					alignObject(level.currentActorIndex, 0);
				}
			}
		}

		// 向右移动
		if ((inputFlags & 0xa) == 2) {
			if (level.actors[level.currentActorIndex].direction != 1) {
				level.actors[level.currentActorIndex].direction = 1;
				if (level.actors[level.currentActorIndex].state == Actor.ACTIVE) {
					setObjectState(level.currentActorIndex,
							level.actors[level.currentActorIndex].state);
				}
			}
			// The mask 0xa tests the right and left bits together, so holding both keys cancels
			// horizontal movement. The right edge of the body is kept inside the screen.
			level.actors[level.currentActorIndex].posX += level.actors[level.currentActorIndex].speed;
			if (level.actors[level.currentActorIndex].posX - cameraX
					+ nHalfActorWidth > GameConstants.screenWidth) {
				level.actors[level.currentActorIndex].posX = GameConstants.screenWidth
						- nHalfActorWidth + cameraX;
			}
			alignObject(level.currentActorIndex, 1);
		}

		// 向下移动
		if ((inputFlags & 5) == 4) {
			if (level.actors[level.currentActorIndex].direction != 2) {
				level.actors[level.currentActorIndex].direction = 2;
				if (level.actors[level.currentActorIndex].state == Actor.ACTIVE) {
					setObjectState(level.currentActorIndex,
							level.actors[level.currentActorIndex].state);
				}
			}
			// Within one step of the map bottom, the player is pinned at mapHeight minus half its
			// height.
			if (level.actors[level.currentActorIndex].posY >= level.mapHeight
					- level.actors[level.currentActorIndex].speed
					- nHalfActorHeight) {
				level.actors[level.currentActorIndex].posY = level.mapHeight
						- nHalfActorHeight;
			} else {
				level.actors[level.currentActorIndex].posY += level.actors[level.currentActorIndex].speed;
				if (tileHits(level.actors[level.currentActorIndex].getBodyBox(),
						2) > 0) {
					// This snaps the body's bottom to the top of the tile row it entered. With
					// 16-pixel tiles and a half-height of 8, posY 30 gives a bottom edge of 38 in
					// row 2, so posY becomes 32-8=24.
					level.actors[level.currentActorIndex].posY = ((level.actors[level.currentActorIndex].posY
							+ nHalfActorHeight >> tileShiftY) << tileShiftY)
							- nHalfActorHeight;
				} else {
					alignObject(level.currentActorIndex, 2);
				}
			}
		}

		// 向左移动
		if ((inputFlags & 0xa) == 8) {
			// Left movement has no outer clamp of its own. The squeeze check below removes a
			// player whose body ends up left of the camera.
			level.actors[level.currentActorIndex].posX -= level.actors[level.currentActorIndex].speed;
			// The clamp applies only when the left edge lands less than one step past the camera
			// edge. The player is then held at the edge and turned to face right; otherwise it
			// faces left.
			if (((level.actors[level.currentActorIndex].posX - cameraX - nHalfActorWidth) < 0)
					&& ((level.actors[level.currentActorIndex].posX - cameraX - nHalfActorWidth) >= -level.actors[level.currentActorIndex].speed)) {
				level.actors[level.currentActorIndex].posX = cameraX
						+ nHalfActorWidth;
				if (level.actors[level.currentActorIndex].direction == 3) {
					
					level.actors[level.currentActorIndex].direction = 1;
					if (level.actors[level.currentActorIndex].state == Actor.ACTIVE) {
						setObjectState(level.currentActorIndex,
								level.actors[level.currentActorIndex].state);
					}
				}
			} else {
				if (level.actors[level.currentActorIndex].direction != 3) {
					level.actors[level.currentActorIndex].direction = 3;
					if (level.actors[level.currentActorIndex].state == Actor.ACTIVE) {
						setObjectState(level.currentActorIndex,
								level.actors[level.currentActorIndex].state);
					}
				}
			}
		}

		// 跳起中
		if (level.actors[level.currentActorIndex].state == 3) {
			// velocityHeight is added first and then reduced by 4. Starting
			// at 15, the height runs 15, 26, 33, 36, 35 and so on until it drops to 0 or below,
			// which lands the player.
			level.actors[level.currentActorIndex].heightOffset += level.actors[level.currentActorIndex].velocityHeight;
			// While rising, tick is 1 and obstacles push the player down from beneath (case 5).
			// While falling, tick is 0 and the player can land on an obstacle top (case 4).
			if (level.actors[level.currentActorIndex].velocityHeight > 0) {
				level.actors[level.currentActorIndex].tick = 1;
				alignObject(level.currentActorIndex, 5);
			} else {
				level.actors[level.currentActorIndex].tick = 0;
				alignObject(level.currentActorIndex, 4);
			}
			level.actors[level.currentActorIndex].velocityHeight -= 4;

			// Reaching the ground ends the jump and returns the player to ACTIVE with no vertical
			// speed.
			if (level.actors[level.currentActorIndex].heightOffset <= 0) {
				level.actors[level.currentActorIndex].heightOffset = 0;
				level.actors[level.currentActorIndex].velocityHeight = 0;
				setObjectState(level.currentActorIndex,
						Actor.ACTIVE);
			}
		} else if ((level.actors[level.currentActorIndex].state != Actor.RESPAWNING)
				&& (level.actors[level.currentActorIndex].heightOffset > 0)) {
			// 悬空时下落
			level.actors[level.currentActorIndex].velocityHeight -= 4;
			// This covers standing above the ground without jumping, for example after walking off
			// an obstacle top. Speed is lowered by 4 before it is added, so the first drop is 4
			// pixels.
			level.actors[level.currentActorIndex].heightOffset += level.actors[level.currentActorIndex].velocityHeight;
			alignObject(level.currentActorIndex, 4);
			if (level.actors[level.currentActorIndex].heightOffset <= 0) {
				level.actors[level.currentActorIndex].heightOffset = 0;
				level.actors[level.currentActorIndex].velocityHeight = 0;
				setObjectState(level.currentActorIndex,
						Actor.ACTIVE);
			}
		}

		// 随地图滚动前进
		level.actors[level.currentActorIndex].posX += scrollSpeed;
		// Case 1 places the player to the left of any obstacle it overlaps. The scroll can
		// therefore hold it behind an obstacle while the camera moves on, and the squeeze check
		// then catches it.
		alignObject(level.currentActorIndex, 1);

		// 如果主角被挤出当前可视区域，则损失一条生命
		if (level.actors[level.currentActorIndex].posX - nHalfActorWidth < cameraX) {
			// With lives left, one is spent and the player respawns with a flash timer of 10. With
			// none left, the flash timer is -1 and a fade out is requested, which leads to the end
			// state.
			level.actors[level.currentActorIndex].health = 0;
			if (lives > 0) {
				lives--;
				level.actors[level.currentActorIndex].flashTimer = 10;
				setObjectState(level.currentActorIndex,
						Actor.RESPAWNING);
			} else {
				level.actors[level.currentActorIndex].flashTimer = -1;
				setObjectState(level.currentActorIndex,
						Actor.RESPAWNING);
				state = GameConstants.stageFadeOut;
			}
		}

		// 正在发飞矢
		if (toggle > 0
				&& GameCanvas.frameCounter
				% level.actors[level.currentActorIndex].shotInterval == 0) {
			 // frameCounter restarts at each state change, so a shot fires on the first play tick
			 // and then every shotInterval ticks. Shots start 16 pixels ahead of the player and 14
			 // pixels higher.
			 spawnShot(level.actors[level.currentActorIndex].posX + 16,
			 level.actors[level.currentActorIndex].posY,
			 level.actors[level.currentActorIndex].heightOffset
			 + 14, level.actors[level.currentActorIndex].shotKind,
			 shotSpeed(level.actors[level.currentActorIndex].shotKind),
			 (byte) 0, (byte) 0);
			// Kind 63 adds two kind-60 shots with vertical speeds of -1 and +1, each 1 slower than
			// the main shot, so 11 against 12.
			if (level.actors[level.currentActorIndex].shotKind == 63) {
				for (int i = -1; i < 2; i++) {
					if (i != 0) {
						spawnShot(
								level.actors[level.currentActorIndex].posX + 16,
								level.actors[level.currentActorIndex].posY,
								level.actors[level.currentActorIndex].heightOffset
										+ 14,
								(short) 60,
								(byte) (shotSpeed(level.actors[level.currentActorIndex].shotKind) - Math
										.abs(i)), (byte) i, (byte) 0);
					}
				}
			}
			if (toggle == 2) { // 发一次飞矢就停下来
				toggle = 0;
			}
		}
	}

	/**
	 * 更新配置表动作。
	 * 当到达脚本指定坐标x时执行脚本动作,然后脚本编号后移。脚本执行完后置为 -1。
	 */
	public void updateScript() {
		// scriptIndex -1 means the script has finished. At most one entry runs per call, when the
		// right screen edge reaches that entry's position.
		if (scriptIndex >= 0) {
			// The comparison uses the screen's right edge, so an action fires when its map
			// position scrolls into view.
			if ((cameraX + GameConstants.screenWidth) >= level.actionPositions[scriptIndex]) {
				switch (level.actionKinds[scriptIndex]) {
				case 100: // 修改滚地图速度
					
					// The new speed applies from this call on, because the camera advance at the
					// end uses it.
					scrollSpeed = level.actionValues[scriptIndex];
					break;
				case 101: // scroll back
					// Scroll back pulls the camera, the player, the windowed level objects and the
					// live pooled objects back by layerCols[0] tiles. The other level objects keep
					// their posX.
					cameraX -= level.layerCols[0] << tileShiftX;
					level.actors[level.currentActorIndex].posX -= level.layerCols[0] << tileShiftX;
					for (int i = firstVisible; i <= lastVisible; i++) {
						level.actors[i].posX -= level.layerCols[0] << tileShiftX;
					}

					for (int i = level.actorCount; i < (level.actorCount + 20 + 20); i++) {
						if (level.actors[i].state > Actor.INACTIVE) {
							level.actors[i].posX -= level.layerCols[0] << tileShiftX;
						}
					}
					break;
				case 102: // 开始关卡结束倒计时
					endTimer = 0;
					break;
				}
				// Scroll back does not advance the index. The same entry therefore fires again
				// each time the right edge reaches its position, which repeats that stretch of
				// map.
				if (level.actionKinds[scriptIndex] != 101) {
					scriptIndex++;
					if (scriptIndex == level.actionCount) {
						scriptIndex = -1;
					}
				}
			}
		}
		// The camera moves on every call, including during the fade and game-over ticks that call
		// this method.
		cameraX += scrollSpeed;
	}

	/**
	 * 更新所有存活敌机的动作。
	 */
	public void updateEnemies() {
		// 只操控当前视野范围内的敌机
		for (int i = firstVisible; i <= lastVisible; i++) {
			// Only objects in the window are moved. Objects outside it, and the player, stay
			// still.
			if (i != level.currentActorIndex
					&& level.actors[i].state > Actor.INACTIVE) {
				switch (level.actors[i].kind) {
				case 1: // 水平移动
					level.actors[i].posX -= level.actors[i].speed;
					alignObject(i, 3);
					break;
				// Kind 2 moves up or down by its speed and reverses when a tile or obstacle blocks
				// it. The tile snap uses the same row arithmetic as the player.
				case 2:
					if (level.actors[i].direction == 0) {
						level.actors[i].posY -= level.actors[i].speed; // 向上移动
						alignObject(i, 0);
						if (tileHits(level.actors[i].getBodyBox(),
								0) > 0) {
							int nHalfActorHeight = level.actors[i]
									.getBodyHeight() >> 1;
							level.actors[i].posY = ((level.actors[i].posY
									- nHalfActorHeight >> tileShiftY) + 1 << tileShiftY)
									+ nHalfActorHeight;
							level.actors[i].direction = 2; // 改为向下
						}
					} else if (level.actors[i].direction == 2) {
						level.actors[i].posY += level.actors[i].speed; // 向下移动
						alignObject(i, 2);
						if (tileHits(level.actors[i].getBodyBox(),
								2) > 0) {
							int nHalfActorHeight = level.actors[i]
									.getBodyHeight() >> 1;
							level.actors[i].posY = ((level.actors[i].posY
									+ nHalfActorHeight >> tileShiftY) << tileShiftY)
									- nHalfActorHeight;
							level.actors[i].direction = 0; // 改为向上
						}
					}
					break;
				// Kind 3 steps toward the player's posY. Math.max and Math.min stop it at the
				// player's row instead of overshooting.
				case 3: // 纵向追踪自机
					if (level.actors[i].posY > level.actors[level.currentActorIndex].posY) {
						level.actors[i].posY = Math
								.max(level.actors[i].posY
										- level.actors[i].speed,
										level.actors[level.currentActorIndex].posY);
						alignObject(i, 0);
					} else if (level.actors[i].posY < level.actors[level.currentActorIndex].posY) {
						level.actors[i].posY = Math
								.min(level.actors[i].posY
										+ level.actors[i].speed,
										level.actors[level.currentActorIndex].posY);
						alignObject(i, 2);
					}
					// flashTimer works as a firing cooldown here: a shot is possible only at 0,
					// and each shot sets it to 10.
					if (level.actors[i].flashTimer == 0) {
						if (randomInt(i % 20) == 0) {
							// The speed is negated so the shot travels left. The vertical speed of
							// -(heightOffset >> 3) brings it down toward the ground: a height of
							// 40 gives -5 per tick.
							spawnShot(
									level.actors[i].posX
											- 10,
									level.actors[i].posY,
									level.actors[i].heightOffset
											- 10,
									level.actors[i].shotKind,
									(byte) -shotSpeed(level.actors[i].shotKind),
									(byte) 0,
									(byte) -(level.actors[i].heightOffset >> 3));
							level.actors[i].flashTimer = 10;
						}
					}
					break;
				case 4:
					// Kind 4 fires only while its tick is 0 and its cooldown has expired.
					if (level.actors[i].tick == 0) {
						if (level.actors[i].flashTimer == 0) {
							spawnShot(
									level.actors[i].posX
											- 16,
									level.actors[i].posY,
									level.actors[i].heightOffset
											+ 5,
									level.actors[i].shotKind,
									(byte) -shotSpeed(level.actors[i].shotKind),
									(byte) 0, (byte) 0);
							level.actors[i].flashTimer = 10;
						}
					}
					break;
				}
				// 悬空时下落
				if ((level.actors[i].kind == 1)
						|| (level.actors[i].kind == 2)
						|| (level.actors[i].kind == 4)) {
					// Kinds 1, 2 and 4 fall at a constant 4 pixels per tick without acceleration,
					// unlike the player, and can land on an obstacle.
					if (level.actors[i].heightOffset > 0) {
						level.actors[i].heightOffset -= 4;
						if (level.actors[i].heightOffset <= 0) {
							level.actors[i].heightOffset = 0;
						} else {
							alignObject(i, 4);
						}
					}
				}

			}
		}
	}

	/**
	 * 使指定对象与其碰到的障碍物（种类 50 至 59）在指定方向上对齐。
	 */
	public void alignObject(int index, int direction) {
		// Only obstacles of kinds 50 to 59 in the window are checked. Both the body boxes and the
		// attack boxes must overlap. Each overlapping obstacle is applied in index order, so the
		// last one found sets the final position.
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (level.actors[i].kind >= 50
					&& level.actors[i].kind < 60
					&& rectsOverlap(level.actors[index].getBodyBox(),
							level.actors[i].getBodyBox()) > 0
					&& rectsOverlap(level.actors[index].getAttackBox(),
							level.actors[i].getAttackBox()) > 0) {
				switch (direction) {
				case 0: // 上对齐
					level.actors[index].posY = level.actors[i].posY
							+ (level.actors[i].getBodyHeight() + level.actors[index]
									.getBodyHeight() >> 1);
					if (level.actors[index].kind == 2) {
						level.actors[index].direction = 2;
					}
					break;
				case 1: // 右对齐
					// (a+b) >> 1 is half the summed widths. For example, an obstacle at 100 that
					// is 32 wide and an actor 16 wide put the actor at 100-24=76, touching the
					// obstacle's left side.
					level.actors[index].posX = level.actors[i].posX - 
							(level.actors[i]
									.getBodyWidth() + level.actors[index]
									.getBodyWidth() >> 1);
					break;
				case 2: // 下对齐
					level.actors[index].posY = level.actors[i].posY - 
							(level.actors[i]
									.getBodyHeight() + level.actors[index]
									.getBodyHeight() >> 1);
					if (level.actors[index].kind == 2) {
						level.actors[index].direction = 0;
					}
					break;
				case 3: // 左对齐
					level.actors[index].posX = level.actors[i].posX + 
							(level.actors[i]
									.getBodyWidth() + level.actors[index]
									.getBodyWidth() >> 1);
					break;
				case 4: // 落在障碍物顶部
					// The actor lands at the obstacle's height plus the obstacle's attack height.
					// Setting a non-active actor to ACTIVE is what ends a player's jump on an
					// obstacle.
					level.actors[index].heightOffset = level.actors[i].heightOffset
							+ level.actors[i].getAttackHeight()
					;
					level.actors[index].velocityHeight = 0;
					if (level.actors[index].state != Actor.ACTIVE) {
						setObjectState(index,
								Actor.ACTIVE);
					}
					break;
				case 5: // 撞到障碍物底部后反弹
					// Hitting an obstacle from below places the actor under it and reverses its
					// vertical speed, so the rise turns into a fall.
					level.actors[index].heightOffset = level.actors[i].heightOffset
							- level.actors[index].getAttackHeight()
					;
					level.actors[index].velocityHeight = (byte) -level.actors[index].velocityHeight;
					level.actors[index].tick = 0;
					break;
				}
			}
		}
	}

	/**
	 * 更新所有效果对象的动作。
	 */
	public void updateEffects() {
		// Every effect slot is updated whatever its state. Effects move with the scroll only while
		// there is no end countdown.
		for (int i = level.actorCount; i < (level.actorCount + 20); i++) {
			if (endTimer < 0) {
				level.actors[i].posX += scrollSpeed;
			}
			level.actors[i].update();
		}
	}

	/**
	 * 更新所有飞矢动作。
	 */
	public void updateShots() {
		for (int i = level.actorCount + 20; i < (level.actorCount
				+ 20 + 20); i++) {
			if (level.actors[i].state > Actor.INACTIVE) {
				level.actors[i].update();

				// Velocities come from spawnShot and are added once per tick, after the shot's own
				// update.
				level.actors[i].posX += level.actors[i].velocityX;
				level.actors[i].posY += level.actors[i].velocityY;

				level.actors[i].heightOffset += level.actors[i].velocityHeight;

				boolean dead = false;
				// Walls and the ground are checked only while the shot is on screen, measured from
				// its drawn height. A shot that has left the screen is removed without an effect.
				if (((level.actors[i].posX - cameraX) >= 0)
						&& ((level.actors[i].posX - cameraX) <= GameConstants.screenWidth)
						&& ((level.actors[i].posY
								- level.actors[i].heightOffset - cameraY) >= 0)
						&& ((level.actors[i].posY
								- level.actors[i].heightOffset - cameraY) <= GameConstants.screenHeight)) {
					// Only the leading faces are tested: the right face when moving right, the
					// left face when moving left, and likewise on the vertical axis.
					if (level.actors[i].velocityX > 0) { // 横向向右
						if (tileHits(level.actors[i].getBodyBox(),
								1) > 0) {
							dead = true;
						}
					} else if (level.actors[i].velocityX < 0) { // 横向向左
						if (tileHits(level.actors[i].getBodyBox(),
								3) > 0) {
							dead = true;
						}
					}
					if (level.actors[i].velocityY > 0) { // 纵向向下
						if (tileHits(level.actors[i].getBodyBox(),
								2) > 0) {
							dead = true;
						}
					} else if (level.actors[i].velocityY < 0) { // 纵向向上
						if (tileHits(level.actors[i].getBodyBox(),
								0) > 0) {
							dead = true;
						}
					}

					// A shot that is falling and reaches height 0 or below hits the ground, so
					// sloped enemy shots end there.
					if (level.actors[i].velocityHeight < 0
							&& level.actors[i].heightOffset <= 0) { // 落地
						
						level.actors[i].heightOffset = 0;
						dead = true;
					}
				} else {
					// 飞出屏幕则直接销毁
					setObjectState(i, Actor.INACTIVE);
				}
				// Wall and ground hits leave an effect at the shot's last position.
				if (dead) {
					setObjectState(i, Actor.INACTIVE);
					spawnEffect(level.actors[i].posX, level.actors[i].posY + 1,
							level.actors[i].heightOffset);
				}
			}
		}
	}

	/**
	 * 判断相互作用物体是否碰上。
	 */
	public void updateCollisions() {
		// 控制主角动作
		level.actors[level.currentActorIndex].update();

		// 对于敌机飞矢，如果已经有飞矢击中自机，飞矢立即销毁
		for (int i = level.actorCount + 20; i < (level.actorCount
				+ 20 + 20); i++) {
			// Kinds 70 to 79 are enemy shots. They are tested only against a player that is not
			// respawning, and they need both boxes to overlap.
			if (level.actors[i].state > Actor.INACTIVE
					&& level.actors[i].kind < 80 && level.actors[i].kind >= 70
					&& level.actors[level.currentActorIndex].state < Actor.RESPAWNING
					&& rectsOverlap(
							level.actors[level.currentActorIndex].getBodyBox(),
							level.actors[i].getBodyBox()) > 0
					&& rectsOverlap(
							level.actors[level.currentActorIndex].getAttackBox(),
							level.actors[i].getAttackBox()) > 0) {
				if (level.actors[level.currentActorIndex].state < Actor.RESPAWNING) {
					// An invincible player takes no damage, but the shot is still removed and the
					// effect still appears.
					if (!level.actors[level.currentActorIndex].invincible) {
						level.actors[level.currentActorIndex].health -= level.actors[i].damage;
						if (level.actors[level.currentActorIndex].health <= 0) {
							if (lives > 0) { // 还有生命
								lives--;
								level.actors[level.currentActorIndex].flashTimer = 10;
								setObjectState(
										level.currentActorIndex,
										Actor.RESPAWNING);
							} else {
								level.actors[level.currentActorIndex].flashTimer = -1;
								setObjectState(
										level.currentActorIndex,
										Actor.RESPAWNING);
								state = GameConstants.stageFadeOut;
							}
						}
					}
				}
				// The effect is placed at the player instead of at the shot.
				setObjectState(i, Actor.INACTIVE);
				spawnEffect(level.actors[level.currentActorIndex].posX,
						level.actors[level.currentActorIndex].posY + 1,
						level.actors[level.currentActorIndex].heightOffset);
			}
		}

		// 其他对象与主角及飞矢的碰撞
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (i == level.currentActorIndex) {
				continue;
			}
			// Window objects are updated here, once per tick and only while they are in the
			// window.
			level.actors[i].update();

			// 双方都存活且碰撞框重叠才算碰上
			if ((level.actors[i].state > Actor.INACTIVE)
					&& (level.actors[level.currentActorIndex].state > Actor.INACTIVE)
					&& rectsOverlap(
							level.actors[level.currentActorIndex].getBodyBox(),
							level.actors[i].getBodyBox()) > 0
					&& rectsOverlap(
							level.actors[level.currentActorIndex].getAttackBox(),
							level.actors[i].getAttackBox()) > 0) {

				switch (level.actors[i].kind) {
				// Touching an enemy of kinds 1 to 4 destroys it with an effect. The player is
				// damaged only outside the end countdown and while not respawning.
				case 1:
				case 2:
				case 3:
				case 4:
					if (level.actors[i].kind < 5
							|| level.actors[i].kind > 6) {
						setObjectState(i, Actor.INACTIVE);
						spawnEffect(level.actors[i].posX,
								level.actors[i].posY + 1,
								level.actors[i].heightOffset);
					}
					// 有生命才扣
					if (endTimer < 0
							&& level.actors[level.currentActorIndex].state < Actor.RESPAWNING) {
						if (!level.actors[level.currentActorIndex].invincible) {
							level.actors[level.currentActorIndex].health -= level.actors[i].damage;
							if (level.actors[level.currentActorIndex].health <= 0) {
								if (lives > 0) { // 还有生命
									lives--;
									level.actors[level.currentActorIndex].flashTimer = 10;
									setObjectState(
											level.currentActorIndex,
											Actor.RESPAWNING);
								} else {
									level.actors[level.currentActorIndex].flashTimer = -1;
									setObjectState(
											level.currentActorIndex,
											Actor.RESPAWNING);
									state = GameConstants.stageFadeOut;
								}
							} else {
								// A player who survives a hit gets a flash timer of 10 and the
								// invincible flag, which stops further damage from both enemies
								// and shots.
								level.actors[level.currentActorIndex].flashTimer = 10;
								level.actors[level.currentActorIndex].invincible = true;
							}
						}
					}
					break;
				// Kinds 20 and 22 are weapon pickups. They copy their shot kind and firing
				// interval to the player and disappear.
				case 20:
					level.actors[level.currentActorIndex].shotKind = level.actors[i].shotKind;
					level.actors[level.currentActorIndex].shotInterval = level.actors[i].shotInterval;
					setObjectState(i, Actor.INACTIVE);
					break;
				case 22:
					level.actors[level.currentActorIndex].shotKind = level.actors[i].shotKind; 
					level.actors[level.currentActorIndex].shotInterval = level.actors[i].shotInterval; 
					setObjectState(i, Actor.INACTIVE);
					break;
				case 23:
					// Kind 23 adds a life. No upper limit is applied here.
					lives++;
					setObjectState(i, Actor.INACTIVE);
					break;
				case 24:
					// Kind 24 heals half of maxHealth, capped at the maximum. With maxHealth 16,
					// health 12 becomes min(20, 16) = 16.
					level.actors[level.currentActorIndex].health = Math
							.min(level.actors[level.currentActorIndex].health
									+ (level.actors[level.currentActorIndex].maxHealth >> 1),
									level.actors[level.currentActorIndex].maxHealth);
					setObjectState(i, Actor.INACTIVE);
					break;
				}
			}

			// Shots of kinds below 70 belong to the player and are tested against this window
			// object. Kinds 20 to 39, the pickups, cannot be hit.
			for (int j = level.actorCount + 20; j < (level.actorCount
					+ 20 + 20); j++) {
				// 自机飞矢击中敌机
				if (level.actors[j].state > Actor.INACTIVE
						&& level.actors[j].kind < 70
						&& level.actors[i].state > Actor.INACTIVE
						// 种类 20 至 39 的对象不会被击中
						&& (level.actors[i].kind < 20 || level.actors[i].kind > 39)
						// 关卡结束倒计时中不判定
						&& endTimer < 0
						&& rectsOverlap(level.actors[j].getBodyBox(),
							level.actors[i].getBodyBox()) > 0
					&& rectsOverlap(level.actors[j].getAttackBox(),
							level.actors[i].getAttackBox()) > 0) {

				// The shot is spent on any hit, but damage applies only to targets that still have
				// health.
				if (level.actors[i].health > 0) {
					level.actors[i].health -= level.actors[j].damage; // 耐久度
					if (level.actors[i].health <= 0) { // 死亡
						if (level.actors[i].kind == 5) {
							endTimer = 50; // 开始关卡结束倒计时
						} else {
							setObjectState(i, Actor.INACTIVE);
							// Each kill while energy is below 8 counts toward the next energy
							// point. The third kill adds one and the count starts again.
							if (energy < 8) {
								comboCount++;
								if (comboCount == 3) {
									comboCount = 0;
									energy++;
								}
							}

						}
					}

				}
				// The effect is placed where the shot was, and the shot slot is freed for
				// spawnShot.
				spawnEffect(level.actors[j].posX, level.actors[j].posY + 1,
						level.actors[j].heightOffset);
				setObjectState(j, Actor.INACTIVE);
					}
				}
		}

	}

	/**
	 * 在缓存表中新建飞矢对象。
	 */
	public void spawnShot(int nPositionX, int nPositionY, int nPositionZ, short nKind, byte nVelocityX, byte nVelocityY, byte nVelocityHeight) {
		// Searches the 20 shot slots from the first one. If every slot is busy, the shot is
		// dropped without notice.
		int i = level.actorCount + 20;

		// 查找空闲槽位，没有则放弃
		while (level.actors[i].state > Actor.INACTIVE) {
			i++;
			if (i == level.actorCount + 20
					+ 20) {
				return;
			}
		}

		// The kind is set before the other fields. setObjectState with SPAWNED then gives the shot
		// variant 2.
		level.actors[i].setKind(nKind); 
		level.actors[i].posX = nPositionX; 
		level.actors[i].posY = nPositionY;
		level.actors[i].heightOffset = nPositionZ; 
		level.actors[i].velocityX = nVelocityX; 
		level.actors[i].velocityY = nVelocityY; 
		level.actors[i].velocityHeight = nVelocityHeight; 
		setObjectState(i, Actor.SPAWNED);
	}

	/**
	 * 在缓存表中新建效果。
	 */
	public void spawnEffect(int nPositionX, int nPositionY, int nHeightOffset) {
		// Effects take the first free slot of their 20. When all slots are busy the effect is not
		// shown.
		int i = level.actorCount;
		while (level.actors[i].state > Actor.INACTIVE) {
			i++;
			if (i == level.actorCount + 20) {
				return;
			}
		}
		level.actors[i].posX = nPositionX;
		level.actors[i].posY = nPositionY;
		level.actors[i].heightOffset = nHeightOffset;
		// ACTIVE starts the effect on variant 1. updateEffects then runs it until its update makes
		// it inactive.
		setObjectState(i, Actor.ACTIVE);
	}

	/**
	 * 根据飞矢种类返回其水平速度，未列出的种类返回 0。
	 */
	public byte shotSpeed(short kind) {
		// The speeds are positive and point right. Enemies negate them to fire left. Any other
		// kind gets 0 and has no horizontal motion.
		int result = 0;
		switch (kind) {
		case 60:
			result = 12;
			break;
		case 61:
			result = 16;
			break;
		case 63:
			result = 12;
			break;
		case 70:
			result = 8;
			break;
		case 73:
			result = 8;
			break;
		}
		return (byte) result;
	}

	/**
	 * 判断矩形在指定方向（0 上、1 右、2 下、3 左）的边缘是否碰到地图障碍。
	 */
	public int tileHits(int[] rect, int face) {
		// rect is {x, y, width, height} in map pixels. A null rect never counts as a hit.
		if (rect == null) {
			return 0;
		}

		int dx0 = 0;
		int dy0 = 0;
		int dx1 = 1;
		int dy1 = 1;
		byte collision = 0;

		if (face == 0) {
			// This counts how many tile columns the rect spans, from the start of its first column
			// to its right edge, rounded up. With 16-pixel tiles, x 20 and width 24 end at 44, so
			// (44-16+15) >> 4 = 2 columns.
			dx1 = (rect[0] + rect[2]) - ((rect[0] >> tileShiftX) << tileShiftX)
					+ level.tileWidth - 1 >> tileShiftX;
		} else if (face == 1) {
			dx1 = (rect[0] + rect[2]) - ((rect[0] >> tileShiftX) << tileShiftX)
					+ level.tileWidth - 1 >> tileShiftX;
			dy1 = (rect[1] + rect[3]) - ((rect[1] >> tileShiftY) << tileShiftY)
					+ level.tileHeight - 1 >> tileShiftY;
			dx0 = dx1 - 1;
		} else if (face == 2) {
			dx1 = (rect[0] + rect[2]) - ((rect[0] >> tileShiftX) << tileShiftX)
					+ level.tileWidth - 1 >> tileShiftX;
			dy1 = (rect[1] + rect[3]) - ((rect[1] >> tileShiftY) << tileShiftY)
					+ level.tileHeight - 1 >> tileShiftY;
			dy0 = dy1 - 1;
		} else if (face == 3) {
			dy1 = (rect[1] + rect[3]) - ((rect[1] >> tileShiftY) << tileShiftY)
					+ level.tileHeight - 1 >> tileShiftY;
		}

		// Face 0 scans the top row and face 2 the bottom row across every column. Face 1 scans the
		// last column and face 3 the first column down every row.
		for (int i = dx0; i < dx1; i++) {
			for (int j = dy0; j < dy1; j++) {
				int tx = (rect[0] >> tileShiftX) + i;
				int ty = (rect[1] >> tileShiftY) + j;
				// A cell blocks movement when its aux byte is 1. The result is 1 if any scanned
				// cell blocks and 0 otherwise.
				if (level.getAuxByte(tx, ty) == 1) {
					collision |= 1;
				}
			}
		}
		return collision;
	}

	/**
	 * 判断两个矩形（x, y, 宽, 高）是否重叠。
	 */
	public byte rectsOverlap(int rect[], int rect1[]) {
		if ((rect == null) || (rect1 == null)) {
			return 0;
		}

		// Compares the distance between centres with half the summed size on each axis. The test
		// is strict, so 16-wide boxes at x 0 and x 16 (a difference of 16, a limit of 16) do not
		// overlap.
		if ((Math.abs(rect[0] + (rect[2] >> 1) - rect1[0] - (rect1[2] >> 1)) < (rect[2] + rect1[2]) >> 1)
				&& (Math.abs(rect[1] + (rect[3] >> 1) - rect1[1]
						- (rect1[3] >> 1)) < (rect[3] + rect1[3]) >> 1)) {
			return 1;
		}

		return 0;
	}

	/**
	 * 更新可视范围。
	 * 可视区域向屏幕两侧各扩展 48 个像素。
	 */
	public void updateViewRange() {
		// Both loops stop at the first object that fails the test. The window is therefore correct
		// only when level objects are stored in increasing posX order. Each edge moves forward
		// only, and the player's index is stepped over.
		for (;;) { 
			if (level.actors[firstVisible].posX < (cameraX
					- 48)) {
				firstVisible++;
				if (firstVisible == level.currentActorIndex) {
					firstVisible++;
				}
				if (firstVisible == level.actorCount) {
					break;
				}
			} else {
				break;
			}
		}
		for (;;) { 
			// An object enters the window once it is within 48 pixels past the right screen edge.
			if (level.actors[lastVisible].posX <= (cameraX + GameConstants.screenWidth + 48)) {
				lastVisible++;
				if (lastVisible == level.currentActorIndex) {
					lastVisible++;
				}
				// lastVisible must stay below actorCount, because the indices from there on
				// belong to the effect and shot pools.
				if (lastVisible == level.actorCount) {
					lastVisible--;
					break;
				}
			} else {
				break;
			}
		}

		// Inactive objects are left out, so destroyed enemies and used pickups are not drawn or
		// sorted.
		visibleCount = 0;
		// The player always comes first and the live pooled objects come last. At most that is 1 +
		// (actorCount - 1) + 40 entries, which fits the actorCount + 40 array.
		visibleIds[visibleCount] = level.currentActorIndex;
		visibleCount++;
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (level.actors[i].state > Actor.INACTIVE) {
				visibleIds[visibleCount] = i;
				visibleCount++;
			}
		}
		for (int i = level.actorCount; i < (level.actorCount + 20 + 20); i++) {
			if (level.actors[i].state > Actor.INACTIVE) {
				visibleIds[visibleCount] = i;
				visibleCount++;
			}
		}
	}

	/**
	 * 按纵坐标、高度和横坐标对可见对象的绘制顺序进行排序。
	 */
	public void sortVisible() {
		// Compares every pair and swaps in place, so the work grows with the square of the visible
		// count. The player starts at index 0 but may move.
		for (int i = 0; i < visibleCount - 1; i++) {
			for (int j = i + 1; j < visibleCount; j++) {
				boolean change = false;
				int rect0 = level.actors[visibleIds[i]].getBodyHeight() >> 1;
				int rect1 = level.actors[visibleIds[j]].getBodyHeight() >> 1;
				// If object i lies wholly below object j on screen, the two are swapped, so
				// objects nearer the top are drawn first.
				if (level.actors[visibleIds[i]].posY - rect0 > level.actors[visibleIds[j]].posY + rect1) {
					change = true;
				} else if (level.actors[visibleIds[i]].posY + rect0 > level.actors[visibleIds[j]].posY - rect1) {
					// When the vertical extents overlap, the lower object is drawn first, so a
					// raised object paints over it.
					if (level.actors[visibleIds[i]].heightOffset > level.actors[visibleIds[j]].heightOffset) {
						change = true;
					} else if (level.actors[visibleIds[i]].heightOffset == level.actors[visibleIds[j]].heightOffset) {
						// At equal height, a non-solid j is moved ahead of i. When both are solid,
						// the one further right is drawn first.
						if (level.actors[visibleIds[j]].solid == 0) {
							change = true;
						} else if (level.actors[visibleIds[i]].solid != 0) {
							if (level.actors[visibleIds[i]].posX < level.actors[visibleIds[j]].posX) {
								change = true;
							}
						}
					}
				}
				// Swapping at once means later comparisons at position i use the new occupant.
				if (change) {
					int swap = visibleIds[i];
					visibleIds[i] = visibleIds[j];
					visibleIds[j] = swap;
				}
			}
		}
	}
}
