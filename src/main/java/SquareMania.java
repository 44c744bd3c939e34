import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class SquareMania extends MIDlet{
    public GameScreen game;

    public void startApp(){
        System.gc();
        Displayable srtScrn;
        if ((srtScrn=Display.getDisplay(this).getCurrent())==null) srtScrn=game=new GameScreen(this);
        Display.getDisplay(this).setCurrent(srtScrn);
}

    public void pauseApp(){

    }

    public void destroyApp(boolean paused){
        game.finished = true;
        System.gc();
        notifyDestroyed();
    }
}
