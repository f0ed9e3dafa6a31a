package egan.applets;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.ScrollPane;

// An applet that shows, in a ScrollPane filling it, a picture mag times its own size: a second
// instance, made by getNewApplet and initialised here.
public abstract class ScrollingApplet extends Applet {
    private static final long serialVersionUID = 1L;
    static final int mag = 3;

    abstract ScrollingApplet getNewApplet();

    public void init() {
	if (getParent() instanceof ScrollPane)
	    return;	// this is the picture
	ScrollPane sp = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
	ScrollingApplet a = getNewApplet();
	Dimension d = new Dimension(mag * getSize().width, mag * getSize().height);
	a.setPreferredSize(d);
	a.setSize(d);
	sp.add(a);
	setLayout(new BorderLayout());
	add(sp, BorderLayout.CENTER);
	a.init();
	validate();
    }
}
