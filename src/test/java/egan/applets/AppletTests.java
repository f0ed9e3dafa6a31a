/*
 * Gives tests a hosted applet, a blank RGB image of its size to paint into, and that image's
 * pixels to compare; host sets the size before init because init may read it.
 */
package egan.applets;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Puts an applet in a frame that is never shown, as a host would, so that it can make images.
class AppletTests {
    static <T extends Applet> T host(T a, int w, int h) {
	// One proxy serves as both stub and context: getAppletContext returns the proxy itself and
	// every other method returns null.
	a.setStub((AppletStub) Proxy.newProxyInstance(Applet.class.getClassLoader(),
		new Class<?>[] {AppletStub.class, AppletContext.class}, new InvocationHandler() {
		    public Object invoke(Object p, Method m, Object[] args) {
			return m.getName().equals("getAppletContext") ? p : null;
		    }
		}));
	a.setSize(w, h);
	Frame f = new Frame();
	f.add(a);
	a.init();
	// addNotify comes after init, so the components that init adds are made displayable with the
	// frame.
	f.addNotify();
	return a;
    }
    static int[] pixels(BufferedImage img) {
	return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
    static BufferedImage image(Applet a) {
	return new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
    }
}
