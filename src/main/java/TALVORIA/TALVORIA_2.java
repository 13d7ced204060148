package TALVORIA;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class TALVORIA_2 extends MIDlet {
    public static TALVORIA_2 instance;
    private MainCanvas game;

    public TALVORIA_2() {
        // Assigned before MainCanvas is built, so code reached from its constructor can already use
        // instance.
        instance = this;
        game = new MainCanvas(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (game != null) {
            MainCanvas.pausePending = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.saveRecord(0);
        MainCanvas.running = false;
    }
}
