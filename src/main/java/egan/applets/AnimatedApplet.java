package egan.applets;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

// An animation of N frames in a loop, on its own thread. The first time round, draw paints each
// frame into an image of its own; later times round draw may add to it, and the image is shown.
// A click drops the frames and starts again at t = 0, where draw builds a new scene.
public abstract class AnimatedApplet extends Applet implements Runnable, MouseListener {
    private static final long serialVersionUID = 1L;
    static final int N = 40;
    static final long dtMs = 80;
    final double frameHA = Math.PI / N;	// half-angle step: N frames turn cos² once round
    Image[] frames = new Image[N];
    int t = 0;
    boolean drawn = false;
    private volatile Thread animator;

    public abstract boolean draw(Graphics g, int w, int h, int p, int stripes, int t,
			      boolean first, boolean tb, int arg, int subst);

    public void init() {
	addMouseListener(this);
    }
    public void start() {
	animator = new Thread(this);
	animator.start();
    }
    public void stop() {
	animator = null;
    }
    public void run() {
	Thread thisThread = Thread.currentThread();
	while (animator == thisThread) {
	    // The next frame is asked for only once this one is drawn, so frame 0 comes first.
	    synchronized (this) {
		if (drawn) {
		    t = (t + 1) % N;
		    drawn = false;
		    repaint();
		}
	    }
	    try { Thread.sleep(dtMs); } catch (Exception e) { }
	}
    }
    public void paint(Graphics g) {
	update(g);
    }
    public synchronized void update(Graphics g) {
	int w = getSize().width, h = getSize().height;
	boolean first = frames[t] == null;
	if (first)
	    frames[t] = createImage(w, h);
	Graphics fg = frames[t].getGraphics();
	if (first) {
	    fg.setColor(getBackground());
	    fg.fillRect(0, 0, w, h);
	}
	draw(fg, w, h, 0, 0, t, first, false, 0, 0);
	fg.dispose();
	g.drawImage(frames[t], 0, 0, this);
	drawn = true;
    }
    public synchronized void mousePressed(MouseEvent e) {
	frames = new Image[N];
	t = 0;
	drawn = false;
	repaint();
    }
    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
