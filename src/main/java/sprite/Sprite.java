/*
 * Draws one whole image at the sprite's position and sizes its hit test by that image, so both
 * need m_image set first.
 */
package sprite;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * A sprite that draws one image at its position.
 */
public class Sprite extends SpriteBase
{
	protected Image		m_image;

	public void setImage(Image image)
	{
		m_image = image;
	}

	public int getX()
	{
		return m_nX;
	}

	public int getY()
	{
		return m_nY;
	}

	public int getWidth()
	{
		return m_image.getWidth(null);
	}

	public int getHeight()
	{
		return m_image.getHeight(null);
	}

	public void waitForImage(Component comp)
	{
		MediaTracker	tracker = new MediaTracker(comp);

		tracker.addImage(m_image, 0);
		try
		{
			// Blocks until the image has loaded or failed; an interrupt just returns early.
			tracker.waitForID(0);
		}
		catch (InterruptedException e)
		{
		}
	}

	public boolean hittest(int x, int y)
	{
		// The right and bottom edges are exclusive: at x 10 with width 20, x 29 hits and x 30
		// misses.
		return m_bVisible && (x >= m_nX) && (y >= m_nY) &&
			(x < m_nX + getWidth()) && (y < m_nY + getHeight());
	}

	public void draw(Graphics g)
	{
		if (m_bVisible && (m_image != null))
			g.drawImage(m_image, m_nX, m_nY, null);
	}
}
