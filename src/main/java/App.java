/*
 * Runs the MIDlet lifecycle: the first startApp reads a checked URL from a bundled resource, shows
 * a GameCanvas and starts a repaint thread on this object, which loops until destroyApp sets
 * stopped. quit shuts down through destroyApp, opens the stored URL when openUrl is set, then
 * exits.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet implements Runnable {

	public static App instance;
	private GameCanvas canvas;

	private boolean stopped = false;
	public static int launchState;
	public static boolean isNokiaE61 = false;

	private String url;
	public static boolean dataValid;

	public static boolean openUrl = false;
	public static boolean active;

	public void startApp () throws MIDletStateChangeException
	{
		// startApp can run again after a pause; the non-null instance limits setup to the first
		// call.
		if (instance == null)
		{
			String platform = System.getProperty("microedition.platform");
			launchState = 0;
			
			loadData();
			
			// Flag the Nokia E61
			if (platform != null) {
				isNokiaE61 |= platform.startsWith("NokiaE61");
			}
			
			instance = this;
			canvas = new GameCanvas();
			active = true;
			Display.getDisplay(instance).setCurrent(canvas);
			(new Thread(instance)).start();
		}
	}

	public void pauseApp () { }

	public void destroyApp (boolean unconditional) throws MIDletStateChangeException
	{
		if (canvas != null) canvas.saveRecords();
		
		active = false;
		instance.canvas.shutdown();
		stopped = true;
	}

	// Decodes the string stored in the /pku resource and checks its checksum
	private void loadData()
	{
		DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(getClass().getResourceAsStream("/pku"));
			
			int seed = dis.readInt();
			// Each key word is unmasked with the seed after the seed becomes -seed*seed. Then, for
			// each byte from last to first, the seed steps to seed*factor%mod and the decoded byte
			// is added into the byte-sized chk.
			int factor = dis.readInt() ^ (seed *= -seed);
			int mod = dis.readInt() ^ (seed *= -seed);
			byte chk = 0;
			int len = dis.readUnsignedShort();
			byte[] data = new byte[len & 1023];
			
			dis.readFully(data);
			for (int i = len; --i >= 0; ) {
				chk += (data[i] ^= seed = seed * factor % mod);
			}
			
			dataValid = dis.readByte() == chk;
			if (dataValid) {
				url = new String(data, "UTF-8");
			}
		}
		catch (Exception ex)
		{
			// A missing resource or a short stream ends here, leaving url unset.
			dataValid = false;
		}
		finally
		{
			if (dis != null) try { dis.close(); } catch (Exception ex) {}
		}
	}
	
	public static void quit () {
		if (instance != null) {
			try {
				instance.destroyApp(true);
				if (openUrl) {
					instance.platformRequest(instance.url);
				}
			}
			catch (Exception ex) {
				
			}
			finally {
				// This runs even when destroyApp or platformRequest throws, so the MIDlet still
				// exits.
				instance.notifyDestroyed();
			}
		}
	}
	
	public synchronized void run()
	{
		// Repaint, then wait for a wake-up or the timeout
		while (!stopped)
		{
			canvas.repaint(0, 0, 320, 240);
			try
			{
				// wait releases the monitor, so wake can notify. A wake cuts the 500 ms wait
				// short, but the 5 ms wait still follows.
				wait(500);
				wait(5);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	// Wakes the repaint thread
	public static void wake()
	{
		synchronized (instance)
		{
			instance.notify();
		}
	}
	
}
