/*
 * A confirmation dialog with a wrapped message and two image buttons, check and close, each tied
 * to a caller-supplied Runnable. It builds, positions and shows itself on the given stage from its
 * constructor, and draws a stretched background texture. When either button is clicked, libGDX's
 * Dialog calls result, which runs the Runnable of the pressed button, and then hides the dialog.
 * Hiding removes the dialog and releases its three textures.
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

class TwoInfoDialog extends Dialog {

  /**
   * runnable1 runs for the check button, runnable2 for the close button.
   */
  Runnable runnable1;
  Runnable runnable2;

  Button myButtonYes;
  Button myButtonNo;
  /**
   * Distance from the stage's top edge to the dialog's top, used by show.
   */
  float topY;
  /**
   * Fixed width of the message label's cell; the label wraps its text to this width.
   */
  float width;

  Stage stage;

  Drawable myBackground;
  Texture bgTex, checkTex, closeTex;

  public TwoInfoDialog(
          String text, float topY, float width, Runnable runnable1, Runnable runnable2, Stage stage, final Webbels app) {

    super("", app.skin);

    this.runnable1 = runnable1;
    this.runnable2 = runnable2;
    this.stage = stage;
    this.topY = topY;
    this.width = width;

    // The Image only wraps the texture in a Drawable. bgTex keeps the texture so hide can dispose
    // it.
    myBackground = new Image(bgTex = new Texture(Gdx.files.internal("images/brushed-metal-3.jpg"))).getDrawable();

    final Table ct = getContentTable();
    Table bt = getButtonTable();

    Label label = new Label(text, app.skin);
    label.setFontScale(0.8f);
    label.setAlignment(Align.center);
    label.setWrap(true);
    ct.add(label).width(width).pad(0.0f, 6 * Webbels.PAD, 0.0f, 6 * Webbels.PAD);

    checkTex = new Texture("images/icons/ic_check_black_48dp.png");
    closeTex = new Texture("images/icons/ic_close_black_48dp.png");
    // button() with a null object adds the button to the button table and hooks it so a click
    // calls result. The empty group added between the two buttons makes the gap.
    button(myButtonYes = app.newPaddedImageButton(checkTex, null, 0.0f, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false), null);
    bt.add(new HorizontalGroup()).width(20 * Webbels.PAD);
    button(myButtonNo = app.newPaddedImageButton(closeTex, null, 0.0f, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false), null);
    bt.row();
    bt.add(new HorizontalGroup()).height(4 * Webbels.PAD);
    // Sizes the dialog, positions it and adds it to the stage right away, so creating it is enough
    // to display it.
    show();  
    setMovable(false);
    setResizable(false);
  } // constructor

  @Override
  protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
    // Tints the background with the dialog's own color and the parent's alpha, so a fade of the
    // dialog also fades the background.
    Color color = getColor();  
    batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
    myBackground.draw(batch, x, y, getWidth(), getHeight());
  }

  public void show() {
    // pack runs after invalidate so getWidth and getHeight reflect the content before positioning.
    // For example, a stage 400 wide and a dialog 300 wide give x = 50.
    invalidate();
    pack();

    // negative topY centers the dialog vertically
    if (topY < 0) {
      setPosition(stage.getWidth() / 2 - getWidth() / 2, stage.getHeight() / 2 - getHeight() / 2);
    } else {
      // The top edge sits topY below the stage's top: a stage height of 640, topY of 200 and
      // dialog height of 150 give y = 640 - 200 - 150 = 290.
      setPosition(stage.getWidth() / 2 - getWidth() / 2, stage.getHeight() - topY - getHeight());
    }
    show(stage, null);
  }

  @Override
  public void hide() {
    // The null action removes the dialog at once, with no fade-out. Callers never show it again,
    // so its textures are released here.
    hide(null);
    bgTex.dispose();
    checkTex.dispose();
    closeTex.dispose();
  }

  @Override
  protected void result(Object object) {
    // Both buttons were registered with a null result object, so isPressed on each button tells
    // which one was clicked.
    if (myButtonYes.isPressed()) {
      runnable1.run();
    }
    if (myButtonNo.isPressed()) {
      runnable2.run();
    }
  }

}
