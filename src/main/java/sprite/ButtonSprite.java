package sprite;

import java.awt.Image;

/**
 * A button with up, down and hover frames. A disabled button is hidden, and a
 * new button is disabled.
 */
public class ButtonSprite extends AnimateSprite
{
	private int			m_nUp, m_nDown, m_nHover;
	private boolean		m_bEnabled;

	/**
	 * The image is one row of nFrames equal frames.
	 */
	public ButtonSprite(Image image, int nUp, int nDown, int nHover, int nFrames)
	{
		this(image, nUp, nDown, nHover, image.getWidth(null) / nFrames, image.getHeight(null));
	}

	public ButtonSprite(Image image, int nUp, int nDown, int nHover, int nFrameWidth, int nFrameHeight)
	{
		super(image, nFrameWidth, nFrameHeight, null);
		m_nUp = nUp;
		m_nDown = nDown;
		m_nHover = nHover;
		enable(false);
	}

	/**
	 * 0 shows the down frame, 1 the up frame, 2 the hover frame.
	 */
	public void setState(int nState)
	{
		if (nState == 0)
			setFrame(m_nDown);
		else if (nState == 2)
			setFrame(m_nHover);
		else
			setFrame(m_nUp);
	}

	public void enable(boolean bEnable)
	{
		m_bEnabled = bEnable;
		show(bEnable);
		if (bEnable)
			setState(1);
	}

	public boolean enabled()
	{
		return m_bEnabled;
	}
}
