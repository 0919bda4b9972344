/*
 * Base for the app's screens: each owns a Stage on the app's shared viewport, and that stage takes
 * input while the screen is shown. render is fixed: advance actors, draw the app background, apply
 * the viewport, let the subclass draw via myRender, then draw the stage on top. hide, pause and
 * resume are final no-ops, so subclasses hook only show, resize, dispose and myRender.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.ScreenUtils;

public abstract class MyScreen implements Screen {
    static int capturedColor= 0x80808080;

    protected final Webbels app;
    protected final Stage stage;
    int myWidth, myHeight;

    public MyScreen(Webbels app) {
        this.app= app;
        stage= new Stage(app.viewport);
    }

    public Stage getStage() {
        return stage;
    }

    public final void render(float delta) {
        stage.act();

        app.drawBackground();

        stage.getViewport().apply();

        myRender(delta);
        stage.draw();

        // mark the sample area and capture the color of one pixel in it
        if( Webbels.CAPTURE_PIXEL) {
            // These are screen fractions; the outlined square spans x from 0.635 to 0.665 and is
            // the same size both ways because both sides use ftox.
            float x= 0.65f, y= 0.72f, w= 0.03f;
            ShapeRenderer sr= new ShapeRenderer();
            sr.setProjectionMatrix(app.camera.combined);
            sr.begin(ShapeRenderer.ShapeType.Line);
            sr.setColor(Color.YELLOW);
            sr.rect(Webbels.ftox(x-w*0.5), Webbels.ftoy(y-w*0.5), Webbels.ftox(w), Webbels.ftox(w));
            sr.end();
            sr.dispose();
            Vector3 v= app.camera.project(new Vector3(Webbels.ftox(x), Webbels.ftoy(y),0));
            int xi= Math.round(v.x), yi= Math.round(v.y);
            // Reads the single framebuffer pixel at the projected screen point after the stage has
            // drawn, so it holds the final composited colour.
            Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(xi,yi,1,1);
            capturedColor= pixmap.getPixel(0,0);
            pixmap.dispose();
        }
    }

    protected abstract void myRender(float delta);

    public void resize(int width, int height) {
        myWidth= width;
        myHeight= height;
    }

    public void show() {
        Gdx.input.setInputProcessor(stage);
    }

    public final void hide() {
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public void dispose() {
        stage.dispose();
    }
}
