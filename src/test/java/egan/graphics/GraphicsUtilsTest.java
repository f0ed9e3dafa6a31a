/*
 * Checks HTMLcolour's digit order: 181 = 5·36 + 0·6 + 1 gives (255, 0, 51) and 8 = 0·36 + 1·6 + 2
 * gives (0, 51, 102).
 */
package egan.graphics;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import org.junit.Test;

public class GraphicsUtilsTest {
    @Test
    public void htmlColourDigitsAreRedGreenBlue() {
	assertEquals(new Color(255, 0, 51), GraphicsUtils.HTMLcolour(181));
	assertEquals(new Color(0, 51, 102), GraphicsUtils.HTMLcolour(8));
	assertEquals(Color.black, GraphicsUtils.HTMLcolour(0));
	assertEquals(Color.white, GraphicsUtils.HTMLcolour(215));
    }
}
