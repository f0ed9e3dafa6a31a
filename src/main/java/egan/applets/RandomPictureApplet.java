package egan.applets;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Random;

// An applet that draws one random picture with draw, the same on every repaint, and a new one on a
// click.
public abstract class RandomPictureApplet extends Applet implements MouseListener {
    private static final long serialVersionUID = 1L;
    long seed = new Random().nextLong();

    public abstract void draw(Graphics g, int w0, int h0, int xa, int ya,
			   Random rnd, int level);

    public void init() {
	addMouseListener(this);
    }
    public void paint(Graphics g) {
	int w = getSize().width, h = getSize().height;
	Random rnd = new Random(seed);
	draw(g, w, h, rnd.nextInt(w), rnd.nextInt(h), rnd, 0);
    }
    public void mousePressed(MouseEvent e) {
	seed = new Random().nextLong();
	repaint();
    }
    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
