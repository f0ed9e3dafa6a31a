/*
 * Animates a two-dimensional wavefunction, a superposition of 49 separable modes of a square well
 * or a harmonic oscillator, as probability-density contour lines coloured by phase and stacked in
 * an isometric view. The animation thread advances the time t by dt only after the current frame
 * is drawn, then asks for a repaint; update does all the work under the applet lock. When
 * frameCount is 0 (at start or after a mouse press), update rebuilds everything: it switches the
 * potential, tabulates one-dimensional eigenfunctions, picks frequencies and random amplitudes,
 * and sets dt. It also builds an orthogonal matrix H that mixes modes of equal frequency. Each
 * frame then turns the amplitudes by H and sums the modes on a grid sampled every 3 pixels. It
 * finds where integer levels of scaled |psi|^2 cross grid edges, joins those crossings into
 * segments split at colour boundaries, and draws them over a background image into an offscreen
 * buffer.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class QuantumWell extends Applet implements Runnable,MouseListener {

  private static final long serialVersionUID = 1L;

  /**
   * True while the pointer is over the applet; a re-initialisation then refreshes the status text
   * with the new potential's name.
   */
  boolean mouseIN = false;

  /**
   * Rebuilt at each initialisation as a dark fill with the well's footprint in black, and copied
   * under every frame.
   */
  Image bg;  // background image
  /**
   * Each frame is composed here through G2 and copied to the screen with one drawImage call.
   */
  Image offscreen;
  Graphics2D G2;
  /**
   * 32 hues evenly spaced around the HSB wheel, so index k stands for a phase of k/32 of a cycle.
   */
  Color[] palette;
  Line2D.Double line = new Line2D.Double();
  GeneralPath rhomb = new GeneralPath(GeneralPath.WIND_EVEN_ODD,5); // square well outline
  static final BasicStroke stroke = new BasicStroke(2.0f,BasicStroke.CAP_BUTT,
                                  BasicStroke.JOIN_BEVEL);

  /**
   * run keeps looping only while this still refers to its own thread; stop clears it to end the
   * loop.
   */
  private volatile Thread animator;
  /**
   * Zero means the next update re-initialises everything.
   */
  long   frameCount;
  /**
   * Set once the frame for the current t is painted; run waits for it before advancing t.
   */
  boolean drawn = false;
  int    potentialType = 1;  // the first init steps it on to 0, the square well
  int    nmodes;
  /**
   * Starts negative so the first harmonic set-up picks 1..6 at random; after that it cycles 1..6
   * and back to 1.
   */
  int    nsymm = -1;
  /**
   * probContours scales |psi|^2 so each integer value is one contour level; pixDist is the
   * physical length of one pixel.
   */
  float  probContours,pixDist;
  float[] freq;  // frequencies of the normal modes
  double[] amp;   // amplitudes of the normal modes
  int[]    ii; // x wavemode number for nth eigen mode
  int[]    jj; // y wavemode number for nth eigen mode
  double[][] H;   // orthonormal mixing of degenerate modes (nmodes x nmodes)
  float[] sine;  // sine table, twoPI entries per full cycle
  float[][] xx;   // one-dimensional eigenfunctions: xx[x][mode]
  float     t = 0.0f;  // current time, measured in arbitrary units
  float     dt;
  long      dtMs0 = 5L;
  long      dtMs = dtMs0;
  /**
   * Phi[0] and Phi[1] hold the real and imaginary coefficients indexed [x mode][y mode] from 1;
   * row nx+1 is scratch for one column's partial sums.
   */
  float[][][] Phi;
  /**
   * Contour scratch buffers, allocated at initialisation and reused by every frame.
   */
  int[][]   iLower;
  int[]     iLeft;
  int[][][] iRight;
  int[][][] iC;
  float[]   fLower;
  float[][] fLeft;
  float[][] fRight;
  float[][] fC;
  double[]  TMP;
  float[][] SEGS;
  int[][]   zC;

  /**
   * Keeps the text so maybeShowStatus can also draw it over each frame.
   */
  public void showStatus(String s) { super.showStatus(s); statusString = s; }
  String statusString = "";
  void maybeShowStatus(Graphics g) {
    if (statusString.length()!=0) GraphicsUtils.showStatus(statusString,g,this);
  }

  final static String[] PotentialNames = {"Square Well","Harmonic Oscillator"};

  /**
   * update also calls this with null after re-initialising, to show the new potential's name.
   */
  public synchronized void mouseEntered(MouseEvent e) {
    mouseIN = true;
    showStatus(PotentialNames[potentialType] + "; click to redraw");
  }
  public synchronized void mouseExited(MouseEvent e) {
    mouseIN = false;
    showStatus("");
  }

  public void mouseReleased(MouseEvent e) {}
  public void mouseClicked(MouseEvent e) {}
  /**
   * Clearing frameCount makes the next update pick the next potential and fresh random amplitudes,
   * with t restarting at 0.
   */
  public synchronized void mousePressed(MouseEvent e) {
    frameCount = 0;
    t = 0;
    mouseIN = true;
    repaint();
  }


  public void start() { animator = new Thread(this); animator.start();
                        animator.setPriority(Thread.MIN_PRIORITY); }
  public void stop() { animator = null; removeMouseListener(this); }

  /**
   * Registers the mouse listener from the animation thread, then loops until stop or a new start
   * replaces animator.
   */
  public void run() {
    addMouseListener(this);
    Thread thisThread = Thread.currentThread();
    while (animator == thisThread) { // frame loop
      // Time advances only after the previous frame was drawn; the lock keeps a click's reset.
      synchronized (this) {
        if (drawn) {
          t += dt;
          drawn = false;
          repaint();  // causes this.update(Graphics)
        }
      }
      // dtMs is at least dtMs0, so each pass sleeps 5 ms or more, and a slow frame just delays the
      // next time step.
      try { Thread.sleep(dtMs); } catch (Exception e) { }
    } // end frame loop
  }

  public void paint(Graphics g) {
    // Repaints go through update, which returns without painting if this t was already drawn.
    update(g);
  }  
  synchronized public void update(Graphics g) {

      // ephase is 4 phase units per eighth of a cycle; the sine table uses twoPI = 2000 entries
      // per cycle.
      int nx=7,ny=7,timeSteps=48,pix=3,nphase=32,hphase=nphase/2,ephase=nphase/8;
      // fphase10 and fphase20 are whole multiples of a cycle, added before % so the operands stay
      // positive.
      float fphase=nphase,fphase10=fphase*10,fphase20=fphase*20;
      // cosOff is 5/4 of a cycle, so sine[(cosOff - f) % twoPI] is the cosine of f, and for f in
      // 0..1999 the index is 501..2500 before the modulo.
      int onePI=1000,twoPI=2*onePI,cosOff=twoPI*5/4;
      int NumberOfPotentials = PotentialNames.length;
      int w = getSize().width, h = getSize().height;
      int xc = w / 2, yc = h / 2;
      int i = 0, j = 0;

      int gn = h; // grid size in pixels
      // gmax is the largest multiple of pix within gn-1 and bi centres the samples, e.g. h=201
      // gives gmax=198 and bi=1.
      int gmax = (gn - 1) / pix * pix, bi = (gn - 1 - gmax) / 2;
      
      boolean init = frameCount++ == 0;
      if (init) {
        // Initialize color table
        palette = new Color[nphase];
        for (i = 0; i < nphase; i++) {
          palette[i] = new Color(
             Color.HSBtoRGB((float)i/nphase, 1f, 1f));
        }
        
        // Choose new potential
        if (potentialType < 0)
          potentialType = (int) (Math.random() * NumberOfPotentials);
        else
        potentialType = (potentialType + 1) % NumberOfPotentials;
        if (mouseIN)
          mouseEntered(null);

        boolean squareWell = potentialType==0;
        boolean harmonic = potentialType==1;

        nmodes = nx * ny;
        bg = createImage(w,h);
        Graphics bb = bg.getGraphics();
        bb.setColor(new Color(0x333333));
        bb.fillRect(0,0,w,h);
        Graphics2D bb2 = (Graphics2D) bb;
        GraphicsUtils.setAA(bb2);
        bb2.setPaint(Color.black);
        // The diamond is the level-0 projection of the grid: corners (0,0),(gn,0),(gn,gn),(0,gn)
        // map to (w/2,h),(w/2+h,h/2),(w/2,0),(w/2-h,h/2).
        if (squareWell) {
          rhomb.reset();
          rhomb.moveTo(w/2,0);
          rhomb.lineTo(w/2-h,h/2);
          rhomb.lineTo(w/2,h);
          rhomb.lineTo(w/2+h,h/2);
          rhomb.closePath();
          bb2.fill(rhomb);
        } else
          // Draw ellipse
          bb2.fill(new Ellipse2D.Double(w/2 - h, 0.0, 2*h, h));
        offscreen = createImage(w,h);
        G2 = (Graphics2D) offscreen.getGraphics();
        GraphicsUtils.setAA(G2);
        G2.setStroke(stroke);

        sine = new float[twoPI];
        for (i=0; i<onePI; i++) {
          sine[i] = (float)Math.sin(i*(Math.PI / onePI));
          sine[onePI+i] = -sine[i];
        }
        // Table steps per pixel, so the index n*piong*i gives sin(n*pi*i/gmax), which is zero at
        // both walls, i=0 and i=gmax.
        float piong = onePI / (float)gmax;
        xx = new float[gn][nx];
        freq = new float[nmodes];
        amp = new double[nmodes];
        ii = new int[nmodes];
        jj = new int[nmodes];
        float gsq = (gn-1) * (gn-1);
        if (squareWell) {
          probContours = 2f * gmax * gmax;
          pixDist = 1;
          float norm = (float) Math.sqrt(2.0 / gmax);
          for (i=0; i<gn; i++) {
            float x = piong * i;
            for (int n=1 ; n<=nx; n++) {
              xx[i][n-1] = norm * sine[(int)(n*x)%twoPI]; // Eigen functions
            }
          }
          double ax = Math.random();
          double bx = Math.random();
          double ay = Math.random();
          double by = Math.random();
          for (int n=0; n<nmodes; n++) {
            i = n % nx + 1;
            j = n / nx + 1;
            ii[n] = i;
            jj[n] = j;
            // Reduces to (i*i + j*j)/4, e.g. 0.5 for mode (1,1) and 24.5 for (7,7).
            freq[n] = (0.5f*(i*i/gsq + j*j/gsq)) /(2f/gsq);
            // Up to constant factors, this is the overlap of mode (i,j) with a uniform rectangle,
            // since the integral of sin(i*pi*x) from ax to bx is (cos(ax*i*pi) -
            // cos(bx*i*pi))/(i*pi); swapped ends only flip the sign.
            amp[n] = ((Math.cos(ax*i*Math.PI)-Math.cos(bx*i*Math.PI))/i
                     * (Math.cos(ay*j*Math.PI)-Math.cos(by*j*Math.PI))/j);
          }
        } else if (harmonic) {
          double translateBy = 2.8;
          if (nsymm < 0)
            nsymm = 1 + (int)(6*Math.random());
          else
            nsymm = 1 + (nsymm % 6);
          float n0 = (float)Math.sqrt(Math.sqrt(1/Math.PI));
          float scaleFactor = 8;
          // Five rounds of a fixed-point iteration tying probContours (1.5 times the squared
          // width) to the grid width scaleFactor, in units where the ground state is exp(-x*x/2).
          for (i=0; i<5; i++) {
            probContours = 1.5f * scaleFactor*scaleFactor;
            scaleFactor = (float)(translateBy +
              Math.sqrt(Math.log(n0*n0*n0*n0*probContours/nsymm)))/.5f;
          }
          pixDist = scaleFactor / gmax;
          for (i=0; i<gn; i++) {
            float x = scaleFactor * ((float)i/gmax - 0.5f);
            float ef = n0*(float)Math.exp(-0.5*x*x);
            float[] xxi = xx[i];
            xxi[0] = ef;
            // The first excited Hermite function is sqrt(2)*x times the ground state.
            xxi[1] = 1.414f * ef*x;
            // Hermite function recurrence
            for (int n=2 ; n<nx; n++) {
              xxi[n] = (float)(Math.sqrt(2.0/n)*(x*xxi[n-1]-Math.sqrt((n-1)/2.0)*xxi[n-2]));
            }
          }
          int n;
          for (n=0; n<nmodes; n++) {
            i = n % nx + 1;
            j = n / nx + 1;
            ii[n] = i;
            jj[n] = j;
            // Energy is proportional to i+j-1, e.g. 4 for (1,1) and 52 for (7,7), so modes with
            // equal i+j share a frequency.
            freq[n] = 4*(i+j-1);
          }
          // Adds nsymm Gaussians displaced by translateBy at angles 2*pi*nangle/nsymm, truncated
          // to total quantum number k below nx; the common exp(-a*a/2) factor is left to the
          // per-frame normalisation.
          for (int nangle=0; nangle<nsymm; nangle++) {
            double theta = nangle * (Math.PI * 2) / nsymm;
            for (int k=0; k<nx; k++) {
              double aa = 1;
              // aa = a^k/sqrt(k!) with a = translateBy/sqrt(2).
              for (int l=1; l<=k; l++)
                aa = aa * (translateBy / Math.sqrt(2*l));
              double NplusPdownN = 1;
              double ctheta = Math.cos(theta);
              double stheta = Math.sin(theta);
              // NplusPdownN steps through the binomial coefficients C(k,p) by the factor
              // (k-p)/(p+1), so each term is (a cos)^n/sqrt(n!) times (a sin)^p/sqrt(p!), stored
              // at x mode n and y mode p; n,p <= 6 keeps the index below 49.
              for (int p=0; p<=k; p++) {
                n = k-p;
                amp[p*nx+n] += aa * Math.sqrt(NplusPdownN) * Math.pow(ctheta,n) * Math.pow(stheta,p);
                NplusPdownN = NplusPdownN * n / (p+1);
              }
            }
          }
        } // harmonic potential

        // Find dt such that dPhi < 2*Pi/48.
        dt = 0.1f;  // upper bound on the step size
        for (int n=0; n<nmodes; n++) {
          dt = Math.min(dt, 1/freq[n] / timeSteps); // freq*dt <= 1/48
        }
        // For these modes 1000*dt stays below 1 (square well: 1/(24.5*48) is about 0.00085), so
        // the sleep is dtMs0.
        dtMs = Math.max(dtMs0, (long)(1000*dt));

        H = new double[nmodes][nmodes];
        for (i = 0; i < nmodes; i++) {
          H[i][i] = 1;
        }
        double pfactor = 0.0001;  // small random mixing of degenerate modes

        for (i = 0; i < nmodes; i++) {
          for (j = 0; j < nmodes; j++) {
            // Only modes of equal frequency get a small random value above the diagonal and its
            // negative below it; H[j][i] for j<i was already set in an earlier row.
            H[i][j] = i==j?1:(freq[j]==freq[i]?(j>i ? pfactor*Math.random() : -H[j][i]):0);
          }
        }
        // Normalize & orthogonalize vectors
        double[] tmp = new double[nmodes];
        // Gram-Schmidt on the rows subtracts projections onto earlier orthonormal rows, then
        // normalises; rows stay inside their frequency group, so H is orthogonal.
        for (i = 0; i < nmodes; i++) {
          for (int k=0; k<nmodes; k++) { tmp[k]=0; }
          for (j = 0; j < i; j++) {
            double dp=0;
            for (int k=0; k<nmodes; k++) { dp += H[i][k] * H[j][k]; }
            for (int k=0; k<nmodes; k++) { tmp[k] += dp * H[j][k]; }
          }
          for (int k=0; k<nmodes; k++) { H[i][k] -= tmp[k]; }
          double dp = 0;
          for (int k=0; k<nmodes; k++) { dp = dp + H[i][k] * H[i][k]; }
          dp = Math.sqrt(dp);
          for (int k=0; k<nmodes; k++) { H[i][k] /= dp; }
        }
        // Makes sure the frame right after initialisation is drawn.
        drawn = false;
      } // init

      //  See if we already drawn this frame
      if (drawn) return;

      // start from the background
      G2.drawImage(bg, 0, 0, null);

      // r3 caps crossings kept per edge, r4 points per level, zmax the number of levels; zinc is
      // the rise per level and is 0 when h<100.
      int hcell = 2+gn/pix,r3 = 18,r4 = 4*r3,zmax = 100,zinc = h / zmax;
      if (init) {
        Phi = new float[2][9][nx+1];
        fLeft = new float[2][hcell]; iLeft = new int[hcell];
        fLower = new float[r3]; iLower = new int[2][r3];
        iRight = new int[2][hcell][r3]; fRight = new float[hcell][r3];
        iC = new int[2][zmax][r4]; fC = new float[zmax][r4];
        TMP = new double[nmodes];
        SEGS = new float[zmax][];
        zC = new int[3][zmax];
        int[] msd = zC[2];
        for (i = 0; i < zmax; i++) {
          // Five floats per segment, with capacity falling as 1/(level+1), e.g. area/cellSide^2 =
          // 1000 at level 0 gives 5*(1+1500) = 7505 floats.
          double area = probContours / (i+1), cellSide = pix * pixDist;
          msd[i] = 5 * (1 + (int) (1.5 * area / (cellSide * cellSide)));
          SEGS[i] = new float[msd[i]];
        }
      }

      int phaseA = 0, phaseB = 0;  // colour indices at the two ends of a segment
      float[][] phiR = Phi[0], phiI = Phi[1];
      float[] phiRx = Phi[0][nx+1], phiIx = Phi[1][nx+1];
      float magAbove = 0;
      float[] magLeft = fLeft[0];
      float phaseAbove = 0;
      float[] phaseLeft = fLeft[1];
      int magIAbove = 0;
      int[] magILeft = iLeft;
      int[] xMagLower = iLower[0];
      int[][] yMagRight = iRight[0];
      int[] zMagLower = iLower[1];
      int[][] zMagRight = iRight[1];
      float[] pMagLower = fLower;
      float[][] pMagRight = fRight;
      int[][] xm = iC[0], ym = iC[1];
      float[][] pm = fC;
      float pp = 0, p1 = 0;
      int[] sc = zC[0], mc = zC[1], msd = zC[2];
      float[][] segs = SEGS;
      for (i=0 ; i<zmax; i++) { mc[i]=0; sc[i]=0; }
      double[] tmp = TMP;
      double ssq = 0;
      // Copies amp into tmp while summing squares, then clears amp to accumulate the product.
      for (i=0; i<nmodes; i++) {
        ssq += amp[i] * (tmp[i] = amp[i]);
        amp[i] = 0;
      }
      ssq = Math.sqrt(ssq);
      // amp becomes H*amp scaled to unit length; since H is orthogonal, each frame only turns the
      // amplitudes slightly within groups of equal frequency.
      for (i=0; i<nmodes; i++) {
        for (j=0; j<nmodes; j++) {
          amp[i] += H[i][j] * tmp[j] / ssq;
        }
      }

      int lx = nx, ly = ny, mx = 0, my = 0;

      // Time-dependent complex coefficients of each mode
      int n;
      for (n = 0; n < nmodes; n++)
      {
        // Phase as a table index at 2000 per cycle, e.g. freq 0.5 at t=1 gives 1000, half a cycle.
        int f = (int)(freq[n] * twoPI * t) % twoPI;
        float aa= (float)amp[n];
        i=ii[n]; j=jj[n];
        if (i<lx) { lx=i; }
        if (i>mx) { mx=i; }
        if (j<ly) { ly=j; }
        if (j>my) { my=j; }
        // The coefficient is amp*exp(-i*2*pi*freq*t).
        phiR[i][j] = aa * sine[(cosOff - f) % twoPI]; // cosine
        phiI[i][j] = -aa * sine[f];
      }

      int pi = 0, pj = 0;  // previous grid coordinates
      for (i = bi; i < gn; i += pix) {

        float[] xa = xx[i-bi];

        // Sum over x modes for this column
        for (int jj=ly; jj<=my; jj++) { phiRx[jj] = 0; phiIx[jj] = 0; }
        for (n = lx; n <= mx; n++) {
          float snx = xa[n-1];
          float[] phiRn = phiR[n];
          float[] phiIn = phiI[n];
          for (int jj=ly; jj<=my; jj++) {
            phiRx[jj] += phiRn[jj] * snx;
            phiIx[jj] += phiIn[jj] * snx;
          }
        }

        int jcell = 0;
        for (j=bi; j<gn; j+=pix) {
          float[] ya = xx[j-bi];
          float psiI = 0, psiR = 0;
          // Compute psi(x,y)
          for (int jj=ly; jj<=my; jj++) {
            float spy = ya[jj-1];
            psiR += spy * phiRx[jj];
            psiI += spy * phiIx[jj];
          }
          float psiR2 = psiR*psiR, psiI2 = psiI*psiI;
          // Level z lies where mag equals z; magI is its floor because mag is never negative.
          float mag = probContours * (psiR2 + psiI2);
          int magI = (int)mag;
          boolean closeReal = psiR2 > psiI2;
          // piecewise-linear approximation of the phase, in units of 1/nphase of a cycle
          float phase = fphase10+ephase*((closeReal ? psiI/psiR
                         : psiI == 0
                         ? -1
                         : -psiR/psiI) + (psiI<0? -1 : 1)*(closeReal ? (psiR < 0 ? 4 : 0) : 2));
          float mphase = fphase20-phase;
          int lc=0, rc=0, zlo = zmax, zhi = -1;
          int[] ymr = yMagRight[jcell], zmr = zMagRight[jcell];
          float[] pmr = pMagRight[jcell];
          // "Above" is the previous sample in this column, at j-pix; "left" is the same row in the
          // previous column.
          if (j>bi) { // crossings on the edge to the cell above
            if (i>bi) { // crossings stored from the neighbouring cells
              int z;
              // Appends crossings saved at the previous row on the edge toward the previous
              // column, then those on the previous column's edge at this jcell, read before this
              // column overwrites them.
              int l = 0, l1 = zMagLower[0], l2 = zMagLower[1];
              for (z=l1; z<=l2; z++) {
                int m = mc[z]++;
                xm[z][m] = xMagLower[l];
                ym[z][m] = pj;
                pm[z][m] = pMagLower[l++];
              }
              zlo = l1; zhi = l2;
              l = 0; l1 = zmr[0]; l2 = zmr[1];
              for (z=l1; z<=l2; z++) {
                int m = mc[z]++;
                xm[z][m] = pi;
                ym[z][m] = ymr[l];
                pm[z][m] = pmr[l++];
              }            
              zlo = Math.min(zlo, l1); zhi = Math.max(zhi, l2);
            }
            // Level z crosses the edge when floor(lower) < z <= floor(higher); the range is capped
            // at zmax-1 and at r3 crossings. Equal magnitudes give an empty range, so an infinite
            // rdm is never used.
            int l2,l1 = magI;
            if (magI > (l2 = magIAbove)) {
              l2 = magI;
              l1 = magIAbove;
            }
            if (l2 >= zmax) { l2 = zmax - 1; }
            if (l2 - l1 > r3) { l2 = l1 + r3; }
            // Phase change toward the neighbour, folded to above -16 up to 16.
            if ((pp = (phaseAbove + mphase) % fphase) > hphase) { pp -= fphase; }
            float rdm = 1/(mag - magAbove);
            for (int z=l1+1; z<=l2; z++) {
              // Fraction of the way toward the sample above where mag reaches z, e.g. mag 5.6,
              // above 2.6, z=4 gives 0.53 and y = j-2.
              float lambda = rdm * (mag - z);
              int m = mc[z]++;
              xm[z][m] = i;
              ym[z][m] = ymr[rc] = j - (int)(pix * lambda + 0.5f);
              float[] fs = pm[z];
              float f = phase + lambda * pp;
              pmr[rc++] = f;
              fs[m] = f;
            }
            zlo = Math.min(zlo, l1+1); zhi = Math.max(zhi, l2);
            // Saved so the next column's cell at this row can use these crossings.
            zmr[0] = l1 + 1; zmr[1] = l2;
          }
                if (i>bi) { // left
                  int l1 = magI;
                  int l2;
                  // Same test on the edge to the previous column; results are saved for the next
                  // row's cell.
                  if (magI > (l2 = magILeft[jcell])) {
                    l1 = l2;
                    l2 = magI;
                  }
                  if (l2 >= zmax) { l2 = zmax - 1; }
                  if (l2 - l1 > r3) { l2 = l1 + r3; }
                  if ((pp = (phaseLeft[jcell] + mphase) % fphase) > hphase) { pp -= fphase; }
                  float rdm = 1/(mag - magLeft[jcell]);
                  int z;
                  for (z=l1+1; z<=l2; z++) {
                    float lambda = rdm * (mag - z);
                    int m = mc[z]++;
                    xm[z][m] = xMagLower[lc] = i - (int)(pix * lambda + 0.5f);
                    ym[z][m] = j;
                    float[] fs = pm[z];
                    float f = phase + lambda * pp;
                    pMagLower[lc++] = f;
                    fs[m] = f;
                  }
                  zlo = Math.min(zlo, l1+1); zhi = Math.max(zhi, l2);
                  zMagLower[0] = l1+1; zMagLower[1] = l2;
                  if (j>bi) {
                    // join the crossing points pairwise into coloured segments
                    for (z=zlo; z<=zhi; z++) {
                      int s = sc[z];
                      float[] sg = segs[z];
                      int maxSegD = msd[z], m = mc[z];
                      for (int c1=0; c1<m-1; c1 += 2) {
                        int c2 = c1+1, C1 = c1, C2 = c2;
                        float p2;
                        // If the colours differ and the forward phase change from C1 to C2 exceeds
                        // half a cycle, the ends swap so pp is the forward change, at most 16.
                        if ((phaseA = (int)(p1 = pm[z][C1]) % nphase) != (phaseB = (int)(p2 = pm[z][C2]) % nphase) && (pp = (fphase10+p2-p1) % fphase) > hphase) {
                          pp = fphase-pp; C1 = c2; C2 = c1; p1 = p2; int itmp = phaseA; phaseA = phaseB; phaseB = itmp;
                        }
                        float x1 = xm[z][C1], y1 = ym[z][C1], x2 = xm[z][C2], y2 = ym[z][C2];
                        if (phaseA!=phaseB && pp!=0) {
                          float dx = x2-x1, dy =y2-y1, mp1 = fphase20 -p1;
                          float xp = x1, yp = y1;
                          // Example: p1=5.5, p2=7.25 gives pp=1.75; boundaries 6 and 7 fall at
                          // lambda 0.29 and 0.86, producing pieces in colours 5 and 6, and the
                          // final piece takes colour 7.
                          for (int l=phaseA; ; ) {
                            l = (l+1) % nphase;
                            float lambda = (l+mp1) % fphase / pp;
                            float xt = x1 + lambda * dx;
                            float yt = y1 + lambda * dy;
                            // msd is a multiple of 5, so this check leaves room for a whole
                            // segment; segments past the buffer are not stored.
                            if (s < maxSegD) {
                              sg[s++] = phaseA;
                              sg[s++] = xp;
                              sg[s++] = yp;
                              sg[s++] = xt;
                              sg[s++] = yt;
                            }
                            xp = xt; yp = yt;
                            if (l == phaseB) { x1 = xp; y1 = yp; break; }
                            phaseA = l;
                          }
                        }
                        // The last piece, or the whole segment when it has one colour.
                        if (s < maxSegD) {
                          sg[s++] = phaseB;
                          sg[s++] = x1;
                          sg[s++] = y1;
                          sg[s++] = x2;
                          sg[s++] = y2;
                        }
                      }
                      mc[z] = 0; sc[z] = s;
                    }
                  }
                }

                // These become the sample above for the next row and, through jcell, the left
                // sample for the next column.
                magAbove = mag;
                magLeft[jcell] = mag;
                magIAbove = magI;
                magILeft[jcell] = magI;
                phaseAbove = phase;
                phaseLeft[jcell] = phase;
                pj = j; // propagate up/left
                jcell++;
              }
        pi = i;
      } // end x

      // Draw the contour segments in isometric projection
      for (int z=0; z<zmax; z++) {
        // Level z is raised zinc*z pixels; at z=0 the grid sits on the background outline.
        int yz = yc - zinc * z + gn / 2;
        float[] sg = segs[z];
        for (int s=0; s < sc[z]; ) {
          int ci = (int)sg[s++];
          float x1 = sg[s++];
          float y1 = sg[s++];
          float x2 = sg[s++];
          float y2 = sg[s++];
          // 2:1 isometric projection, matching the background diamond.
          double xa = xc+(x1-y1),  ya = yz-(x1+y1)/2, xb = xc+(x2-y2), yb = yz-(x2+y2)/2;
          line.setLine(xa,ya,xb,yb);
          G2.setPaint(palette[ci]);
          G2.draw(line);
        }
      }
      g.drawImage(offscreen, 0, 0,null);

      maybeShowStatus(g);
      // Lets run advance t for the next frame.
      drawn = true;

 
  } //END update(Graphics)

}
