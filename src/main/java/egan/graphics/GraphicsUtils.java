package egan.graphics;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Random;

public class GraphicsUtils {
    // ci is a base-6 number 0..215: red, green and blue levels 0..5, most significant first.
    public static Color HTMLcolour(int ci) {
	return new Color(ci / 36 * 0x33, ci / 6 % 6 * 0x33, ci % 6 * 0x33);
    }
    public static Color randomHTMLcolour(Random rnd) {
	return HTMLcolour(rnd.nextInt(216));
    }
    // White text on a black strip at the bottom of the applet's area.
    public static void showStatus(String s, Graphics g, Applet a) {
	FontMetrics fm = g.getFontMetrics();
	int h = a.getSize().height, fh = fm.getHeight();
	g.setColor(Color.black);
	g.fillRect(0, h - fh, fm.stringWidth(s) + 6, fh);
	g.setColor(Color.white);
	g.drawString(s, 3, h - fm.getDescent());
    }
    public static void setAA(Graphics2D g2) {
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			    RenderingHints.VALUE_ANTIALIAS_ON);
    }
}
