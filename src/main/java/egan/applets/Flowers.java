/*
 * Renders an animated sphere of flowers in perspective. When t is 0 it scatters up to 90 flower
 * centres over three concentric shells, sorts them by squared distance from the viewpoint and
 * builds an orthonormal frame per flower. All of this is kept in fields that later frames reuse.
 * Each call with first set draws three passes: flowers facing away, then stalks, then flowers
 * facing the viewer. Petals tilt over time, and front faces are coloured from sin² of an optical
 * path length at three wavelengths.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;
import egan.util.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class Flowers extends AnimatedApplet {
    private static final long serialVersionUID = 1L;
    static final BasicStroke stroke = new BasicStroke(0.5f, 
		      BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    static final RenderingHints aaON =
		new RenderingHints(RenderingHints.KEY_ANTIALIASING,
		   		   RenderingHints.VALUE_ANTIALIAS_ON);
    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,5);
    Line2D.Double line = new Line2D.Double();
    static final int nshells = 3;
    static final int flowersPerShell = 30;
    static final int maxflowers = nshells * flowersPerShell;
    static final int npetals = 18;
    static final double prad = Math.sqrt(2.0 / flowersPerShell);
    static final double dist = 7.0;
    int nflowers = 0;
    double[][] flowers; 
    double[][][] bases;
    double thickness, nsqm1;
    public boolean draw(Graphics g, int w, 
		       int h, int p, int stripes, int t, boolean first,
		       boolean tb, int arg, int subst) {
	int xc = w / 2;
	double[][] xy = new double[2][4];
	double lambda = 1.0;
	double omlambda = 0.0;
	double[] vp = {0.0,0.0,-dist};
	double[] wave = {701.0,534.5,422.5}; // Wavelengths RGB (nm)
	double[] xx = null;
	double[][] pvertices = new double[npetals][3];
	double[] pdp = new double[npetals];
	double[] vv = new double[3];
	double[][] xyzp = new double[3][3];
	double dp;
	// flower fn: 0-2 is position, 3 is squared distance from the viewpoint
	// (sort key), 4 is shell radius, 5 is tilt phase (on [0,pi))
	// basis bn: orthonormal, 0 is the normal
	if (first) {
	    if (t == 0) {
		flowers = new double[maxflowers][6];
		bases = new double[maxflowers][3][3];
		thickness = Math.PI*wave[1]*(2.25+0.5*Math.random()); 
		double refInd = 1.1+0.4*Math.random(); // Refractive index
		nsqm1 = refInd*refInd - 1.0;
		nflowers = 0;
		double min = 1.0e10;
		double max = -1.0e10;
		for (int i=0;i<nshells;i++) {
		    // Shell radii are 1/3, 2/3 and 1, and pr is the squared spacing threshold. For rad = 1
		    // it is 2/30, so a new centre must lie more than about 0.26 from earlier shells'
		    // centres and more than 0.52 from its own shell's, measured between unit vectors.
		    double rad = (i+1.0)/nshells;
		    double pr = prad * rad;
		    pr *= pr;
		    int prevShells = nflowers;
		    for (int j=0; j<flowersPerShell; j++) {
			boolean tooClose = false;
			// up to 200 tries to find a free spot
			for (int m=1;;m++) {
			    xx=Utils.randomUnitVec(null,false);
			    tooClose = false;
			    for (int k=0;k<nflowers;k++) {
				double[] fn = flowers[k];
				double o = 0;
				for (int l=0;l<3;l++) {
				    double dd = xx[l] - fn[l];
				    o += dd*dd;
				}
				if (o < pr && k < prevShells
				    || o < 4*pr && k >= prevShells) {
				        tooClose = true;
				        break;
				}
			    }
			    if (!tooClose || m >= 200)
				break;
			}
			// Once all 200 tries fail, the rest of this shell is skipped, so nflowers can end
			// below maxflowers.
			if (tooClose)
			    break;
			double[] fn = flowers[nflowers++];
			fn[3] = 0;
			for (int l = 0; l < 3; l++) {
			    fn[l] = xx[l];
			    double dd = rad*fn[l] - vp[l];
			    // fn[3] is the squared distance of the scaled position from vp: xx = (0, 0, -1) on
			    // the outer shell gives 6 squared = 36.
			    fn[3] += dd*dd;
			}
			min = Math.min(fn[3],min);
			max = Math.max(fn[3],max);
			fn[4] = rad;
			fn[5] = Math.PI*Math.random();
		    }
		}
		Utils.qs(3,flowers,0,nflowers-1,min,max);
		for (int n=0;n<nflowers;n++) {
		    double[][] bn = bases[n];
		    double[] fn = flowers[n];
		    for (int l = 0; l < 3; l++) {
			bn[0][l] = fn[l];	
			// The basis is taken from the unit vector before scaling, so bn[0] stays the outward
			// unit normal.
			fn[l] *= fn[4]; 	// scale to the shell radius
			bn[1][l] = Math.random();
			bn[2][l] = Math.random();
		    }
		    double[] tmp = new double[3];
		    // Gram-Schmidt...
		    for (int i=0;i<3;i++) {
			for (int l=0;l<3;l++)
			    tmp[l] = 0;
			for (int j=0;j<i;j++) {
			    // project the jth component off...
			    dp = 0;
			    for (int l=0;l<3;l++)
				dp += bn[i][l]*bn[j][l];
			    for (int l=0;l<3;l++)
				tmp[l] += dp*bn[j][l];
			}
			for (int l=0;l<3;l++)
			    bn[i][l] -= tmp[l];
			// renormalize
			dp = 0;
			for (int l=0;l<3;l++)
			    dp += bn[i][l]*bn[i][l];
			dp = Math.sqrt(dp);
			for (int l=0;l<3;l++)
			    bn[i][l] /= dp;
		    }
		}
	    }
	    Graphics2D g2 = (Graphics2D)g;
	    g2.setRenderingHints(aaON);
	    g2.setStroke(stroke);
	    Color stalkCol = new Color(0x3300);
	    Color backCol = new Color(0x9900);
	    for (int fpass=0;fpass<3;fpass++) {
		boolean stalks = (fpass == 1); // draw stalks as a second pass 
		boolean petals = !stalks; // draw petals on first and third passes
		for (int n=nflowers-1;n>=0;n--) {
		    double[] fn = flowers[n];
		    double[][] bn = bases[n];
		    double pr = prad * fn[4]; // scaled for the shell radius
		    if (petals) {
		        double vm=0;
		        dp = 0;
		        for (int l = 0; l < 3; l++) {
		    	    vv[l] = vp[l] - fn[l];
		    	    vm += vv[l]*vv[l];
		    	    dp += vv[l]*bn[0][l];
		        }
		        // vv runs from the flower to the viewpoint, so dp > 0 means the normal faces the
		        // viewer; pass 0 draws only dp ≤ 0 and pass 2 only dp ≥ 0.
		        if (fpass == 0 && dp > 0 || fpass == 2 && dp < 0)
			    continue;
		        double tilt = Math.cos(t*frameHA + fn[5]);
			// work out the tilt and edge-on tangent lines
		        tilt = 0.1 + tilt*tilt;
		        double c1 = Math.cos(tilt);
		        double s1 = Math.sin(tilt);
		        lambda = 0.75 / c1;
		        omlambda = 1.0 - lambda;
		        double pa = 0;
		        for (int i = 0; i < npetals; i++, pa += 2*Math.PI/npetals) {
		    	    double ps = Math.sin(pa);
		    	    double pc = Math.cos(pa);
		    	    // Petal tips lie on a cone around the normal at distance pr from the centre,
		    	    // raised by angle tilt out of the bn[1], bn[2] plane.
		    	    for (int l = 0; l < 3; l++)
			    	pvertices[i][l] = pr*(s1*bn[0][l]+c1*(pc*bn[1][l]+ps*bn[2][l]));
			}
			// work out orientation of the petal segments
		        for (int i = 0; i < npetals; i++) {
			    double[] e1 = pvertices[i];
			    double[] e2 = pvertices[(i+1) % npetals];
			    double[] nv = new double[] {e1[1]*e2[2]-e1[2]*e2[1],
			    	 		e1[2]*e2[0]-e1[0]*e2[2],
				         	e1[0]*e2[1]-e1[1]*e2[0]};
			    double nm=0,dpb=0;
			    dp = 0;
			    for (int l=0;l<3;l++) {
			    	nm+=nv[l]*nv[l];
			    	dp+=vv[l]*nv[l];
			    	dpb+=nv[l]*bn[0][l];
			    }
			    // pdp is the cosine between the view vector and the petal's normal taken on the
			    // bn[0] side, so it is positive when the viewer sees that side.
			    pdp[i] = ((dpb < 0)?-1.0:1.0) * dp / Math.sqrt(nm*vm);
		        }
		    }
		    for (int ppass=0;ppass<((stalks)?1:2);ppass++) {
		        for (int i=0;i<((stalks)?1:npetals);i++) {
			    for (int j=0;j<((stalks)?1:3);j++) {
		    	        for (int l=0;l<3;l++)
			    	    xyzp[j][l] = fn[l];
			    }
			    if (petals) {	
			        // ppass 0 draws petals with pdp ≥ 0 and ppass 1 draws those with pdp ≤ 0, so
			        // back faces are painted after front ones.
			        if (ppass == 0 && pdp[i] < 0.0
				        || ppass == 1 && pdp[i] > 0.0) 
				    continue;
			        for (int j=0;j<2;j++) {
				    for (int l=0;l<3;l++)
					xyzp[j+1][l] += pvertices[(i+j)%npetals][l];
			        }
			        // The third corner is centre + v(i) + lambda * (v(i+1) - v(i)), on the edge
			        // towards the next tip, or past it when lambda > 1.
			        for (int l=0;l<3;l++)
				    xyzp[2][l] = lambda*xyzp[2][l] 
					            + omlambda*xyzp[1][l];
			    }
			    // Perspective projection with the eye at z = -dist and scale 5.5 * xc, using xc
			    // for both axes; j % 3 repeats the first point as the fourth.
			    for (int j=0;j<((stalks)?1:4);j++) {
			        for (int k=0;k<2;k++)	    
				    xy[k][j] = xc + xc*xyzp[j%3][k] 
				                      * (5.5/(dist+xyzp[j%3][2]));
			    }
			    if (stalks) {
				g2.setPaint(stalkCol);
				// The stalk runs from the projection of the origin to the flower centre.
				line.setLine(xc,xc,xy[0][0],xy[1][0]);
				g2.draw(line);
			    } else {
			        if (pdp[i] > 0.0) {
			    	    int ci = 0;
			    	    // Each channel's sin² is rounded to 0..5 and packed in base 6. A sin² of
			    	    // 0.5 gives round(2.5) = 3, and channels 5, 0, 3 give 36*5 + 3 = 183.
			    	    double dd = thickness*Math.sqrt(nsqm1 + pdp[i]*pdp[i]);
			    	    for (int l = 0; l < 3; l++) {
			    	   	float mag = (float)Math.sin(dd / wave[l]);
				   	ci = 6 * ci + Math.round(mag*mag/0.2f);
				    }
				    g2.setPaint(GraphicsUtils.HTMLcolour(ci));
				} else {
				    g2.setPaint(backCol);
				}
				path.reset();
				path.moveTo((float)xy[0][0],(float)xy[1][0]);
				path.lineTo((float)xy[0][1],(float)xy[1][1]);
				path.lineTo((float)xy[0][2],(float)xy[1][2]);
				g2.fill(path);
				g2.setPaint(Color.black);
				g2.draw(path);
			    }
			}
		    }
		}
	    }
	}
	return first;
    }
}
