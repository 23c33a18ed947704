package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

	public Display display;
	public GameCanvas game;
	public byte busy;
	public byte state = 1;

	/** Creates a new instance of AppMidlet */
	public AppMidlet() {
		display = Display.getDisplay(this);
		if (state == 1) {
			game = new GameCanvas(this);
			busy = 1;
			game.init();
			new Thread(game).start();
			// init ends by setting busy back to 0, so this spin returns at once.
			while (busy != 0) {
			}  // thread ready
		}
	}

	public void startApp() {
		if (state == 1) {
			display.setCurrent(game);
			// State 2 makes a resume after pauseApp skip setCurrent.
			state = 2;
		}
	}

	public void pauseApp() {
		game.paused = true;
	}

	public void destroyApp(boolean unc) {
		state = 0;
	}
}
