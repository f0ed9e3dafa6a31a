/*
 * Paints a Cantor applet into an image three times, checking that the picture has more than the
 * ground and one colour, that a second paint repeats it pixel for pixel, and that a click changes
 * it.
 */
package egan.applets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class CantorTest {
    @Test
    public void repaintKeepsThePictureAndAClickChangesIt() {
	Cantor c = new Cantor();
	c.setSize(300, 300);
	c.init();
	// A fixed seed makes the first picture the same on every run.
	c.seed = 1;
	BufferedImage img = AppletTests.image(c);
	c.paint(img.getGraphics());
	int[] first = AppletTests.pixels(img);
	assertEquals(0, first[0] & 0xffffff);	// the black ground
	Set<Integer> colours = new HashSet<Integer>();
	for (int p : first)
	    colours.add(p & 0xffffff);
	assertTrue(colours.size() > 2);
	c.paint(img.getGraphics());
	assertArrayEquals(first, AppletTests.pixels(img));
	c.mousePressed(null);
	c.paint(img.getGraphics());
	assertFalse(Arrays.equals(first, AppletTests.pixels(img)));
    }
}
