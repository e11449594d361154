package sprite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * A card from a sheet of 4 rows (suits) of 14 cards: column 0 is the back,
 * columns 1 to 13 run from ace to king. It remembers the hand it lies in and
 * its place there, and can draw a shadow under itself.
 */
public class CardSprite extends AnimateSprite
{
	private Image		m_shadow;
	private int			m_nShadowX, m_nShadowY;
	private int			m_nHand, m_nCard;

	public void setImage(Image image)
	{
		super.setImage(image);
		m_nFrameWidth = image.getWidth(null) / 14;
		m_nFrameHeight = image.getHeight(null) / 4;
	}

	public void setCard(int nSuit, int nCard)
	{
		setFrame(nSuit * 14 + nCard);
	}

	public void setHand(int nHand, int nCard)
	{
		m_nHand = nHand;
		m_nCard = nCard;
	}

	public int hand()
	{
		return m_nHand;
	}

	public int card()
	{
		return m_nCard;
	}

	public void createShadow()
	{
		BufferedImage	shadow = new BufferedImage(m_nFrameWidth, m_nFrameHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics		g = shadow.getGraphics();

		g.setColor(new Color(0, 0, 0, 96));
		g.fillRoundRect(0, 0, m_nFrameWidth, m_nFrameHeight, 8, 8);
		g.dispose();
		m_shadow = shadow;
	}

	/**
	 * The shadow is drawn at this offset under the card; 0,0 draws none.
	 */
	public void setShadowOffset(int dx, int dy)
	{
		m_nShadowX = dx;
		m_nShadowY = dy;
	}

	public CardSprite clone(boolean bVisible)
	{
		CardSprite	cs = new CardSprite();

		cs.setImage(m_image);
		cs.m_shadow = m_shadow;
		cs.show(bVisible);
		return cs;
	}

	public void draw(Graphics g)
	{
		if (m_bVisible && (m_shadow != null) && ((m_nShadowX != 0) || (m_nShadowY != 0)))
			g.drawImage(m_shadow, m_nX + m_nShadowX, m_nY + m_nShadowY, null);
		super.draw(g);
	}
}
