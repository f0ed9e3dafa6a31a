/*
 * Takes the picture inside an Escher's ScrollPane and checks that tiles leave no background
 * showing and that clicks step the directions round, with finite insets, back to the start.
 */
package egan.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.ScrollPane;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class EscherTest {
    static Escher picture() {
	Escher e = AppletTests.host(new Escher(), 200, 200);
	return (Escher) ((ScrollPane) e.getComponent(0)).getComponent(0);
    }

    @Test
    public void tilesCoverThePicture() {
	Escher p = picture();
	assertEquals(ScrollingApplet.mag * 200, p.getWidth());
	// Magenta is set before the first paint, so any pixel left uncovered by tiles would show it.
	p.setBackground(Color.magenta);
	BufferedImage img = AppletTests.image(p);
	p.paint(img.getGraphics());
	for (int px : AppletTests.pixels(img))
	    assertNotEquals(Color.magenta.getRGB(), px);
    }

    @Test
    public void clicksCycleTheDirectionsWithFiniteInsets() {
	Escher p = picture();
	p.paint(AppletTests.image(p).getGraphics());
	int d0 = p.mainParameter;
	// maxD - minD + 1 clicks go once round: with 3 and 9, from 5 they give 6, 7, 8, 9, 3, 4, 5.
	for (int d = d0, i = 0; i <= deBruijn.maxD - p.minD; i++) {
	    p.mousePressed(null);
	    d = (d == deBruijn.maxD) ? p.minD : d + 1;
	    assertEquals(d, p.mainParameter);
	    for (float[][][][] a : p.insetsX)
		for (float[][][] b : a)
		    for (float[][] c : b)
			for (float[] v : c)
			    for (float x : v)
				assertTrue("directions " + d, Float.isFinite(x));
	}
	assertEquals(d0, p.mainParameter);
    }
}
