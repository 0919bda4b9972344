/*
 * Builds the main game screen as a scene2d layout (title, an empty board area, a score label and
 * an icon button row), draws the board itself with a ShapeRenderer on top of it, and turns touches
 * into moves on a WebbelsGame. A move runs through internalMakeMove and then reaches afterMove,
 * either at once or after drawAnimatedBoard reports that every ball has arrived. afterMove starts
 * a timed auto-finish, shows the end dialog, or reruns the game's search, whose bestX, bestY and
 * searchResult feed the hint marker and the score text. The flags animationRunning and
 * finishingGame are shared by input handling, rendering and the timer task, and they block user
 * actions while set. act() drives the demo by playing random moves and pressing the end dialog's
 * button.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;

import java.nio.ByteBuffer;
import java.util.Random;

public class GameScreen extends MyScreen {
	
	final boolean GRADIENT = true;
	final double TEXT_WIDTH_FRAC = 0.90;
	final double INPUT_WIDTH_FRAC = 0.50;

	// gui stuff

	private Table boardTable;

	private Label scoreLabel;
	private Button undoButton;
	private Button settingsButton; // gear icon

	private WebbelsGame game;

	/**
	 * Set from a legal animated move until drawAnimatedBoard sees every moved ball at its target;
	 * while it is true, touches, undo, random moves and auto-finish ticks do nothing.
	 */
	private boolean animationRunning;

	// finishing phase
	private boolean finishingGame;

	// demo mode
	boolean demoRunning;

	/**
	 * Millisecond timestamp of the current animated move; drawAnimatedBoard measures elapsed time
	 * from it.
	 */
	private long startTime;
	private long currentTime;
	private long timeDifference;

	/**
	 * For each final cell, the column (and in origLocsY the row) where that ball stood before the
	 * move; the game fills both arrays during an animated move and drawAnimatedBoard reads them.
	 */
	int[][] origLocsX;
	int[][] origLocsY;

	// game end dialog
	private InfoDialog gameEndDialog;
	private Texture settingsTex, helpTex, statsTex, undoTex;

	public GameScreen(final Webbels app) {

		super(app);

		Table table = new Table();
		table.setDebug(Webbels.DEBUG_TABLES);
		table.setFillParent(true);

		Table topTable = new Table();
		topTable.left().pad(2 * Webbels.PAD);

		// add title

		final Label l = new Label("Webbels", app.skin);
		l.setAlignment(Align.center); // text alignment
		topTable.add(l).center().expandX().fillX();

		table.add(topTable).fillX().expandX();
		table.row();

		// placeholder filling the board area

		HorizontalGroup hg = new HorizontalGroup();

		table.add(hg).fillY().fillX().expand();
		table.row();

		// score table
		Table scoreTable = new Table();
		scoreLabel = new Label("", app.skin);
		scoreLabel.setFontScale(0.8f);
		scoreLabel.setAlignment(Align.center); // text alignment
		scoreLabel.setWrap(true);
		scoreTable.add(scoreLabel).pad(2 * Webbels.PAD);

		table.add(scoreTable).height(Webbels.ftoy(0.150)).fillX().expandX();
		table.row();

		// button table
		Table buttonTable = new Table();

		// Vertical (ptb) and horizontal (plr) padding applied around every icon button in the
		// bottom row.
		float ptb = 4 * Webbels.PAD;
		float plr = 10 * Webbels.PAD;

		settingsTex = new Texture("images/icons/ic_settings_black_48dp.png");
		buttonTable.add(settingsButton = app.newPaddedImageButton(settingsTex, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				app.mySetScreen(app.settingsScreen);
			}
		}, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).pad(ptb, plr, ptb, plr);

		helpTex = new Texture("images/icons/ic_info_black_48dp.png");
		buttonTable.add(app.newPaddedImageButton(helpTex, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				app.mySetScreen(app.aboutScreen);
			}
		}, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).pad(ptb, plr, ptb, plr);

		statsTex = new Texture("images/icons/ic_assessment_black_48dp.png");
		buttonTable.add(app.newPaddedImageButton(statsTex, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				app.mySetScreen(app.statsScreen);
			}
		}, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).pad(ptb, plr, ptb, plr);

		undoTex = new Texture("images/icons/ic_undo_black_48dp.png");
		buttonTable.add(undoButton = app.newPaddedImageButton(undoTex, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				anyTimeUndo();
			}
		}, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).pad(ptb, plr, ptb, plr);

		table.add(buttonTable).fillX().expandX();

		// ------------------------------------------------

		stage.addActor(table);

		newGameSize(app.storage.getSize());

		// Stage-wide touch handler: while the end dialog is hidden, the touch is first tried as a
		// move, then the demo toggle is unchecked. If a demo was running, a fresh game of the
		// stored size replaces the demo board, so the move just made on that board is discarded.
		stage.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (!gameEndDialog.isDrawn()) {
					getThis().anyTimeTouchDown(x, y);
					app.settingsScreen.demoButton.setChecked(false);
					if (demoRunning == true) { // stop demo
						demoRunning = false;
						app.gameScreen.newGameSize(app.storage.getSize());
					}
				}
				return false;
			}
		});

		// Created hidden with an empty action; finishDialog later replaces the text and the action
		// before showing it. The stage listener reads this field only when a touch arrives.
		gameEndDialog = new InfoDialog("INITIALIZED", //
				Webbels.ftoy(0.12), Webbels.ftox(0.55), //
				new Runnable() {
					@Override
					public void run() {
					}
				}//
				, stage, app);
		gameEndDialog.hide();

	}

	/**
	 * Lets anonymous listeners reach the screen, since inside them "this" is the listener.
	 */
	private GameScreen getThis() {
		return this;
	}

	/**
	 * Ignored while auto-finishing or animating; afterMove reruns the search so the hint and score
	 * text match the restored board.
	 */
	private void anyTimeUndo() {
		if (finishingGame || animationRunning)
			return;
		game.checkedUndo();
		afterMove();
	}

	private boolean makeMove(int x, int y) {
		return internalMakeMove(x, y, false);
	}

	private boolean makeFirstMove() {
		return internalMakeMove(0, 0, true);
	}

	/**
	 * Returns false and changes nothing while an animation runs or the game is over. With
	 * animation on, fresh size-by-size arrays receive the old ball positions, and continuous
	 * rendering keeps frames coming until drawAnimatedBoard calls afterMove. Without animation,
	 * afterMove runs immediately, even for an illegal move. Only a legal move updates the undo
	 * state.
	 */
	private boolean internalMakeMove(int x, int y, boolean first) {
		if (animationRunning || game.isFinished()) {
			return false;
		}
		boolean legal;
		if (app.storage.getAnimation()) {

			// we'll animate the ball movement
			origLocsX = new int[game.getSize()][game.getSize()];
			origLocsY = new int[game.getSize()][game.getSize()];

			if (first) {
				legal = game.makeFirstMove(origLocsX, origLocsY);
			} else {
				legal = game.makeMove(x, y, origLocsX, origLocsY, false);
			}
			if (legal) {
				animationRunning = true;
				Gdx.graphics.setContinuousRendering(true);
				startTime = System.currentTimeMillis();
			}

		} else { // no animation

			if (first) {
				legal = game.makeFirstMove();
			} else {
				legal = game.makeMove(x, y);
			}
			afterMove();
		}
		if (legal)
			game.updateUndoAfterMove();

		return legal;
	}

	/**
	 * Shared generator for the demo's random moves; getRandomMove returns an encoded cell that
	 * Point decodes.
	 */
	Random moveRng = new Random();

	private void anyTimeMakeRandomMove() {
		if (finishingGame || animationRunning) {
			return;
		}
		if (!game.isFinished()) {
			// choose a random move
			int c = game.getRandomMove(moveRng, true);
			makeMove(Point.decodeX(c, game.getSize()), Point.decodeY(c, game.getSize()));
		}
	}

	public void anyTimeTouchDown(float mouseX, float mouseY) {
		if (finishingGame || animationRunning) {
			return;
		}
		// Converts stage coordinates to cell indices: the ball centre of column x is boardX0 +
		// x*boardDist, and each cell spans from half a margin plus one radius left of that centre
		// over one boardDist. Example: dist 40, radius 18, margin 4, boardX0 22, touch at 100
		// gives (100-22+18+2)/40 = 2.45, so column 2, whose centre is at 102.
		float dx = (mouseX - boardX0 + boardBallRadius + 0.5f * boardMargin) / boardDist;
		float dy = (mouseY - boardY0 + boardBallRadius + 0.5f * boardMargin) / boardDist;

		int size = game.getSize();
		if (dx < 0 || dx >= size || dy < 0 || dy >= size) {
			// clicked outside of the game area
			return;
		}

		if (makeMove((int) Math.floor(dx), (int) Math.floor(dy))) {
			// successful
			return;
		}
		// A touch on a cell that is not a legal move plays the searched best move instead, but
		// only if the search found one (positive result).
		if (game.searchResult > 0) {
			// the touched cell is no legal move; play the best move found instead
			makeMove(game.bestX, game.bestY);
		}
	}

	/**
	 * With auto-finish enabled, and neither a finish nor a demo already running, control passes to
	 * autoFinish. Otherwise a finished game gets the end dialog, and an open game gets a new iddfs
	 * search that refreshes the hint and score text.
	 */
	private void afterMove() {

		Gdx.graphics.requestRendering();
		if (app.storage.getFinish() && !finishingGame && !demoRunning) {
			// try to finish automatically
			autoFinish();
		} else {

			if (game.isFinished()) {
				finishDialog();
			} else {
				game.iddfs(true);
			}
		}
	}

	/**
	 * Statistics and the high-score line are updated only outside demo mode; the dialog's action
	 * starts a new game of the same size.
	 */
	private void finishDialog() {
		String s = app.i18n("@@@_FORMAT_GAME_OVER", "" + game.getCurrentScore());
		if (!demoRunning) {
			if (app.statsScreen.updateStats(game))
				s = s + "\n" + app.i18n("@@@_NEW_HIGHSCORE");
		}
		gameEndDialog.setData(s, new Runnable() {
			@Override
			public void run() {
				newGameSize(game.getSize());
			}
		});
		gameEndDialog.show();
		Gdx.graphics.requestRendering();
	}

	/**
	 * A negative search result means no finishing sequence was found, so play stays manual.
	 * Otherwise a timer task waits 0.5 s and then ticks every second. Each tick skips while a ball
	 * animation runs, plays the best move, and searches again with iddfs(false). When the game is
	 * finished, the task cancels itself and clears finishingGame.
	 */
	private void autoFinish() {
		if (game.isFinished()) {
			finishDialog();
			return;
		}
		int search = game.iddfs(true);
		if (search < 0) {
			return;
		}
		Misc.msg("auto-finish!");
		assert (game.bestX >= 0 && game.bestY >= 0);
		finishingGame = true;
		Timer.schedule(new Task() {
			@Override
			public void run() {
				if (animationRunning) {
					return;
				}
				if (game.isFinished()) {
					cancel();
					finishingGame = false;
					return;
				}
				boolean res = makeMove(game.bestX, game.bestY);
				assert (res);
				Gdx.graphics.requestRendering();
				if (game.isFinished()) {
					cancel();
					finishingGame = false;
					return;
				}
				game.iddfs(false);
				assert (game.bestX >= 0 && game.bestY >= 0);
			}
		}, 0.5f, 1f);
	}

	/**
	 * After drawing, the button states are set: setDisabled only changes the look, while
	 * setTouchable gates input. Undo therefore still looks enabled during an animation or a demo
	 * but cannot be pressed.
	 */
	@Override
	protected void myRender(float delta) {

		if (animationRunning) {
			drawAnimatedBoard();
		} else {
			drawBoard();
		}

		updateScore();

		boolean enabled = game.canUndo() && !finishingGame;
		undoButton.setDisabled(!enabled);

		enabled = game.canUndo() && !finishingGame && !animationRunning && !demoRunning;
		undoButton.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);

		enabled = !finishingGame;
		settingsButton.setDisabled(!enabled);

		enabled = !finishingGame && !animationRunning && !demoRunning;
		settingsButton.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);

	}

	private ShapeRenderer boardSr = new ShapeRenderer();
	private SpriteBatch boardBatch = new SpriteBatch();

	/**
	 * Board geometry in camera units, recomputed by setBoardData before every draw and on resize.
	 */
	private float boardX0, boardY0, boardDist, boardBallRadius, boardMargin;

	private boolean boardDrawCircles;
	private Color boardStop1Color;

	// 1 / 255
	private static final float M = 0.003921569f;

	/**
	 * The ball diameter is boardDist minus boardMargin, so neighbouring balls keep one margin of
	 * gap. The first centre sits one margin plus one radius in from the left edge, and the bottom
	 * row sits the same inset above the 0.27 height line. Square mode uses a wider margin and a
	 * darker gradient stop.
	 */
	private void setBoardData() {
		int size = game.getSize();

		boardDrawCircles = true;
		float marginFrac = 0.0085f;
		boardStop1Color = new Color(192 * M, 192 * M, 192 * M, 1.0f);
		if (app.storage.getSquares()) {
			boardDrawCircles = false;
			marginFrac = 0.01f;
			boardStop1Color = new Color(152 * M, 152 * M, 152 * M, 1.0f);
		}

		boardMargin = Webbels.ftox(marginFrac);
		boardDist = Webbels.ftox((1. - marginFrac) / size);
		boardBallRadius = (boardDist - boardMargin) * 0.5f;
		boardX0 = boardMargin + boardBallRadius;
		boardY0 = Webbels.ftoy(0.27) + boardX0;
	}

	/**
	 * The black square starts boardX0 below the first row centre. In circle mode, the first pass
	 * writes only depth for the circles (colour mask off). The second pass uses GL_EQUAL, so the
	 * gradient squares colour only pixels the circles covered, which clips each square to a disc.
	 * In square mode, the squares are drawn directly.
	 */
	private void drawBoard() {

		boardBatch.setProjectionMatrix(app.camera.combined);
		boardSr.setProjectionMatrix(boardBatch.getProjectionMatrix());

		setBoardData();

		boardSr.begin(ShapeType.Filled);
		boardSr.setColor(Color.BLACK);
		boardSr.rect(0, boardY0 - boardX0, Webbels.ftox(1), Webbels.ftox(1));
		boardSr.end();

		// Enable 3D

		if (boardDrawCircles) {
			Gdx.gl.glClearDepthf(1f);
			Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
			Gdx.gl.glDepthFunc(GL20.GL_LESS);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glColorMask(false, false, false, false);
			// Also clears the coverage buffer when the framebuffer uses coverage sampling;
			// otherwise the clear mask is 0 and nothing is cleared.
			Gdx.gl.glClear(Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0);
		}

		boardSr.begin(ShapeType.Filled);
		boardSr.setColor(1.0f, 0.0f, 0.0f, 0.5f);
		for (int y = game.getSize() - 1; y >= 0; y--) {
			for (int x = 0; x < game.getSize(); x++) {
				int cont = game.getCell(x, y);
				if (cont != 0) {
					boardSr.setColor(ballColors[cont - 1]);
					boardSr.circle(//
							boardX0 + x * boardDist, //
							boardY0 + y * boardDist, //
							boardBallRadius//
					);
				}
			}
		}
		boardSr.end();

		if (boardDrawCircles) {
			// draw colors only where the circles set the depth
			Gdx.gl.glColorMask(true, true, true, true);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthFunc(GL20.GL_EQUAL);
		}

		boardSr.begin(ShapeType.Filled);
		Color mid = new Color();
		for (int y = game.getSize() - 1; y >= 0; y--) {
			for (int x = 0; x < game.getSize(); x++) {
				int cont = game.getCell(x, y);
				if (cont != 0) {
					Color col = ballColors[cont - 1];
					mid.set(
							//
							(col.r + boardStop1Color.r) * 0.5f, //
							(col.g + boardStop1Color.g) * 0.5f, //
							(col.b + boardStop1Color.b) * 0.5f, 1.0f//
					);
					// ShapeRenderer takes corner colours in the order lower-left, lower-right,
					// upper-right, upper-left, so the full ball colour sits at the lower right,
					// the grey stop at the upper left, and their average at the other two corners.
					boardSr.rect(//
							boardX0 - boardBallRadius + x * boardDist, //
							boardY0 - boardBallRadius + y * boardDist, //
							2 * boardBallRadius, 2 * boardBallRadius, //
							mid, col, mid, boardStop1Color);
				}
			}
		}
		boardSr.end();

		if (boardDrawCircles) {
			// Disable 3D
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		}

		// mark the block of the best move
		if (!game.isFinished() && game.searchResult > 0) {

			assert (game.bestX >= 0 && game.bestY >= 0);

			boardSr.begin(ShapeType.Filled);

			float markerSize = boardBallRadius * 0.1f;

			int n, pn;
			pn = game.getBlock(game.bestX, game.bestY, false);
			for (n = 0; n < pn; n++) {
				boardSr.setColor(Color.BLACK);

				int px = Point.decodeX(game.block[n], game.getSize());
				int py = Point.decodeY(game.block[n], game.getSize());

				boardSr.rect(//
						boardX0 - markerSize + px * boardDist, boardY0 - markerSize + py * boardDist, 2 * markerSize,
						2 * markerSize);
			}
			boardSr.end();
		}
	}

	/**
	 * Mutable position of a ball during the animation.
	 */
	class FPoint {
		public float x, y;

		public FPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Elapsed time t is in seconds. A moving ball is shifted by 7600*t^3 units right and down,
	 * with each axis clamped at its target. Examples: t=0.1 gives 7.6, t=0.2 gives 60.8, t=0.3
	 * gives 205.2. Balls that did not move are drawn in place, and only moved balls can keep
	 * allArrived false.
	 */
	private void drawAnimatedBoard() {

		assert (animationRunning);

		double t = 1e-3 * (System.currentTimeMillis() - startTime);

		FPoint[][] loc = new FPoint[game.getSize()][game.getSize()];

		boolean allArrived = true;

		// compute locations

		for (int x = 0; x < game.getSize(); x++) {
			for (int y = 0; y < game.getSize(); y++) {
				int cont = game.getCell(x, y);
				if (cont != 0) {
					float x0 = boardX0 + origLocsX[x][y] * boardDist;
					float y0 = boardY0 + origLocsY[x][y] * boardDist;
					float x1 = boardX0 + x * boardDist;
					float y1 = boardY0 + y * boardDist;

					FPoint pt = new FPoint(x1, y1);

					float dx = x1 - x0;
					float dy = y1 - y0;

					if (origLocsX[x][y] != x || origLocsY[x][y] != y) {
						double c = 7600.0;
						double factor = c * t * t * t;
						pt.x = (float) (x0 + factor);
						if (pt.x >= x1) {
							pt.x = x1;
						}
						pt.y = (float) (y0 - factor);
						if (pt.y <= y1) {
							pt.y = y1;
						}
						if (pt.x < x1 || pt.y > y1) {
							allArrived = false;
						}
					}

					loc[x][y] = pt;
				}
			}
		}

		boardBatch.setProjectionMatrix(app.camera.combined);
		boardSr.setProjectionMatrix(boardBatch.getProjectionMatrix());

		setBoardData();

		boardSr.begin(ShapeType.Filled);
		boardSr.setColor(Color.BLACK);
		boardSr.rect(0, boardY0 - boardX0, Webbels.ftox(1), Webbels.ftox(1));
		boardSr.end();

		// Enable 3D

		if (boardDrawCircles) {
			Gdx.gl.glClearDepthf(1f);
			Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
			Gdx.gl.glDepthFunc(GL20.GL_LESS);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glColorMask(false, false, false, false);
			Gdx.gl.glClear(Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0);
		}

		boardSr.begin(ShapeType.Filled);
		boardSr.setColor(1.0f, 0.0f, 0.0f, 0.5f);
		for (int y = game.getSize() - 1; y >= 0; y--) {
			for (int x = 0; x < game.getSize(); x++) {
				int cont = game.getCell(x, y);
				if (cont != 0) {
					boardSr.setColor(ballColors[cont - 1]);
					boardSr.circle(//
							loc[x][y].x, loc[x][y].y, //
							boardBallRadius//
					);
				}
			}
		}
		boardSr.end();

		if (boardDrawCircles) {
			// draw colors only where the circles set the depth
			Gdx.gl.glColorMask(true, true, true, true);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthFunc(GL20.GL_EQUAL);
		}

		boardSr.begin(ShapeType.Filled);
		Color mid = new Color();
		for (int y = game.getSize() - 1; y >= 0; y--) {
			for (int x = 0; x < game.getSize(); x++) {
				int cont = game.getCell(x, y);
				if (cont != 0) {
					Color col = ballColors[cont - 1];
					mid.set(
							//
							(col.r + boardStop1Color.r) * 0.5f, //
							(col.g + boardStop1Color.g) * 0.5f, //
							(col.b + boardStop1Color.b) * 0.5f, 1.0f//
					);
					boardSr.rect(//
							loc[x][y].x - boardBallRadius, loc[x][y].y - boardBallRadius, //
							2 * boardBallRadius, 2 * boardBallRadius, //
							mid, col, mid, boardStop1Color);
				}
			}
		}
		boardSr.end();

		if (boardDrawCircles) {
			// Disable 3D
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		}

		// The flag is cleared at once so the next frame draws the static board. Turning off
		// continuous rendering and calling afterMove are posted to run after the current frame.
		if (allArrived) {
			animationRunning = false;
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Gdx.graphics.setContinuousRendering(false);
					afterMove();
				}
			});

		}
	}

	/**
	 * The move count is the history length minus two (a history of 5 shows 3 moves). Every branch
	 * appends a second line, sometimes empty.
	 */
	private void updateScore() {

		String text = app.i18n("Score") + " " + game.getCurrentScore() + "  " + app.i18n("Moves") + " "
				+ (game.getHistLength() - 2);

		if (demoRunning) {
			text += "\n" + app.i18n("@@@_TOUCH_TO_STOP_DEMO");
		} else if (app.storage.getFinish()) {
			if (finishingGame) {
				text += "\n" + app.i18n("@@@_AUTOMATIC_FINISH");
			} else if (game.searchResult == WebbelsGame.DFS_CANT_FINISH) {
				text += "\n" + app.i18n("@@@_NEW_COLUMN_IN") + " " + game.searchHeight;
			} else
				text += "\n";
		} else if (game.isFinished()) {
			text += "\n";
		} else if (game.searchResult > 0) {
			text += "\n" + app.i18n("@@@_GAME_END_IN") + " " + game.searchHeight;
		} else if (game.searchResult == WebbelsGame.DFS_CANT_FINISH) {
			text += "\n" + app.i18n("@@@_NEW_COLUMN_IN") + " " + game.searchHeight;
		} else
			text += "\n";

		scoreLabel.setText(text);
	}

	// colors of the balls
	static final Color[] ballColors = {//
			new Color(0, 0, 224 * M, 1), // blue
			new Color(224 * M, 0, 0, 1), // red
			new Color(0, 224 * M, 0, 1), // green
			new Color(64 * M, 64 * M, 64 * M, 1), // gray
			new Color(224 * M, 224 * M, 0, 1), // yellow
			new Color(0, 224 * M, 224 * M, 1), // cyan
	};

	// colors of the border
	Color[] borderColors = {//
			new Color(192 * M, 192 * M, 192 * M, 1), // silver
			new Color(1, 0, 0, 1), // red
			new Color(0, 1, 0, 1), // green
			new Color(0, 0, 1, 1), // blue
			new Color(1, 1, 0, 1), // yellow
			new Color(0, 1, 1, 1), // cyan
	};

	/**
	 * Recomputes the geometry so touch mapping matches the new size before the next draw.
	 */
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		setBoardData();
	}

	/**
	 * Sentinel meaning no dialog pixel has been sampled yet, so the first sample is never
	 * compared.
	 */
	private int lastDialogPixel0 = 0x80808080;
	private int lastDialogPixel = lastDialogPixel0;

	/**
	 * Demo step, doing nothing during auto-finish. When the end dialog is drawn, the captured
	 * screen colour is compared with the previous sample. On a change, a screenshot goes to the
	 * first unused screenshotN.png in local storage and an error is logged even if writing fails.
	 * The dialog button is then pressed, which starts a new game. Otherwise a random move is
	 * played unless the game is over.
	 */
	public void act() {

		if (finishingGame) {
			return;
		}

		if (gameEndDialog.isDrawn()) {

			int c = MyScreen.capturedColor;

			if (lastDialogPixel != lastDialogPixel0 && c != lastDialogPixel) {
				// different color - bad !
				try {
					int counter = 0;
					FileHandle fh;
					do {
						fh = new FileHandle(Gdx.files.getLocalStoragePath() + "screenshot" + (counter++) + ".png");
					} while (fh.exists());

					int w = Gdx.graphics.getWidth();
					int h = Gdx.graphics.getHeight();

					// Flip the pixmap upside down
					Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, w, h);
					ByteBuffer pixels = pixmap.getPixels();
					int numBytes = w * h * 4;
					byte[] lines = new byte[numBytes];
					int numBytesPerLine = w * 4;
					for (int i = 0; i < h; i++) {
						pixels.position((h - i - 1) * numBytesPerLine);
						pixels.get(lines, i * numBytesPerLine, numBytesPerLine);
					}
					pixels.clear();
					pixels.put(lines);

					PixmapIO.writePNG(fh, pixmap);
					pixmap.dispose();
				} catch (Exception e1) {
				}

				Misc.err("oops - dialog background different: " + c + " was " + lastDialogPixel);
			}
			lastDialogPixel = c;

			gameEndDialog.pushButton();

		} else if (gameEndDialog.isDrawn()) {
			gameEndDialog.pushButton();
		} else if (game.isFinished()) {
		} else {
			anyTimeMakeRandomMove();
		}
	}

	// starts a new game of the given size

	public void newGameSize(int size) {
		// The index of the size in Webbels.sizes selects the colour count and the minimum ball
		// number. An unknown size only logs an error and keeps the current game. Any running
		// animation is dropped before the first move is made.
		for (int n = 0; n < Webbels.sizes.length; n++) {
			if (Webbels.sizes[n] == size) {
				animationRunning = false;
				Gdx.graphics.setContinuousRendering(false);
				int col = Webbels.colorNums[n];
				int min = Webbels.minBallNums[n];
				game = new WebbelsGame(size, col, min, Webbels.undoMax, new Random());
				makeFirstMove();
				Gdx.graphics.requestRendering();
				return;
			}
		}
		Misc.err("illegal size : " + size);
	}

	@Override
	public void dispose() {
		super.dispose();
		settingsTex.dispose();
		helpTex.dispose();
		statsTex.dispose();
		undoTex.dispose();
		boardSr.dispose();
		boardBatch.dispose();
	}

}
