/*
 * Shows statistics for each board size (games played, best score and average score) in a scene2d
 * table, and records finished games into persistent storage. The constructor builds a title row, a
 * grid with one row per entry of Webbels.sizes, a spacer, and a bottom bar with a back button to
 * the game screen and a Reset button that asks for confirmation. The grid's value labels sit in
 * three arrays indexed like Webbels.sizes. updateStats writes a finished game's result to
 * app.storage, then reloads every label from storage, so after each call the grid shows what is
 * stored.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Locale;

public class StatsScreen extends MyScreen {

    final double TEXT_WIDTH_FRAC = 0.90;
    final double INPUT_WIDTH_FRAC = 0.50;

    /**
     * Created anew each time Reset is clicked. twoInfoDialogVisible is set true when the dialog
     * opens and false by either of its callbacks.
     */
    TwoInfoDialog twoInfoDialog;
    boolean twoInfoDialogVisible;

    /**
     * Value labels for the stats grid, one per board size at the same index as in Webbels.sizes.
     * They are created in the constructor and rewritten only by updateStats.
     */
    Label totalGamesPlayed[] = new Label[Webbels.sizes.length];
    Label bestScore[] = new Label[Webbels.sizes.length];
    Label averageScore[] = new Label[Webbels.sizes.length];
    Texture exitTex;

    public StatsScreen(final Webbels app) {
        super(app);

        Table table = new Table();
        table.setDebug(Webbels.DEBUG_TABLES);
        table.setFillParent(true);


          // top
            Table topTable = new Table();
            Label title = new Label(app.i18n("Statistics"), app.skin);
            title.setAlignment(Align.center);
            topTable.add(title).center().expandX().fillX();
          table.add(topTable).padBottom(Webbels.ftox(0.15)).fillX().expandX();
        table.row();

          // middle game stats
          Table midTable = new Table();
          midTable.center().pad(4 * Webbels.PAD);
          float bPad = 4 * Webbels.PAD;
          float fs = 0.75f;
          Label sizes = new Label(app.i18n("Size"), app.skin);
          sizes.setAlignment(Align.center);
          Label games = new Label(app.i18n("Games"), app.skin);
          games.setAlignment(Align.center);
          Label best = new Label(app.i18n("Best"), app.skin);
          best.setAlignment(Align.center);
          Label avg = new Label(app.i18n("Average"), app.skin);
          avg.setAlignment(Align.center);
          sizes.setFontScale(fs);
          games.setFontScale(fs);
          best.setFontScale(fs);
          avg.setFontScale(fs);
          midTable.add(sizes).pad(8 * Webbels.PAD);
          midTable.add(games).pad(8 * Webbels.PAD);
          midTable.add(best).pad(8 * Webbels.PAD);
          midTable.add(avg).pad(8 * Webbels.PAD);
          midTable.row();
          // One grid row per board size: a fixed size label plus three empty value labels, kept in
          // the arrays so updateStats can fill them later.
          for (int i = 0; i < Webbels.sizes.length; ++i) {
              Label sizePlayed = new Label("" + Webbels.sizes[i], app.skin);
              totalGamesPlayed[i] = new Label("", app.skin);
              bestScore[i] = new Label("", app.skin);
              averageScore[i] = new Label("", app.skin);
              sizePlayed.setFontScale(fs);
              totalGamesPlayed[i].setFontScale(fs);
              bestScore[i].setFontScale(fs);
              averageScore[i].setFontScale(fs);
              midTable.add(sizePlayed);
              midTable.add(totalGamesPlayed[i]);
            midTable.add(bestScore[i]);
            midTable.add(averageScore[i]);
            midTable.row();
        }
        table.add(midTable).align(Align.center).pad(4 * Webbels.PAD).fillX().expandX();
        table.row();

        // Empty group in a cell that expands and fills vertically; it takes up the leftover height
        // so the bottom bar is pushed to the bottom of the screen.
        HorizontalGroup hg = new HorizontalGroup();

        table.add(hg).fillY().expandY();
        table.row();

          // bottom
        Table bottomTable = new Table();
        // Owned by this screen and released in dispose.
        exitTex = new Texture("images/icons/ic_arrow_back_black_48dp.png");
        bottomTable.add(app.newPaddedImageButton(exitTex, new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                app.mySetScreen(app.gameScreen);
            }
        }, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false)).padRight(24 * Webbels.PAD);

        bottomTable
                .add(app.newPaddedTextButton(app.i18n("Reset"), new ClickListener() {
                  @Override
                  public void clicked(InputEvent event, float x, float y) {
                    String text = app.i18n("@@@_ARE_YOU_SURE?");
                      // The dialog shows itself from its own constructor. The first runnable runs
                      // when the check button is clicked, the second when the close button is
                      // clicked.
                      twoInfoDialog = new TwoInfoDialog(
                              text, Webbels.ftoy(0.6), Webbels.ftoy(0.55), new Runnable() {
                          public void run() {
                              // Clears every size in storage, then updateStats(null) reloads the
                              // labels so the grid shows zeros at once.
                              app.storage.resetStats();
                              updateStats(null);
                              twoInfoDialogVisible = false;
                              // Asks libGDX for a new frame so the change is drawn even when
                              // frames are rendered only on request.
                              Gdx.graphics.requestRendering();
                          }
                      }, new Runnable() {
                          public void run() {
                              twoInfoDialogVisible = false;
                              Gdx.graphics.requestRendering();
                          }
                      }, stage, app);
                      twoInfoDialogVisible = true;
                  }
                }, 0, Webbels.ftoy(Webbels.GFX_BUTTON_YFRAC), false));
        table.add(bottomTable).padBottom(4 * Webbels.PAD);

        stage.addActor(table);

        // Fills the labels from storage; the label arrays must already be populated above before
        // this call.
        updateStats(null);

    } // constructor

    /** @param game to add (finished game or null to just update stats)
     * @return true if new best score
     */
    public boolean updateStats(WebbelsGame game) {

        boolean newHighScore = false;
        // Unfinished games are ignored, so passing a game still in progress only refreshes the
        // labels.
        if (game != null && game.isFinished()) {
            int size = game.getSize();
            int score = game.getCurrentScore();
            int  highScore = app.storage.getHighScore(size);
            int  gamesPlayed = app.storage.getGamesPlayed(size);
            int  totalScore = app.storage.getTotalScore(size);
            ++gamesPlayed;
            // Only a strictly greater score counts; a tie with the stored best leaves newHighScore
            // false. With a stored best of 0, the first game scoring above 0 becomes the best.
            if (score > highScore) {
                highScore = score;
                newHighScore = true;
            }
            // Running sum used for the average, e.g. a stored total of 180 plus a score of 70
            // stores 250.
            totalScore += score;
            app.storage.setHighScore(size, highScore);
            app.storage.setGamesPlayed(size, gamesPlayed);
            app.storage.setTotalScore(size, totalScore);
        }

        for (int i = 0; i < Webbels.sizes.length; ++i) {
            int size = Webbels.sizes[i];
            totalGamesPlayed[i].setText("" + app.storage.getGamesPlayed(size));
            bestScore[i].setText("" + app.storage.getHighScore(size));
            // The average is total score over games played, or 0.0 when no games are recorded. For
            // example, a total of 250 over 3 games gives 83.3, and the default locale decides the
            // decimal separator.
            double avg = 0.0;
            int games = app.storage.getGamesPlayed(size);
            if (games > 0) {
                avg = (double) app.storage.getTotalScore(size) / games;
            }
            averageScore[i].setText(String.format(Locale.getDefault(), "%.1f", avg));
        }

        return newHighScore;
    }

    @Override
    protected void myRender(float delta) {
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the back-button texture created in the constructor.
        exitTex.dispose();
    }

} // class StatsScreen
