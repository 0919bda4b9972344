/*
 * Edits the text of an existing TextField in a popup: an inner field starts with a copy of the
 * outer text and password mode, takes keyboard focus and raises the on-screen keyboard. Done
 * copies the inner text back and hides the keyboard, while Clear only empties the inner field.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class InputDialog extends Dialog {
    TextField internal;
    TextField external;

    InputDialog(String label, float inputWidth, TextField external, Stage stage,
                Webbels game) {
        super("Text Input", game.skin);
        this.external= external;

        Table ct= getContentTable();
        Table bt= getButtonTable();

        ct.add(new Label(label, game.skin));
        internal= new TextField(external.getText(), game.skin);
        internal.setPasswordMode(external.isPasswordMode());
        ct.add(internal).width(inputWidth);

        // Added straight to the button table rather than through button(), so it neither closes
        // the dialog nor reaches result.
        bt.add(game.newPaddedTextButton("Clear", new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                internal.setText("");
            }
        }, 0,0, false));
        button(game.newPaddedTextButton("Done", null, 0,0, false),"done");

        show(stage);
        // Overrides the placement made by show(stage), putting the top edge 10*PAD below the stage
        // top.
        setPosition(stage.getWidth() / 2 - getWidth() / 2,
                stage.getHeight() - getHeight() - 10*Webbels.PAD);
        stage.setKeyboardFocus(internal);

        Gdx.input.setOnscreenKeyboardVisible(true);
    }

    protected void result(Object object) {
        Gdx.input.setOnscreenKeyboardVisible(false);
        external.setText(internal.getText());
    }
}
