/*
 * Draws the rhombus tiles of the inherited tiling with a white motif in each. setup precomputes
 * two quadrilateral insets, plus their point reflections, for every ordered pair of distinct
 * directions. drawTile fills a tile and blacks out a half-size copy inside it. It then paints the
 * two insets of the tile's direction pair at its centre, choosing the plain or reflected set from
 * the parity of the vertex indices eV and fV.
 */
package egan.applets;

import java.awt.Color;
import java.awt.Graphics2D;

public class Escher extends deBruijn {
    private static final long serialVersionUID = 1L;
    float[][][][][] insetsX, insetsY;
    public void init() {
        super.init();
        minD = 3;
        coordWidth = 10.0;
        bfac0 = 0.5f;
    }
    ScrollingApplet getNewApplet() {
        return new Escher();
    }
    public void setup(long rseed, int dim) {
        super.setup(rseed, dim);
        int groupCount = mainParameter;
        // Indexed [eD][fD][set][ip][corner]; set 1 holds the negated corners, and entries with eD
        // == fD stay zero.
        insetsX = new float[groupCount][groupCount][2][2][4];
        insetsY = new float[groupCount][groupCount][2][2][4];
        for (int eD = 0; eD < groupCount; eD++) {
            for (int fD = 0; fD < groupCount; fD++) {
                if (eD != fD) {
                    double xe = Gx[eD] / 2;
                    double ye = Gy[eD] / 2;
                    double xf = Gx[fD] / 2;
                    double yf = Gy[fD] / 2;
                    // dp is the cosine of the angle between directions eD and fD.
                    double dp = (xf * xe + yf * ye) /
                                Math.sqrt((xf * xf + yf * yf) * (xe * xe + ye * ye));
                    int os, se, sf;
                    // The signs make (xx, yy) the shorter diagonal of the rhombus on the halved
                    // vectors: f - e when the angle is acute, -(e + f) when it is obtuse.
                    if (dp > 0) {
                        os = -1;
                        se = -1;
                        sf = 1;
                    } else {
                        os = 1;
                        se = -1;
                        sf = -1;
                    }
                    double xx = se * xe + sf * xf;
                    double yy = se * ye + sf * yf;
                    double XX = 0, YY = 0, max = 0;
                    // Picks the remaining direction with the largest absolute dot product with
                    // that diagonal, flipped to point along it.
                    for (int i = 0; i < groupCount; i++) {
                        if (i != eD && i != fD) {
                            double dd = Gx[i] * xx + Gy[i] * yy;
                            double add = Math.abs(dd);
                            if (add > max) {
                                max = add;
                                int s = (dd < 0) ? -1 : 1;
                                XX = s * Gx[i];
                                YY = s * Gy[i];
                            }
                        }
                    }
                    // alpha scales that direction to a third of the diagonal's length when |dp| <
                    // 0.48, and to half of it otherwise.
                    double alpha = ((Math.abs(dp) < 0.48) ? 0.333f : 0.5f) *
                                   Math.sqrt((xx * xx + yy * yy) / (XX * XX + YY * YY));
                    XX *= alpha;
                    YY *= alpha;
                    for (int ip = 0; ip < 2; ip++) {
                        int ips = 1 - 2 * ip;
                        float[] ix = insetsX[eD][fD][0][ip];
                        float[] iy = insetsY[eD][fD][0][ip];
                        ix[0] = (float)(xe + os * xf) / 2;
                        iy[0] = (float)(ye + os * yf) / 2;
                        ix[1] = ix[0] + (float)XX;
                        iy[1] = iy[0] + (float)YY;
                        ix[3] = (float)(ips * (-os * xe + xf) / 2);
                        iy[3] = (float)(ips * (-os * ye + yf) / 2);
                        double Fx = ix[3] - ix[0];
                        double Fy = iy[3] - iy[0];
                        double Ex = -ix[3] - ix[0];
                        double Ey = -iy[3] - iy[0];
                        // p puts corner 2 on the line from corner 3 along E so that corner 1 to
                        // corner 2 is parallel to F (corner 0 to corner 3). Setting the cross
                        // product of F + pE - X with F to zero gives p = cross(X, F) / cross(E,
                        // F).
                        double p = (Fy * XX - Fx * YY) / (Ex * Fy - Ey * Fx);
                        ix[2] = ix[3] + (float)(p * Ex);
                        iy[2] = iy[3] + (float)(p * Ey);
                        float[] fix = insetsX[eD][fD][1][ip];
                        float[] fiy = insetsY[eD][fD][1][ip];
                        // Both sets are divided by inc; the second is the first turned half a turn
                        // about the tile centre.
                        for (int j = 0; j < 4; j++) {
                            ix[j] /= inc;
                            iy[j] /= inc;
                            fix[j] = -ix[j];
                            fiy[j] = -iy[j];
                        }
                    }
                }
            }
        }
    }
    public void drawTile(Graphics2D g2, float xp[], float yp[],
                            Color col, int eD, int fD, int eV, int fV) {
        float xcen = 0;
        float ycen = 0;
        rhomb.reset();
        for (int m = 0; m < 4; m++) {
            xcen += xp[m];
            ycen += yp[m];
            if (m == 0)
                rhomb.moveTo(xp[m], yp[m]);
            else
                rhomb.lineTo(xp[m], yp[m]);
        }
        xcen /= 4;
        ycen /= 4;
        rhomb.closePath();
        g2.setPaint(col);
        g2.fill(rhomb);
        g2.setPaint(Color.black);
        g2.draw(rhomb);
        rhomb.reset();
        // With the paint still black from the outline, a half-size copy through the midpoints
        // between the centre and each corner is built and filled black.
        for (int m = 0; m < 4; m++) {
            float xc = (xcen + xp[m]) / 2;
            float yc = (ycen + yp[m]) / 2;
            if (m == 0)
                rhomb.moveTo(xc, yc);
            else
                rhomb.lineTo(xc, yc);
        }
        rhomb.closePath();
        g2.fill(rhomb);
        int flip = 0;
        // The 10000000 offsets keep the operands positive for vertex indices above that magnitude,
        // so / and % act like floor division. For example, eV = 5 gives flip 0 when (eD + fD) %
        // mainParameter is 1, and flip 1 in the last case.
        if ((eD + fD) % mainParameter == 0)
            flip = (10000000 + eV + (10000000 + eV + fV) / 2) % 2;
        else if ((eD + fD) % mainParameter == 1)
            flip = (10000000 + eV) % 4 / 2;
        else
            flip = (10000002 + eV) % 4 / 2;
        for (int i = 0; i < 2; i++) {
            float[] ix = insetsX[eD][fD][flip][i];
            float[] iy = insetsY[eD][fD][flip][i];
            rhomb.reset();
            rhomb.moveTo(xcen + ix[0], ycen + iy[0]);
            rhomb.lineTo(xcen + ix[1], ycen + iy[1]);
            rhomb.lineTo(xcen + ix[2], ycen + iy[2]);
            rhomb.lineTo(xcen + ix[3], ycen + iy[3]);
            rhomb.closePath();
            g2.setPaint(Color.white);
            g2.fill(rhomb);
            g2.setPaint(Color.black);
            g2.draw(rhomb);
        }
    }
}
