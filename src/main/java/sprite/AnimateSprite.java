package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A sprite whose image is cut into frames of one size, left to right and then
 * top to bottom. It can glide to a destination and run a frame animation.
 */
public class AnimateSprite extends Sprite
{
	protected int			m_nFrameWidth, m_nFrameHeight;
	protected int			m_nFrame;
	protected ImageObserver	m_observer;

	private int			m_nDestX, m_nDestY, m_nSteps;
	private int			m_nTicks, m_nCounter, m_nLoops, m_nStartFrame;
	private int			m_nFrameStep = 1;
	private boolean		m_bWrap;

	protected AnimateSprite()
	{
	}

	public AnimateSprite(Image image, int nFrameWidth, int nFrameHeight, ImageObserver observer)
	{
		m_image = image;
		m_nFrameWidth = nFrameWidth;
		m_nFrameHeight = nFrameHeight;
		m_observer = observer;
	}

	public int getWidth()
	{
		return m_nFrameWidth;
	}

	public int getHeight()
	{
		return m_nFrameHeight;
	}

	private int columns()
	{
		return m_image.getWidth(null) / m_nFrameWidth;
	}

	public void setFrame(int nFrame)
	{
		m_nFrame = nFrame;
	}

	/**
	 * Glides in a straight line to x,y over nSteps frames.
	 */
	public void setDestination(int x, int y, int nSteps)
	{
		m_nDestX = x;
		m_nDestY = y;
		m_nSteps = nSteps;
	}

	/**
	 * After nDelay frames, and then every nTicks frames, the frame moves on.
	 */
	public void setFrameRate(int nTicks, int nDelay)
	{
		m_nTicks = nTicks;
		m_nCounter = nDelay;
	}

	/**
	 * Runs the frame animation for nLoops full cycles back to the current frame.
	 */
	public void setLoops(int nLoops)
	{
		m_nLoops = nLoops;
		m_nStartFrame = m_nFrame;
	}

	public void setFrameStep(int nStep, boolean bWrap)
	{
		m_nFrameStep = nStep;
		m_bWrap = bWrap;
	}

	public boolean Animating()
	{
		return (m_nSteps > 0) || ((m_nLoops > 0) && (m_nTicks > 0));
	}

	public void step()
	{
		if (m_nSteps > 0)
		{
			m_nX += (m_nDestX - m_nX) / m_nSteps;
			m_nY += (m_nDestY - m_nY) / m_nSteps;
			m_nSteps--;
		}

		if ((m_nLoops > 0) && (m_nTicks > 0))
		{
			if (m_nCounter > 0)
			{
				m_nCounter--;
				return;
			}
			m_nCounter = m_nTicks - 1;

			int		nCount = columns() * (m_image.getHeight(null) / m_nFrameHeight);
			int		nFrame = m_nFrame + m_nFrameStep;

			// Without wrapping, the animation stops at either end.
			if (m_bWrap)
				nFrame = (nFrame + nCount) % nCount;
			else if ((nFrame < 0) || (nFrame >= nCount))
			{
				m_nLoops = 0;
				return;
			}
			m_nFrame = nFrame;
			if (m_nFrame == m_nStartFrame)
				m_nLoops--;
		}
	}

	public void draw(Graphics g)
	{
		if (!m_bVisible || (m_image == null))
			return;

		int		sx = (m_nFrame % columns()) * m_nFrameWidth;
		int		sy = (m_nFrame / columns()) * m_nFrameHeight;

		g.drawImage(m_image, m_nX, m_nY, m_nX + m_nFrameWidth, m_nY + m_nFrameHeight,
			sx, sy, sx + m_nFrameWidth, sy + m_nFrameHeight, m_observer);
	}
}
