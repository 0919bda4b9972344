/*
 * Shows an About screen: a root table fills the stage and stacks three rows. The rows are a title
 * carrying the version, a wrapped localized text block, and a back button that returns to the game
 * screen. The constructor builds the whole layout once. The button's texture is held in a field so
 * it can be released in dispose.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public class AboutScreen extends MyScreen {

    final double TEXT_WIDTH_FRAC = 0.9;
    final double INPUT_WIDTH_FRAC = 0.5;
    Texture exitTex;

    public AboutScreen(final Webbels app) {
        super(app);

        Table table = new Table();
        table.setDebug(Webbels.DEBUG_TABLES);
        table.setFillParent(true);

        {
            Table topTable = new Table();
            topTable.left().pad(2 * Webbels.PAD);
            float ptb = 4 * Webbels.PAD;
            float plr = 10 * Webbels.PAD;
            Label titleLabel;

            // The title joins the localized heading with versionName and versionCode, separated by
            // a dot.
            titleLabel = new Label(app.i18n("@@@_ABOUT_WEBBELS") + " " + Webbels.versionName + "." + Webbels.versionCode, app.skin);
            titleLabel.setAlignment(Align.center);
            titleLabel.setFontScale(0.87f);
            topTable.add(titleLabel).center().expandX().fillX();

            table.add(topTable).fillX().expandX();
            table.row();
        }

        {
            Table bt = new Table();

            Label textLabel = new Label(app.i18n("@@@_ABOUT_TEXT"), app.skin);
            textLabel.setWrap(true);
            textLabel.setFontScale(0.74f);
            textLabel.setAlignment(Align.center);
            // A wrapped label needs a fixed width to break lines, so the cell is set to 0.9 of the
            // screen width.
            bt.add(textLabel).pad(5 * Webbels.PAD).center().width(Webbels.ftox(TEXT_WIDTH_FRAC));
            // Expanding this middle row takes up the leftover height, which pushes the back button
            // to the bottom.
            table.add(bt).fillY().expand();
            table.row();
        }

        {
            exitTex = new Texture("images/icons/ic_arrow_back_black_48dp.png");
            table.add(app.newPaddedImageButton(exitTex, new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The button always goes to gameScreen, whichever screen opened this one.
                    app.mySetScreen(app.gameScreen);
                }
            }, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).padBottom(4*Webbels.PAD);
        }

        stage.addActor(table);
    }

    @Override
    protected void myRender(float delta) {
    }

    @Override
    public void dispose() {
        super.dispose();
        // The texture is created in the constructor, so it is only valid to dispose it once.
        exitTex.dispose();
    }
}
