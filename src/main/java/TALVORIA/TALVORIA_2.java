package TALVORIA;

import javax.microedition.midlet.MIDlet;

import unnamed.g;

public class TALVORIA_2 extends MIDlet {
    public static TALVORIA_2 instance;
    private g game;

    public TALVORIA_2() {
        // Assigned before g is built, so code reached from g's constructor can already use
        // instance.
        instance = this;
        game = new g(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (game != null) {
            g.Code_5 = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        g.Code_3(0);
        g.Exceptions = false;
    }
}
