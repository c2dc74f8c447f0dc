/*
 * Entry point: the constructor builds the game canvas, and startApp runs a launch-count trial
 * check once per process before showing the canvas and starting the thread that runs it.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
    
    private Display display;
    private static boolean isMasTrialStarted = false;
    // game module
    private GameCanvas gameCanvas;    
    private Thread gameThread;

    public Main() {
        display = Display.getDisplay( this );
        gameCanvas = new GameCanvas( this, display );
    }

    protected void startApp() throws MIDletStateChangeException {
    	if (!isMasTrialStarted) {
    		// On expiry startApp returns with the canvas not shown and the flag unset, so the next
    		// startApp runs the check again.
    		if (TrialOnLaunches.expirationOnLaunches(this)) {
    			return;
    		}
    		isMasTrialStarted = true;
    		TrialOnLaunches.setIsCheckedExpiration();
    	}
    	startGame();
    }

    protected void pauseApp() 
    {
    }

    protected void destroyApp( boolean b)
    {
        notifyDestroyed();
    }

    protected void startGame() {
        display.setCurrent( gameCanvas );
        // startApp can run again after a pause; the null check keeps it to one game thread.
        if ( gameThread == null )
        {
            gameThread = new Thread( gameCanvas );
            gameThread.start();
        }
    }
}
