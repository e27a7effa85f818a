/*
 * MIDlet lifecycle and frame loop. The first startApp shows the logo canvas and starts a thread
 * that, because loop is still unset, only copies currentScreen into canvas and clears stopped.
 * Each later startApp calls resume, whose new thread shows currentScreen and repaints canvas at
 * most about every 50 ms. That thread runs until stopped is set or another thread replaces it as
 * loop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{

	private static boolean paused;
	public static boolean stopped;

	public static Display display;
	public static GameMidlet instance;
	public boolean reset;
	
	public static boolean started = false;

	public GameMidlet()
	{
		paused = false;
		stopped = false;
		instance = this;
	}

	public final void exit()
	{
		((MIDlet)this).notifyDestroyed();
	}
	
	private boolean firstRun = true;
	public static GameCanvas currentScreen = null;
	
	public final void destroyApp(boolean p)
	{
		stopped = true;
	}
	
	public final void pauseApp()
	{
		Audio.pauseMusic();
		GameCanvas.resetKeys();
	}
	
	public final void startApp()
	{
		display = Display.getDisplay(this);
		if (!started) 
		{
			display.setCurrent(new LogoCanvas(this, 6, 1001));
		}
		
		if (!started) {
			started = true;
			stopped = true;
			new Thread(this).start();
			return;
		}
			
		// resume() hands the frame loop to a new thread; the old loop sees it is no longer the loop and ends.
		resume();
	}

	
	public final void resume() 
	{
		stopped = false;
		firstRun = false;
		
		(loop = new Thread(this)).start();
		GameCanvas.resetKeys();
	}

	public static Canvas canvas = null;
	private static Thread loop;
	
	public void run() 
	{
		if (canvas == null)
		{
			canvas = currentScreen;
		}
		
		long lastTime = System.currentTimeMillis();  
	    long elapsedTime = 0L;
	    
		if ((!firstRun) && currentScreen != null)
		{
			Display.getDisplay(this).setCurrent(currentScreen);
		}
		
		while (!stopped && loop == Thread.currentThread())
	    {
			Thread.yield();
			if (canvas != null)
			{
				canvas.repaint();
				canvas.serviceRepaints();
			}
			while (paused && !stopped) {
				Thread.yield();
			}
			// wait until at least 50 ms have passed since the last frame
			do {
	        	Thread.yield();
	        	elapsedTime = System.currentTimeMillis() - lastTime;
	        }
	        while (elapsedTime < 50L);
	        // Adding the measured gap moves lastTime to the moment the wait ended; a frame that
	        // already took 70 ms skips the wait entirely.
	        lastTime += elapsedTime;
	    }
		
		// stopped is cleared when a loop thread ends, so a later loop thread can run.
		stopped = false;
		
		if (reset) 
		{
			Display.getDisplay(this).setCurrent(new LogoCanvas(true));
		}
	}
}
