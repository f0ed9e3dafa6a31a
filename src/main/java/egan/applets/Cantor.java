/*
 * Paints a self-similar pattern by recursion. Each call splits its w0 by h0 area into a 3x3 grid
 * of columns xa, w, xa and rows ya, h, ya. It fills the middle cell with a random-coloured raised
 * box or oval and redraws the eight outer cells one level deeper, with margins scaled by the same
 * ratio, stopping once any of the four sizes is zero.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.Random;

public class Cantor extends RandomPictureApplet {
    private static final long serialVersionUID = 1L;
    static final RenderingHints aaON =
		new RenderingHints(RenderingHints.KEY_ANTIALIASING,
				   RenderingHints.VALUE_ANTIALIAS_ON);
    public void draw(Graphics g, int w0, int h0, int xa, int ya,
			   Random rnd, int level) {

        Graphics2D g2 = (Graphics2D)g;
        g2.addRenderingHints(aaON);
	int i,j,x,y;
	if (level == 0) {
	    g.setColor(Color.black);
	    g.fillRect(0,0,w0,h0);
	    // Only the top level folds each margin up to about a quarter of the size: w0=400 and xa=50
	    // give max(50, 150) = 150, leaving a 100-wide middle.
	    xa = Math.max(Math.min(xa,w0-xa),w0/2-Math.min(xa,w0-xa));
	    ya = Math.max(Math.min(ya,h0-ya),h0/2-Math.min(ya,h0-ya));
	}
	x = 0; // width of the current column, used as the column step
	{
	    int w = w0-2*xa;
	    int h = h0-2*ya;
	    // 3x3 grid: margins xa/ya around a w x h middle; the middle cell
	    // is filled, the others are subdivided recursively
	    if (xa*ya*w*h > 0) {
		Color colour = GraphicsUtils.randomHTMLcolour(rnd);
		// x is set inside the inner loop, so i advances by the width of the column just drawn.
		for (i=0;i<w0; i+=x) {
		    for (j=0; j<h0; j+=y) {
			if  (i == xa)
			    x = w;
			else
			    x = xa;
			if (j == ya)
			    y = h;
			else
			    y = ya;
			g.translate(i,j);
			if (i == xa && j == ya) {
			    if (rnd.nextDouble() < 0.5) {
				g.setColor(colour);
				g.fill3DRect(0,0,x,y,true);
			    } else {
				g2.setPaint(colour.brighter());
				g2.fill(new Ellipse2D.Double(0,0,x,y));
				g2.setPaint(colour);
				int bw = Math.min(2,x/20);
				int bh = Math.min(2,y/20);
				g2.fill(new Ellipse2D.Double(bw,bh,x-bw,y-bh));
			    }
			} else {
			    draw(g,x,y,
				       x*xa/w0,y*ya/h0,rnd,level+1);
			}
			g.translate(-i,-j);
		    }
		}
	    }
	}
    }    

}
