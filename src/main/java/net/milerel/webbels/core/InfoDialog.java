/*
 * Shows a message box with wrapped text and one check-image button, drawn over a textured
 * background, and pressing the button runs a stored Runnable. The constructor builds the content
 * and calls show(), which packs the dialog and places it either centred or a set distance below
 * the stage top. setData swaps the text and callback so one instance can be reused, and the next
 * show() re-packs it to fit. isDrawn tells callers whether a frame has drawn the dialog since it
 * was last hidden.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

class InfoDialog extends Dialog {
    Drawable myBackground;
    Texture checkTex;
    private Label label;
    private Button myButton;
    private Runnable runnable;
    private Stage stage;
    private float topY;
    private float width;
    private boolean isDrawn= false;

    public InfoDialog (String text, float topY, float width, Runnable runnable,
                       Stage stage, Webbels app) {
        super("", app.skin);
        this.runnable = runnable;
        this.stage = stage;
        this.topY = topY;
        this.width = width;

        myBackground = new Image(new Texture(Gdx.files.internal(
                "images/brushed-metal-2.jpg"))).getDrawable();
        checkTex = new Texture(Gdx.files.internal("images/icons/ic_check_black_48dp.png"));
        Table ct = getContentTable();
        Table bt = getButtonTable();

        label = new Label(text, app.skin);
        label.setFontScale(0.8f);
        label.setAlignment(Align.center);
        label.setWrap(true);
        // The fixed width makes the text wrap at width; padding is zero on top and 6*PAD on the
        // other three sides.
        ct.add(label).width(width).pad(0, 6* Webbels.PAD,6* Webbels.PAD,6* Webbels.PAD);

        myButton = app.newPaddedImageButton(checkTex, null, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC),
                false);
        // Registering through button() makes the Dialog base call result when this button changes.
        button(myButton, null);

        bt.row();
        bt.add(new HorizontalGroup()).height(4*Webbels.PAD);

        show();
        setMovable(false);
        setResizable(false);
    }

    public boolean isDrawn() {
        return isDrawn;
    }

    @Override
    protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        myBackground.draw(batch, x, y, getWidth(), getHeight());
    }

    public void show() {
        invalidate();
        pack();
        // A negative topY centres the dialog vertically; otherwise y counts up from the bottom,
        // e.g. stage height 800, dialog height 200 and topY 100 give y 500, with the top edge 100
        // below the stage top.
        if (topY < 0)
            setPosition(stage.getWidth() / 2 - getWidth() / 2, stage.getHeight() / 2
                    - getHeight() / 2);
        else
            setPosition(stage.getWidth() / 2 - getWidth() / 2,
                    stage.getHeight() - topY - getHeight());
        show(stage, null);
    }

    public void hide() {
        hide(null);
        isDrawn= false;
    }

    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        isDrawn= true;
    }

    public void pushButton(){
        // Changing the checked state fires a change event that the Dialog base handles like a
        // press, so this runs result and the callback without a touch.
        myButton.toggle();
    }

    @Override
    protected void result(Object object) {
        runnable.run();
    }

    public void setData(String text, Runnable runnable) {
        label.setText(text);
        this.runnable= runnable;
    }
}
