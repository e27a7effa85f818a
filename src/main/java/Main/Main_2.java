/*
 * Resets shared game state if the midlet was stopped, installs a menu screen when no screen is
 * set, then hands control to GameMidlet.run.
 */
package Main;

import unnamed.FileResource;
import unnamed.GameMidlet;
import unnamed.GameState;
import unnamed.MenuScreen;

public class Main_2 extends GameMidlet {
	public final void run() {
		initGameData();

		if (GameMidlet.currentScreen == null) {
			GameMidlet.currentScreen = new MenuScreen(FileResource.load("ui"));
			MenuScreen.loadResourceTable("/ss.dat");
		}
		
		super.run();
	}
	
	public static void initGameData() {
		if (GameMidlet.stopped) {
			GameState.resetState();
		}
	}
}
