package sprite;

import java.awt.Graphics;

/**
 * A counter drawn from an image that is a strip of the ten digits 0-9.
 */
public class NumberSprite extends Sprite
{
	private boolean		m_bLeadingZeros, m_bBlankZero;
	private int			m_nNumber, m_nAlignment;

	/**
	 * bLeadingZeros pads the number to six digits, as a money meter does;
	 * bBlankZero draws nothing while the number is 0.
	 */
	public NumberSprite(boolean bLeadingZeros, boolean bBlankZero)
	{
		m_bLeadingZeros = bLeadingZeros;
		m_bBlankZero = bBlankZero;
	}

	public void setNumber(int nNumber)
	{
		m_nNumber = nNumber;
	}

	/**
	 * 0: the position is the number's left edge; 1: its right edge.
	 */
	public void setAlignment(int nAlignment)
	{
		m_nAlignment = nAlignment;
	}

	public void draw(Graphics g)
	{
		if (!m_bVisible || (m_image == null) || (m_bBlankZero && (m_nNumber == 0)))
			return;

		String	str = String.valueOf(m_nNumber);

		while (m_bLeadingZeros && (str.length() < 6))
			str = "0" + str;

		int		w = getWidth() / 10;
		int		x = (m_nAlignment == 1) ? m_nX - str.length() * w : m_nX;

		for (int i = 0; i < str.length(); i++, x += w)
		{
			int		sx = (str.charAt(i) - '0') * w;

			g.drawImage(m_image, x, m_nY, x + w, m_nY + getHeight(), sx, 0, sx + w, getHeight(), null);
		}
	}
}
