/*
 * Connects the MIDlet lifecycle to the game: the first startApp builds the full-screen canvas and
 * starts it, later calls only refresh instance, pauses call hideNotify, and destroyApp stops
 * GameCanvas2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet
{
	public static PlatformMIDlet instance;

	private static GameCanvas2 canvas;
	
	public static Display display;
	
	protected final void destroyApp(boolean unconditional)
	{
		GameCanvas2.stop();
	}
	
	protected final void pauseApp()
	{
		if(canvas != null)
		{
			canvas.hideNotify();
		}
	}
	
	protected final void startApp()
	{
		instance = this;
		
		if(display == null)
		{
			canvas = new GameCanvas2();
			display = Display.getDisplay(this);
			canvas.setFullScreenMode(true);
			display.setCurrent(canvas);
			canvas.start();
		}
	}
}
