package sprite;

import java.awt.Graphics;

/**
 * Anything GameCanvas draws: a position and a visible flag. Only GameCanvas
 * steps and draws sprites, once a frame.
 */
public abstract class SpriteBase
{
	protected int		m_nX, m_nY;
	protected boolean	m_bVisible = true;

	public void show(boolean bShow)
	{
		m_bVisible = bShow;
	}

	public boolean visible()
	{
		return m_bVisible;
	}

	public void setPosition(int x, int y)
	{
		m_nX = x;
		m_nY = y;
	}

	/**
	 * True only for a visible sprite whose current frame holds the point.
	 */
	public abstract boolean hittest(int x, int y);

	/**
	 * Moves the sprite on by one frame.
	 */
	public void step()
	{
	}

	public abstract void draw(Graphics g);
}
