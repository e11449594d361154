/*
 * Runs a hosted game on an AWT canvas with two daemon threads that setImages starts. One thread
 * steps and draws every sprite into an off-screen image about every 30 ms and then repaints. The
 * other takes queued mouse events in arrival order and hands each to the subclass's processEvent.
 * The host stores its session with InitCanvas, then calls initGame, then setImages, and from then
 * on mouse events are queued instead of dropped. nextFrame and waitAnimation share the canvas's
 * lock, the event queue has its own, and destroy stops both threads.
 */
package sprite;

import inknet.User;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Vector;

import javax.sound.sampled.Clip;

/**
 * The base of a hosted game. A frame thread steps and draws the sprites into an
 * off-screen frame; an event thread hands queued Java 1.0 events to
 * processEvent one at a time.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Drawn in index order, so a higher index paints over a lower one; null slots are skipped, but
	 * the array itself must be set before the frame thread starts.
	 */
	protected SpriteBase		m_sprites[];
	protected Event				m_saveEvent;
	protected volatile boolean	m_bWaiting;
	protected User				m_user;
	protected String			m_strDataFile;
	protected int				m_nDataFile[];
	protected boolean			m_bBetsActive;
	protected boolean			m_bInitDone;
	protected int				m_nTempSprite;
	protected Object			m_clips[];

	private int					m_nAudioVol;
	/**
	 * Made by setImageSize; while it is null, nextFrame still steps the sprites but draws nothing,
	 * and paint leaves the canvas alone.
	 */
	private Image				m_frame;
	private Vector				m_events = new Vector();
	private volatile Thread		m_frameThread, m_eventThread;

	public abstract boolean initGame();

	public abstract boolean processEvent();

	public void InitCanvas(URL urlBase, User user, String strParams, int nAudioVol)
	{
		m_user = user;
		m_strDataFile = strParams;
		m_nAudioVol = nAudioVol;
	}

	/**
	 * Reads the integers of the data file; '#' starts a comment.
	 */
	public void loadDataFile(URL urlBase)
	{
		try
		{
			InputStream		in = new URL(urlBase, m_strDataFile).openStream();
			StreamTokenizer	st = new StreamTokenizer(new BufferedReader(new InputStreamReader(in)));
			Vector			values = new Vector();

			st.commentChar('#');
			while (st.nextToken() != StreamTokenizer.TT_EOF)
			{
				// Words and symbols are skipped and the cast truncates, so the text "12 # note"
				// followed by "-3.7" yields 12 and -3.
				if (st.ttype == StreamTokenizer.TT_NUMBER)
					values.addElement(Integer.valueOf((int)st.nval));
			}
			in.close();

			m_nDataFile = new int[values.size()];
			for (int i = 0; i < m_nDataFile.length; i++)
				m_nDataFile[i] = ((Integer)values.elementAt(i)).intValue();
		}
		catch (IOException e)
		{
			System.err.println("GameCanvas: cannot read " + m_strDataFile + ": " + e);
		}
	}

	public void setImages(Image images[], Object clips[])
	{
		m_clips = clips;
		m_bInitDone = true;

		m_frameThread = new Thread(this, "frames");
		m_eventThread = new Thread(this, "events");
		m_frameThread.setDaemon(true);
		m_eventThread.setDaemon(true);
		m_frameThread.start();
		m_eventThread.start();
	}

	public void setImageSize(int w, int h)
	{
		m_frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	public void run()
	{
		Thread		thread = Thread.currentThread();

		while (thread == m_frameThread)
		{
			nextFrame();
			sleep(30);
		}

		while (thread == m_eventThread)
		{
			synchronized (m_events)
			{
				// wait releases the lock, and the continue re-checks both the queue and the thread
				// field, so an interrupt from destroy ends the loop.
				if (m_events.isEmpty())
				{
					try
					{
						m_events.wait();
					}
					catch (InterruptedException e)
					{
					}
					continue;
				}
				m_saveEvent = (Event)m_events.elementAt(0);
				m_events.removeElementAt(0);
			}

			// Not under the canvas's lock: processEvent may sleep and wait for frames.
			processEvent();
			m_saveEvent = null;
		}
	}

	public synchronized void nextFrame()
	{
		Graphics	g = (m_frame != null) ? m_frame.getGraphics() : null;

		for (int i = 0; i < m_sprites.length; i++)
		{
			if (m_sprites[i] != null)
			{
				m_sprites[i].step();
				if (g != null)
					m_sprites[i].draw(g);
			}
		}
		if (g != null)
			g.dispose();
		repaint();
	}

	/**
	 * Overridden so that repaint skips Canvas's clearing to the background color before paint.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		if (m_frame != null)
			g.drawImage(m_frame, 0, 0, this);
	}

	/**
	 * Queues an event for processEvent.
	 */
	public void setEvent(Event evt)
	{
		synchronized (m_events)
		{
			m_events.addElement(evt);
			m_events.notify();
		}
	}

	public boolean mouseDown(Event evt, int x, int y)
	{
		if (m_bInitDone)
			setEvent(evt);
		return true;
	}

	public boolean mouseMove(Event evt, int x, int y)
	{
		if (m_bInitDone)
			setEvent(evt);
		return true;
	}

	/**
	 * Blocks while m_bWaiting is set; nextFrame clears it and notifies.
	 */
	public synchronized void waitAnimation()
	{
		try
		{
			// wait releases the canvas lock, so nextFrame keeps running meanwhile; an interrupt
			// returns at once even while the flag is still set.
			while (m_bWaiting)
				wait();
		}
		catch (InterruptedException e)
		{
		}
	}

	public void sleep(int nMillis)
	{
		try
		{
			Thread.sleep(nMillis);
		}
		catch (InterruptedException e)
		{
		}
	}

	public void playSound(int n)
	{
		// Nothing plays while the volume is 0, before setImages, for an index past the end, or for
		// a slot that holds no Clip, such as a sound that failed to load.
		if ((m_nAudioVol != 0) && (m_clips != null) && (n < m_clips.length) && (m_clips[n] instanceof Clip))
		{
			Clip	clip = (Clip)m_clips[n];

			// Rewinds so that a clip which has already played runs again from its start.
			clip.setFramePosition(0);
			clip.start();
		}
	}

	public void waitCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void normalCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void handCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void destroy()
	{
		// The fields are nulled before the interrupts, so each woken loop sees that it no longer
		// owns its thread and exits.
		Thread		frameThread = m_frameThread;
		Thread		eventThread = m_eventThread;

		m_frameThread = null;
		m_eventThread = null;
		if (frameThread != null)
			frameThread.interrupt();
		if (eventThread != null)
			eventThread.interrupt();
	}
}
