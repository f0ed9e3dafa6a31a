/*
 * Draws frames of a hosted Flowers animation and checks the scene's palette colours and stalk,
 * that another frame differs, that the stored frame 0 repeats exactly, and that draw on a fresh
 * image with first false returns false and paints nothing.
 */
package egan.applets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class FlowersTest {
    @Test
    public void framesLoopOverOneScene() {
	Flowers f = AppletTests.host(new Flowers(), 300, 300);
	f.setBackground(Color.white);
	BufferedImage img = AppletTests.image(f);
	f.update(img.getGraphics());
	int[] frame0 = AppletTests.pixels(img);
	Set<Integer> petals = new HashSet<Integer>();
	boolean stalk = false;
	for (int p : frame0) {
	    int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
	    // Components that are all multiples of 0x33 are the 216 HTMLcolour palette colours.
	    if (r % 0x33 == 0 && g % 0x33 == 0 && b % 0x33 == 0)
		petals.add(p & 0xffffff);
	    // a thin 0x3300 stalk over white: its green rises a fifth of the way from r = b to 255
	    stalk |= r == b && r < 240 && Math.abs(5 * (g - r) - (255 - r)) <= 5;
	}
	petals.removeAll(Arrays.asList(0, 0xffffff, 0x9900));
	assertTrue(petals.size() > 1);
	assertTrue(stalk);

	// frames[10] is still null, so update draws a new frame.
	f.t = 10;
	f.update(img.getGraphics());
	assertFalse(Arrays.equals(frame0, AppletTests.pixels(img)));
	f.t = 0;	// the second time round frame 0 is the stored one
	f.update(img.getGraphics());
	assertArrayEquals(frame0, AppletTests.pixels(img));

	BufferedImage blank = AppletTests.image(f);
	int[] before = AppletTests.pixels(blank);
	assertFalse(f.draw(blank.getGraphics(), 300, 300, 0, 0, 0, false, false, 0, 0));
	assertArrayEquals(before, AppletTests.pixels(blank));
    }
}
