/*
 * Sets up a libGDX game: create() builds the shared fonts, skin, viewports, background stage, text
 * bundle and the four screens, then shows the game screen. It also offers helpers that build
 * padded text buttons and image buttons sized in an 800x1280 virtual layout, where ftox and ftoy
 * turn fractions into virtual units. The screens and helpers read the fields that create() fills,
 * so create() must run first. resize and render go either to an Animator or to the Game base
 * class, depending on the "test" system property read in create().
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.OnscreenKeyboard;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class Webbels extends Game 
{
  static String versionName          = "2.5";
  static int    versionCode           = 30;
  static boolean DEBUG_TABLES         = false;
  static boolean CAPTURE_PIXEL        = false;

  /**
   * Parallel tables read at the same index, so index 0 pairs size 6 with 3 colors and a minimum of
   * 1; create() asserts that sizes and colorNums have equal length.
   */
  static final int [] sizes           = { 6, 7, 8, 9, 10 };
  static final int [] colorNums       = { 3, 4, 5, 5, 5 };
  static final int [] minBallNums     = { 1, 3, 5, 3, 3 };
  static final int    undoMax         = 2;

  Platform            platform;
  Camera              camera;
  Viewport            viewport;
  Viewport            bgViewport;
  Stage               bgStage;
  Image               bgImage;
  boolean             large;
  /**
   * Physical screen diagonal, in inches, at or above which create() sets `large`.
   */
  static final double LARGE_DIAGONAL  = 5.5;
  Skin                skin;
  BitmapFont          defFont;
  BitmapFont          defFontSmall;
  private I18NBundle  bundle;

  static final String TITLE           = "Webbels";

  static final int   V_WIDTH          = 800;
  static final int   V_HEIGHT         = 1280;
  /**
   * Scales a fraction of the virtual width or height into virtual units, e.g. ftox(0.45) = 360 and
   * ftoy(0.062) = 79.36; the range check runs only when assertions are enabled.
   */
  static float ftox(double f) { assert 0. <= f && f <= 1.0; return (float) f*V_WIDTH; }
  static float ftoy(double f) { assert 0. <= f && f <= 1.0; return (float) f*V_HEIGHT; }

  /**
   * 0.003 * 800 = 2.4 virtual units, used as the inner padding of buttons.
   */
  static final float PAD              = ftox(0.003);
  static final double FONT_YFRAC      = 0.062;
  /**
   * 0.062 * 0.12 = 0.00744 of the virtual height.
   */
  static final double FONT_YFUDGE     = FONT_YFRAC * 0.12;
  static final float DIALOG_INPUT_WIDTH = ftox(0.45);
  static final double GFX_BUTTON_YFRAC  = 0.10526310;

  public Webbels (Platform platform) 
  {
    this.platform = platform;
  }
  
  public Webbels getThis()
  {
    return this;
  }
  
  //-----------------------------------------------------------------------------------------------------------------------------
  // SCREENS
  //
  MyScreen currentScreen;
  GameScreen gameScreen;
  SettingsScreen settingsScreen;
  AboutScreen aboutScreen;
  StatsScreen statsScreen;
  static long threadId;
  
  /**
   * Compares the current thread with the thread of the previous call, not the first, and logs when
   * they differ; the first call only records the id because threadId starts at 0.
   */
  public void checkThread(String who)
  {
    if (threadId != 0 && threadId != Thread.currentThread().getId()) Misc.msg("DIFFERENT THREAD: "+who);
    threadId = Thread.currentThread().getId();
  }

  Texture bgTexture;
  Storage storage;
  int deck;
  String language;

  CountDownLatch launchLatch = new CountDownLatch(1);
  
  /**
   * On iOS and Android, opening the field's keyboard instead opens an InputDialog titled with the
   * label's current text; on other platforms the field keeps its default keyboard handling.
   */
  public void setInput(final Label label, final TextField textField, final Stage stage)
  {
    if (Gdx.app.getType() == ApplicationType.iOS ||
        Gdx.app.getType() == ApplicationType.Android)
    {
      textField.setOnscreenKeyboard(
        new OnscreenKeyboard()
        {
          @Override
          public void show(boolean visible) 
          {
            new InputDialog(label.getText().toString(), DIALOG_INPUT_WIDTH, textField, stage, getThis());
          }
        });
    }
  }
  
  /**
   * A positive w or h fixes the preferred width or height through an anonymous subclass, and zero
   * or negative keeps the skin's preferred size; toggle picks the skin's "toggle" style over
   * "default".
   */
  public TextButton newPaddedTextButton(String text, InputListener il, 
                                        final float w, final float h, boolean toggle)
  {
    String ts = (toggle ? "toggle" : "default");
    TextButton b;
    if (w > 0. && h > 0.)
    {
      b = new TextButton(text, skin, ts)
        { public float getPrefWidth() { return w; } 
          public float getPrefHeight() { return h; } };
    }
    else
    if (w > 0.)
    {
      b = new TextButton(text, skin, ts)
        { public float getPrefWidth() { return w; }; };
    }
    else 
    if (h > 0.)
    {
      b = new TextButton(text, skin, ts)
        { public float getPrefHeight() { return h; }; };
    }
    else
    {
      b = new TextButton(text, skin, ts);
    }
    
    if (il != null) b.addListener(il);
    Cell cell = b.getLabelCell();
    // Label padding is 2.4 units at top and bottom and 14.4 at left and right.
    cell.pad(Webbels.PAD, 6*Webbels.PAD, Webbels.PAD, 6*Webbels.PAD);
    return b;
  }

  /**
   * Image button whose preferred width and height are fixed when positive, and which paints a
   * translucent grey rectangle over itself while disabled.
   */
  class MyImageButton extends ImageButton
  {
    float w,h;
    // Made on the first disabled draw, so buttons that are never disabled hold no renderer.
    ShapeRenderer sr;
    
    MyImageButton(Skin skin, String type, float w, float h) 
    { 
      super(skin, type); 
      this.w=w;
      this.h=h;
    }
    public float getPrefWidth() { if (w > 0) return w; else return super.getPrefWidth(); }
    public float getPrefHeight() { if (h > 0) return h; else return super.getPrefHeight(); }
    @Override
    public void draw(Batch batch, float parentAlpha) 
    {
      super.draw(batch, parentAlpha);
      if (isDisabled())
      {
        // The batch is ended before the ShapeRenderer begins and restarted after it, so the two
        // don't draw at the same time and the parent can keep drawing with the batch.
        batch.end();
        checkThread("MyImageButton draw");
        if (sr == null) sr = new ShapeRenderer();
        // Copying the batch matrices and translating by the actor position lets a rect at (0,0)
        // land exactly on the button.
        sr.setProjectionMatrix(batch.getProjectionMatrix());
        sr.setTransformMatrix(batch.getTransformMatrix());
        sr.translate(getX(), getY(), 0);
        // Blending is enabled so the 0.5 alpha lets the button show through the overlay.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        sr.begin(ShapeType.Filled);
        // grey overlay marks the button as disabled
        sr.setColor(0.5f, 0.5f, 0.5f, 0.5f);
        sr.rect(0,0,getWidth(), getHeight());
        sr.end();
        batch.begin();
      }
    }
  }
  
  /**
   * Exactly one of w and h should be positive; the other is derived from the texture's aspect
   * ratio, keeping PAD on each side. For a 200x100 texture and w = 100: whRatio = 2, so h = (100 -
   * 4.8) / 2 + 4.8 = 52.4.
   */
  public ImageButton newPaddedImageButton(Texture tex, InputListener il, 
                                          float w, float h, boolean toggle)
  {
    tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
    Image img = new Image(tex);
    float tex_w = tex.getWidth();
    float tex_h = tex.getHeight();
    float whRatio = tex_w/tex_h;
    String ts = (toggle ? "toggle" : "default");
    ImageButton b = null;

    if (w > 0. && h <= 0.)
    {
      b = new MyImageButton(skin, ts, w, (w-2*PAD)/whRatio +2*PAD);
    }
    else
    if (w <= 0. && h > 0.)
    {
      b = new MyImageButton(skin, ts, (h-2*PAD)*whRatio + 2*PAD, h);
    }
    else
    {
      // Reached when w and h are both positive or both non-positive.
      Misc.err("w,h sign equal");
    }

    // The style is copied before it is changed, and checked, down and up all share one drawable,
    // so the image looks the same in every state.
    ImageButtonStyle s = new ImageButtonStyle(b.getStyle());
    Drawable drawable = img.getDrawable();
    s.imageChecked = drawable;
    s.imageDown = drawable;
    s.imageUp = drawable;
    b.setStyle(s);
    Cell cell = b.getImageCell();
    cell.pad(PAD);
    cell.expand().fill();

    if (il != null) b.addListener(il);
    return b;
  }

  /**
   * Applies the background viewport and resizes the image to the full stage on each call, so a
   * window resize is picked up; that viewport stays applied, so a caller drawing afterwards
   * applies its own.
   */
  public void drawBackground()
  {
    bgStage.getViewport().apply();
    bgImage.setPosition(0,0);
    bgImage.setSize(bgStage.getWidth(),bgStage.getHeight()); 
    bgStage.draw();
  }
  
  ArrayList<MyScreen> screens = new ArrayList<MyScreen>();
  /**
   * requestRendering is needed because create() turns continuous rendering off; without it the new
   * screen would wait for the next event to be drawn.
   */
  public void mySetScreen(MyScreen screen)
  {
    setScreen(screen);
    Gdx.graphics.requestRendering();
    currentScreen = screen;
  }
  
  public double square(double x) { return x*x; }
  /**
   * Formats a bundle key with arguments; bundle is set in create(), so calls before that throw
   * NullPointerException.
   */
  public String i18n(String s, Object ... args) { return bundle.format(s, args); }

  /**
   * A distinct instance handed out by getMutex() for callers to synchronize on.
   */
  private String lockObj = new String();

  @Override
  public void create() 
  {
    // The "test" property picks a mode: "de", "anim", "end", "capture", "auto", "dialog", "mic",
    // "khr" or "cal"; null or empty means a normal start.
    String test = System.getProperty("test");

    assert sizes.length == colorNums.length;

    // Use property 'test=de' to test i18n
    if ("de".equals(test))
    {
      bundle = I18NBundle.createBundle(Gdx.files.internal("i18n/bundle"), new Locale("de"));
      // After loading the German bundle, test is cleared so the rest of create() runs as a normal
      // start.
      test = "";
    }
    else
    {
      bundle = I18NBundle.createBundle(Gdx.files.internal("i18n/bundle"));
    }

    if ("anim".equals(test))
    {
      useAnimator = true;
      animator = new Animator();
      animator.create();
      return;
    }
    if ("end".equals(test))  WebbelsGame.TEST_ENDGAME = true;

    // Frames are drawn only on events or on requestRendering calls.
    Gdx.graphics.setContinuousRendering(false);
    storage = new Storage("Webbels");
     
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/DroidSans.ttf"));
    FreeTypeFontParameter parameter = new FreeTypeFontParameter();
    parameter.color = new Color(Color.BLACK);
    // round(1280 * 0.062) = 79 pixels; the small font below is round(1280 * 0.0434) = 56.
    parameter.size  = Math.round(ftoy(FONT_YFRAC));
    defFont = generator.generateFont(parameter);
    defFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
     
    parameter.size  = Math.round(ftoy(FONT_YFRAC * 0.7));
    defFontSmall = generator.generateFont(parameter);
    defFontSmall.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);

    // The generator is disposed only after both fonts have been generated from it.
    generator.dispose();

    // Pixel size divided by ppi gives inches; for example 1080x1920 at 400 ppi gives 2.7 by 4.8, a
    // diagonal of about 5.51, so large is true.
    double d  =  Gdx.graphics.getPpiX();
    double dia = Math.sqrt(square(Gdx.graphics.getWidth()/d)+square(Gdx.graphics.getHeight()/d));
    large = (dia >= LARGE_DIAGONAL);
     
    camera     = new OrthographicCamera();
    // FitViewport keeps the 800x1280 aspect ratio, while the background uses a StretchViewport in
    // real pixels so it fills the whole window.
    viewport   = new FitViewport(V_WIDTH, V_HEIGHT, camera); 

    bgViewport   = new StretchViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()); 
    bgStage      = new Stage(bgViewport);
    Group g = new Group();
    g.addActor(bgImage = new Image(new Texture(Gdx.files.internal("images/brushed-metal-1.jpg"))));
    bgStage.addActor(g);

    // The atlas regions and both fonts are added before load so the JSON styles can refer to them
    // by name.
    skin         = new Skin();
    skin.addRegions(new TextureAtlas(Gdx.files.internal("uiskin.atlas")));
    skin.add("default-font", defFont);
    skin.add("default-font-small", defFontSmall);
    skin.load(Gdx.files.internal("uiskin.json"));

    screens.add(gameScreen = new GameScreen(this));
    screens.add(settingsScreen = new SettingsScreen(this));
    screens.add(aboutScreen = new AboutScreen(this));
    screens.add(statsScreen = new StatsScreen(this));
    
    boolean force = false;
    boolean captureForce = false;
    // Capture mode sets both flags, starts a new game at the stored size and stores a high score
    // of 20000 for that size.
    if (force || captureForce || "capture".equals(test))
    {
      CAPTURE_PIXEL = true;
      WebbelsGame.TEST_ENDGAME = true;
      gameScreen.newGameSize(storage.getSize());
      storage.setHighScore(storage.getSize(), 20000);
    }
      
    // Most modes are handled here; capture and auto take the else branch, which calls
    // gameScreen.act every 0.2 s after a 0.1 s delay.
    if (!force && !"capture".equals(test) && !"auto".equals(test))
    {
      if ("dialog".equals(test))
      {
        // Every 0.02 s this alternately creates an InfoDialog on the game stage and hides it,
        // chosen by the parity of dialogTick.
        Timer.schedule(new Task() {
          InfoDialog dialog; 
          public void run()
          {
            if ((dialogTick & 1) == 0)
            {
              dialog = new InfoDialog("TEST", Webbels.ftoy(0.10), Webbels.ftox(0.5), null,
                                      gameScreen.getStage(), getThis());
            }
            else
            {
              dialog.hide();
            }
            dialogTick++;
            gameScreen.act();
          }
        }, 0.1f, 0.02f);  
        mySetScreen(gameScreen);
        return;
      } 
      if ("mic".equals(test))
      {
        // Solves a fixed board offline: each loop prints the state, searches with iddfs and plays
        // bestX, bestY until the game is finished, then the process exits.
        final String board =
          "---------------------1---------1---4-----2---2----32--331---123-241---511-351---5345435--44154351352";
        WebbelsGame game = new WebbelsGame(10, 5, 2, 2, new Random(0));
        game.makeFirstMove();
        game.setStart(board);
        while (!game.isFinished())
        {
          game.printState();
          game.iddfs(false);
          game.makeMove(game.bestX, game.bestY);
        }
        game.printState();
        System.exit(0);
        
        final String board1 =
          "-------32----32----13----13---121212";
        WebbelsGame game1 = new WebbelsGame(6, 4, 4, 2, new Random(0));
        game1.makeFirstMove();
        game1.setStart(board1);
        while (!game1.isFinished())
        {
          game1.printState();
          game1.iddfs(false);
          game1.makeMove(game1.bestX, game1.bestY);
        }
        game1.printState();
        System.exit(0);
        
        System.exit(0);
        return;
      }

      if ("khr".equals(test))
      {
        // Opens only the stats screen.
        mySetScreen(statsScreen);
        return;
      }
      
      if ("cal".equals(test))
      {
        System.out.println("cal test.");
      }
      else
      if ("end".equals(test) || test == null || "".equals(test))
      {
        // Nothing
      }
      else
      {
        // Any other test value is passed to Misc.err.
        Misc.err("illegal test option '"+ test + "'");
      }
    }
    else
    {
      Timer.schedule(new Task() {
        public void run()
        {
          gameScreen.act();
        }
      }, 0.1f, 0.2f);
      mySetScreen(gameScreen);
    }

    mySetScreen(gameScreen);

    // On desktop the window is set to the size that resize last saved in storage.
    if (Gdx.app.getType().equals(ApplicationType.Desktop))
    {
      Gdx.graphics.setDisplayMode(storage.getScreenWidth(), storage.getScreenHeight(), false);
    }
  }
  public Object getMutex() { return lockObj; }

  //-----------------------------------------------------------------------------------------------------------------------------
  // GAME ANIMATOR
  //
  Animator animator;
  boolean useAnimator;
  
  @Override
  public void resize(int width, int height) 
  {
    // In animator mode, viewports and storage were never made, so resize must return here.
    if (useAnimator) { animator.resize(width,height); return; }
    super.resize(width,height);
    // Passing true centres the camera on the virtual area.
    viewport.update(width, height, true);
    bgViewport.update(width, height, true);
    // The new window size is saved so create() can restore it on desktop.
    storage.setScreenWidth(width);
    storage.setScreenHeight(height);
  }
  
  @Override
  public void render() 
  {
    if (useAnimator) { animator.render(); return; }
    super.render(); 
  }
  
  @Override
  public void pause() 
  { 
    Misc.msg("PAUSE");
  }
  
  @Override
  public void resume()
  {
    Misc.msg("RESUME");
  }

  @Override
  public void dispose()
  {
    Misc.msg("DISPOSE");
  }

  /**
   * Counts runs of the dialog test task; an even value shows a dialog and an odd value hides it.
   */
  int dialogTick = 0;

}
