package egan.util;

public class Utils {
    // A random 3-vector of length 1, uniform over the sphere, in v or, if v is null, a new array.
    public static double[] randomUnitVec(double[] v, boolean b) {
	if (v == null)
	    v = new double[3];
	double z = 2 * Math.random() - 1;
	double r = Math.sqrt(1 - z * z);
	double phi = 2 * Math.PI * Math.random();
	v[0] = r * Math.cos(phi);
	v[1] = r * Math.sin(phi);
	v[2] = z;
	return v;
    }
    // Sorts the rows a[lo..hi] ascending by column k, whose keys lie in [min, max], by splitting
    // the rows at the middle of the key range and sorting each half.
    public static void qs(int k, double[][] a, int lo, int hi, double min, double max) {
	if (lo >= hi || !(min < max))
	    return;
	double mid = 0.5 * (min + max);
	if (mid >= max)
	    mid = min;	// min and max are neighbouring doubles
	int i = lo, j = hi;
	while (i <= j) {
	    if (a[i][k] <= mid) {
		i++;
	    } else {
		double[] t = a[i];
		a[i] = a[j];
		a[j--] = t;
	    }
	}
	qs(k, a, lo, j, min, mid);
	qs(k, a, i, hi, Math.nextUp(mid), max);
    }
}
