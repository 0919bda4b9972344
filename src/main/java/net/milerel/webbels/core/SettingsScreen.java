/*
 * Builds one full-screen table of settings rows: board size, visual options, play options, an
 * optional orientation lock and a back button. Each toggle's click listener writes straight to
 * app.storage, and the widgets are set from storage at the end of construction. changedSize holds
 * the size picked during the current visit; show resets it to -1, and the back and Demo buttons
 * use it to start a new game. Demo switches to the game screen and drives it with a repeating
 * timer until the game screen clears demoRunning.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

public class SettingsScreen extends MyScreen {
    final double TEXT_WIDTH_FRAC= 0.9;
    final double INPUT_WIDTH_FRAC= 0.5;

    TextButton animationButton, finishButton, squaresButton, demoButton;
    TextButton noLockButton, portraitButton, landscapeButton;
    /**
     * A value of -1 means no size has been picked since the screen was last shown.
     */
    int changedSize= -1;
    Texture exitTex;

    public SettingsScreen(Webbels app) {
        super(app);

        Table table = new Table();
        table.setDebug(Webbels.DEBUG_TABLES);
        table.setFillParent(true);

        Table topTable= new Table();
        Label l= new Label(app.i18n("Settings"), app.skin);
        l.setAlignment(Align.center);
        topTable.add(l).center().expandX().fillX();
        table.add(topTable).fillX().expandX();
        table.row();
        // Expanding empty filler rows share out spare height between the sections.
        HorizontalGroup vfill1= new HorizontalGroup();
        table.add(vfill1).fillY().expandY();
        table.row();

        table.add(new Label(app.i18n("Size"), app.skin));
        table.row();
        Table sizeTable= new Table();
        float buttonPadding= Webbels.ftox(0.02);
        TextButton[] sizeButtons = new TextButton[Webbels.sizes.length];
        ButtonGroup<TextButton> sizeButtonGroup= new ButtonGroup<TextButton>();
        // Exactly one size is checked at a time; uncheckLast makes checking another size uncheck
        // the previous one instead of refusing the click.
        sizeButtonGroup.setMinCheckCount(1);
        sizeButtonGroup.setMaxCheckCount(1);
        sizeButtonGroup.setUncheckLast(true);
        for (int i= 0; i < Webbels.sizes.length; i++) {
            // Copied into a final local so each listener keeps its own size value.
            final int size2= Webbels.sizes[i];
            sizeButtons[i] = app.newPaddedTextButton("" + size2, new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    app.storage.setSize(size2);
                    changedSize= size2;
                }
            }, Webbels.ftox(0.16), 0, true);
            sizeButtonGroup.add(sizeButtons[i]);
            sizeTable.add(sizeButtons[i]).pad(buttonPadding);
        }
        table.add(sizeTable).fillX().expandX().center();
        table.row();
        HorizontalGroup vfill2= new HorizontalGroup();
        table.add(vfill2).fillY().expandY();
        table.row();

        table.add(new Label(app.i18n("Options"), app.skin)).padTop(Webbels.ftoy(0.02));
        table.row();
        Table visualsTable= new Table();
        animationButton = app.newPaddedTextButton(app.i18n("Animation"), new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                app.storage.setAnimation(animationButton.isChecked());
            }
        }, 0, 0, true);
        visualsTable.add(animationButton).pad(buttonPadding);
        squaresButton = app.newPaddedTextButton(app.i18n("Squares"), new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                app.storage.setSquares(squaresButton.isChecked());
            }
        }, 0, 0, true);
        visualsTable.add(squaresButton).pad(buttonPadding);
        table.add(visualsTable);

        table.row();
        Table playTable= new Table();
        finishButton = app.newPaddedTextButton(app.i18n("Auto-Finish"), new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                app.storage.setFinish(finishButton.isChecked());
            }
        }, 0, 0, true);
        demoButton = app.newPaddedTextButton(app.i18n("Demo"), new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // A size picked this visit is used if it is at least 6; otherwise the stored size
                // is used.
                if(changedSize >= 6)
                    app.gameScreen.newGameSize(changedSize);
                else
                    app.gameScreen.newGameSize(app.storage.getSize());

                app.gameScreen.demoRunning = true;
                app.mySetScreen(app.gameScreen);
                // The first act runs after 0.3 s and then once a second; the task cancels itself
                // on the first tick after demoRunning goes false, so leaving the demo stops it.
                Timer.schedule(new Timer.Task(){
                    @Override
                    public void run() {
                        if(!app.gameScreen.demoRunning) {
                            cancel();
                            return;
                        }
                        app.gameScreen.act();
                    }
                },0.3f,1.0f);
            }
        }, 0, 0, false);
        // The finish button is always built and initialised below, but it is only shown when
        // auto-finish is enabled.
        if (Storage.AUTO_FINISH_ENABLED) playTable.add(finishButton).pad(buttonPadding);
        playTable.add(demoButton).pad(buttonPadding);
        table.add(playTable);

        table.row();
        // The whole orientation section, fillers included, is skipped on platforms without
        // orientation control.
        if (app.platform.supportsSetOrientation()) {
            HorizontalGroup vfill3= new HorizontalGroup();
            table.add(vfill3).fillY().expandY();
            table.row();

            table.add(new Label(app.i18n("Orientation"), app.skin)).padTop(Webbels.ftoy(0.02));
            table.row();

            portraitButton= app.newPaddedTextButton(app.i18n("Portrait"), new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    String s = "portrait";
                    // If neither orientation button is checked after this tap, the lock is
                    // released with "none"; e.g. tapping a checked Portrait unchecks it and stores
                    // none, while tapping Landscape makes the group uncheck Portrait and stores
                    // landscape.
                    if (!portraitButton.isChecked() && !landscapeButton.isChecked())
                        s = "none";
                    app.platform.setOrientation(s);
                    app.storage.setOrientation(s);
                }
            }, 0, 0, true);
            landscapeButton= app.newPaddedTextButton(app.i18n("Landscape"), new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    String s = "landscape";
                    if (!portraitButton.isChecked() && !landscapeButton.isChecked())
                        s = "none";
                    app.platform.setOrientation(s);
                    app.storage.setOrientation(s);
                }
            }, 0, 0, true);

            Table lockTable = new Table();
            ButtonGroup<TextButton> lockButtonGroup = new ButtonGroup<TextButton>();
            // A minimum of 0 allows the unlocked state with both buttons unchecked.
            lockButtonGroup.setMinCheckCount(0);
            lockButtonGroup.setMaxCheckCount(1);
            lockButtonGroup.setUncheckLast(true);
            lockButtonGroup.add(portraitButton);
            lockButtonGroup.add(landscapeButton);
            if (!app.platform.supportsSetOrientation()) {
                portraitButton.setDisabled(true);
                landscapeButton.setDisabled(true);
            }
            // Reapplies a stored lock to the platform at build time; any other stored value leaves
            // both buttons unchecked and the platform untouched.
            String o = app.storage.getOrientation();
            if (o.equals("portrait")) {
                portraitButton.setChecked(true);
                app.platform.setOrientation(o);
            } else if (o.equals("landscape")) {
                landscapeButton.setChecked(true);
                app.platform.setOrientation(o);
            }

            lockTable.add(portraitButton).pad(buttonPadding);
            lockTable.add(landscapeButton).pad(buttonPadding);
            table.add( lockTable);
            table.row();
        }

        HorizontalGroup vfill4= new HorizontalGroup();
        table.add(vfill4).fillY().expandY();
        table.row();

        float ptb= 4*Webbels.PAD, plr= 10*Webbels.PAD;

        exitTex= new Texture("images/icons/ic_arrow_back_black_48dp.png");
        table.add(app.newPaddedImageButton(exitTex, new ClickListener() {
            public void clicked(InputEvent e,float x,float y) {
                // Starts a new game only if a size was picked this visit; otherwise the game
                // screen is shown as it was.
                if (changedSize > 0)
                    app.gameScreen.newGameSize(changedSize);
                app.mySetScreen(app.gameScreen);
            }
        }, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).pad(ptb,plr,ptb,plr);

        // setChecked does not trigger the ClickListeners, so restoring the buttons from storage
        // neither writes back to storage nor sets changedSize.
        for (int i= 0; i < Webbels.sizes.length; i++)
            if( app.storage.getSize()==Webbels.sizes[i])
                sizeButtons[i].setChecked(true);

        animationButton.getLabel().setFontScale(0.95f);
        squaresButton.getLabel().setFontScale(0.95f);
        finishButton.getLabel().setFontScale(0.95f);
        demoButton.getLabel().setFontScale(0.95f);
	animationButton.setChecked(app.storage.getAnimation());
        finishButton.setChecked(app.storage.getFinish());
        squaresButton.setChecked(app.storage.getSquares());
        stage.addActor(table);
    }

    @Override
    public void show() {
        super.show();
        // Clears any size chosen on an earlier visit so it is not applied again.
        changedSize= -1;
    }

    protected void myRender(float v) {
    }

    @Override
    public void dispose() {
        super.dispose();
        // The back-button texture belongs to this screen and is freed here.
        exitTex.dispose();
    }
}
