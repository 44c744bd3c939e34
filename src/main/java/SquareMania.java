/*
 * MIDlet entry point that shows a GameScreen and marks the game finished when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class SquareMania extends MIDlet{
    public GameScreen game;

    public void startApp(){
        System.gc();
        Displayable startScreen;
        // On first start nothing is current, so a new GameScreen is created and kept in game; on
        // resume the existing screen is reused.
        if ((startScreen=Display.getDisplay(this).getCurrent())==null) startScreen=game=new GameScreen(this);
        Display.getDisplay(this).setCurrent(startScreen);
}

    public void pauseApp(){

    }

    public void destroyApp(boolean unconditional){
        game.finished = true;
        System.gc();
        notifyDestroyed();
    }
}
