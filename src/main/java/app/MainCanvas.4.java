package app;

import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
    public long frameTime;
    private AppMidlet midlet;

    /**
     * A null canvas argument throws NullPointerException here.
     */
    public static AppMidlet getScreen(MainCanvas c) {
        return c.midlet;
    }
}
