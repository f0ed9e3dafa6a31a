/*
 * Sorts rows by a key column with duplicate keys, passing the least and greatest keys as the
 * range, and checks the order and that column 0's index still matches each key.
 */
package egan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void qsSortsRowsByOneColumn() {
	double[] key = {5, -2, 5, 0.5, 9, -2, 1};
	double[][] a = new double[key.length][];
	for (int i = 0; i < key.length; i++)
	    a[i] = new double[] {i, key[i]};
	Utils.qs(1, a, 0, a.length - 1, -2, 9);
	double[] sorted = new double[a.length];
	for (int i = 0; i < a.length; i++) {
	    sorted[i] = a[i][1];
	    assertEquals(key[(int) a[i][0]], a[i][1], 0);	// each row keeps its own columns
	}
	assertArrayEquals(new double[] {-2, -2, 0.5, 1, 5, 5, 9}, sorted, 0);
    }
}
