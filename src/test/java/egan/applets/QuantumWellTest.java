/*
 * Checks that a hosted QuantumWell first draws the square well with many contour pixels, and that
 * a press switches to the harmonic oscillator, also drawn with contours, whose status asks for a
 * redraw.
 */
package egan.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class QuantumWellTest {
    // pixels in the contour palette's full-saturation hues
    static int contourPixels(BufferedImage img) {
	int n = 0;
	for (int p : AppletTests.pixels(img)) {
	    float[] hsb = Color.RGBtoHSB(p >> 16 & 255, p >> 8 & 255, p & 255, null);
	    // Saturation above 0.9 and brightness above 0.5 pick out the bright contour hues and skip
	    // greys, white and black.
	    if (hsb[1] > 0.9f && hsb[2] > 0.5f)
		n++;
	}
	return n;
    }

    @Test
    public void drawsEachPotentialAndAPressSwitches() throws Exception {
	final QuantumWell q = AppletTests.host(new QuantumWell(), 400, 200);
	BufferedImage img = AppletTests.image(q);
	q.update(img.getGraphics());
	assertEquals("Square Well", QuantumWell.PotentialNames[q.potentialType]);
	assertTrue(contourPixels(img) > 200);
	final BufferedImage himg = AppletTests.image(q);
	// on the event thread, so that the repaint the press asks for comes after this update
	EventQueue.invokeAndWait(new Runnable() {
	    public void run() {
		q.mousePressed(null);
		q.update(himg.getGraphics());
	    }
	});
	assertEquals("Harmonic Oscillator; click to redraw", q.statusString);
	assertTrue(contourPixels(himg) > 200);
    }
}
