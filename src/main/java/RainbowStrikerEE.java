import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class RainbowStrikerEE extends MIDlet {
    static GameScreen gameScreen;
    private Display display;
    private Thread thread;
    private boolean started = false;

    public RainbowStrikerEE() {
        this.display = Display.getDisplay(this);
        gameScreen = new GameScreen(this);
        // The game thread starts in the constructor, before startApp shows the screen.
        this.thread = new Thread(gameScreen);
        this.thread.start();
    }

    @Override
    public void startApp() {
        this.display.setCurrent(gameScreen);
        // Polls every 100 ms, for at most 2 seconds, until the canvas is actually shown; a phone
        // that shows it only after startApp returns, or keeps the MIDlet in the background, is not
        // waited for longer.
        int waited = 0;
        while (!gameScreen.isShown() && waited++ < 20) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // The first call only shows the screen; later calls also resume the game.
        if (this.started) {
            resume();
        }
        this.started = true;
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    @Override
    public void pauseApp() {
    }

    public void resume() {
        gameScreen.resumeGame();
    }
}
