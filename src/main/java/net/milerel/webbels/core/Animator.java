package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Random;

/**
 * The game playing itself (test=anim): a board of the first size, one random legal move every
 * MOVE_SECONDS and a new game once it is finished. It needs no storage, skin or stage, so the balls
 * are drawn as plain circles in GameScreen's colors.
 */
class Animator {
    static final float MOVE_SECONDS = 0.5f;

    private OrthographicCamera camera;
    private Viewport viewport;
    private ShapeRenderer sr;
    private WebbelsGame game;
    private Random moveRng = new Random();
    private float sinceMove;

    public void create() {
        camera = new OrthographicCamera();
        viewport = new FitViewport(Webbels.V_WIDTH, Webbels.V_HEIGHT, camera);
        sr = new ShapeRenderer();
        newGame();
    }

    private void newGame() {
        game = new WebbelsGame(Webbels.sizes[0], Webbels.colorNums[0], Webbels.minBallNums[0],
                Webbels.undoMax, new Random());
        game.makeFirstMove();
    }

    public void resize(int width, int height) {
        viewport.update(width, height, true);
    }

    public void render() {
        int size = game.getSize();
        sinceMove += Gdx.graphics.getDeltaTime();
        if (sinceMove >= MOVE_SECONDS) {
            sinceMove = 0;
            if (game.isFinished()) {
                newGame();
            } else {
                int c = game.getRandomMove(moveRng, false);
                game.makeMove(Point.decodeX(c, size), Point.decodeY(c, size));
            }
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        viewport.apply();
        sr.setProjectionMatrix(camera.combined);
        sr.begin(ShapeType.Filled);
        // The square board sits in the middle of the virtual screen, row 0 at the bottom.
        float dist = (float) Webbels.V_WIDTH / size;
        float y0 = (Webbels.V_HEIGHT - Webbels.V_WIDTH) * 0.5f;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int cell = game.getCell(x, y);
                if (cell != WebbelsGame.EMPTY) {
                    sr.setColor(GameScreen.ballColors[cell - 1]);
                    sr.circle((x + 0.5f) * dist, y0 + (y + 0.5f) * dist, 0.45f * dist);
                }
            }
        }
        sr.end();
    }
}
