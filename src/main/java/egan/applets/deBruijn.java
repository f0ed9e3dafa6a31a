package egan.applets;

import egan.graphics.GraphicsUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.util.Random;

// A rhomb tiling by de Bruijn's multigrid. Direction k has the unit vector G_k = (Gx[k], Gy[k])
// at angle k·π/dim and a family of lines x·G_k = n + offset[k]. A point lies in strip
// K_k = ceil(x·G_k - offset[k]) of family k. The crossing of line eV of family eD with line fV of
// family fD becomes the rhomb whose corners are the sums over k of K_k·G_k, with K_eD in
// {eV, eV+1} and K_fD in {fV, fV+1}.
public abstract class deBruijn extends ScrollingApplet implements MouseListener {
    private static final long serialVersionUID = 1L;
    static final int maxD = 9;
    int minD = 3;		// fewest directions
    double coordWidth = 10.0;	// tile units across the applet's visible width
    float bfac0 = 1f;		// brightness of the tile colours
    int mainParameter;		// number of directions
    double[] Gx, Gy, offset;
    double inc;			// tile units per pixel
    Image pic;
    GeneralPath rhomb = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);

    public abstract void drawTile(Graphics2D g2, float xp[], float yp[],
				  Color col, int eD, int fD, int eV, int fV);

    public void init() {
	super.init();
	addMouseListener(this);
    }
    public void setup(long rseed, int dim) {
	Random rnd = new Random(rseed);
	mainParameter = dim;
	Gx = new double[dim];
	Gy = new double[dim];
	offset = new double[dim];
	for (int k = 0; k < dim; k++) {
	    Gx[k] = Math.cos(k * Math.PI / dim);
	    Gy[k] = Math.sin(k * Math.PI / dim);
	    offset[k] = rnd.nextDouble();
	}
	inc = coordWidth * mag / getSize().width;
	pic = null;
    }
    public synchronized void paint(Graphics g) {
	if (!(getParent() instanceof ScrollPane))
	    return;	// only the picture inside the ScrollPane draws
	if (Gx == null) {	// the first tiling has a random number of directions
	    Random rnd = new Random();
	    setup(rnd.nextLong(), minD + rnd.nextInt(maxD - minD + 1));
	}
	if (pic == null) {
	    pic = createImage(getSize().width, getSize().height);
	    Graphics pg = pic.getGraphics();
	    pg.setColor(getBackground());
	    pg.fillRect(0, 0, getSize().width, getSize().height);
	    drawTiles((Graphics2D) pg);
	    pg.dispose();
	}
	g.drawImage(pic, 0, 0, this);
    }
    void drawTiles(Graphics2D g2) {
	GraphicsUtils.setAA(g2);
	int dim = mainParameter, w = getSize().width, h = getSize().height;
	// A tile lies within dim+2 tile units of dim/2 times its crossing, so crossings up to
	// m grid units outside the picture's (dim/2)-scaled area are enough to cover it.
	double s = 2.0 / dim, m = s * (dim + 2), x0 = -m, y0 = -m;
	double x1 = s * w * inc + m, y1 = s * h * inc + m;
	float[] xp = new float[4], yp = new float[4];
	Color[] cols = new Color[dim];
	for (int d = 1; d < dim; d++)
	    cols[d] = Color.getHSBColor((float) Math.min(d, dim - d) / dim, 0.6f, bfac0);
	for (int eD = 0; eD < dim; eD++) {
	    for (int fD = eD + 1; fD < dim; fD++) {
		double det = Gx[eD] * Gy[fD] - Gy[eD] * Gx[fD];
		int[] e = lineRange(eD, x0, y0, x1, y1), f = lineRange(fD, x0, y0, x1, y1);
		for (int eV = e[0]; eV <= e[1]; eV++) {
		    for (int fV = f[0]; fV <= f[1]; fV++) {
			// the crossing point, solving x·G_eD = eV + offset and x·G_fD = fV + offset
			double a = eV + offset[eD], b = fV + offset[fD];
			double px = (a * Gy[fD] - b * Gy[eD]) / det;
			double py = (b * Gx[eD] - a * Gx[fD]) / det;
			if (px < x0 || px > x1 || py < y0 || py > y1)
			    continue;
			double cx = 0, cy = 0;
			for (int k = 0; k < dim; k++) {
			    int K = (k == eD) ? eV : (k == fD) ? fV
				: (int) Math.ceil(px * Gx[k] + py * Gy[k] - offset[k]);
			    cx += K * Gx[k];
			    cy += K * Gy[k];
			}
			// corners (eV,fV), (eV+1,fV), (eV+1,fV+1), (eV,fV+1), in pixels
			for (int c = 0; c < 4; c++) {
			    int de = (c == 1 || c == 2) ? 1 : 0, df = (c >= 2) ? 1 : 0;
			    xp[c] = (float) ((cx + de * Gx[eD] + df * Gx[fD]) / inc);
			    yp[c] = (float) ((cy + de * Gy[eD] + df * Gy[fD]) / inc);
			}
			drawTile(g2, xp, yp, cols[fD - eD], eD, fD, eV, fV);
		    }
		}
	    }
	}
    }
    // the least and greatest indices of family k's lines that cross the box
    int[] lineRange(int k, double x0, double y0, double x1, double y1) {
	double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
	for (int c = 0; c < 4; c++) {
	    double v = ((c & 1) == 0 ? x0 : x1) * Gx[k] + ((c & 2) == 0 ? y0 : y1) * Gy[k]
		- offset[k];
	    lo = Math.min(lo, v);
	    hi = Math.max(hi, v);
	}
	return new int[] {(int) Math.floor(lo), (int) Math.ceil(hi)};
    }
    // A new tiling, with the next number of directions from minD to maxD and round again.
    public synchronized void mousePressed(MouseEvent e) {
	setup(new Random().nextLong(), (mainParameter < minD || mainParameter >= maxD) ? minD : mainParameter + 1);
	repaint();
    }
    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
