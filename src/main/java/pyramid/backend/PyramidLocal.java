/*
 * Serves PyramidNet without a network: initialize stores the user and makes an empty config, each
 * getNewDeck returns a new single shuffled deck, startGame always returns true, and gameOver does
 * nothing.
 */
package pyramid.backend;

import inknet.User;

/**
 *	used when no networked PyramidNet is available
 */
public class PyramidLocal implements PyramidNet {
	protected User	m_user;
	protected PyramidConfig	m_config;


	public void initialize(User user)
	{
		m_user = user;
		m_config = new PyramidConfig();
	}

	public PyramidDeck getNewDeck()
	{
		return new PyramidDeck(1);
	}

	/**
	 * called on surrender
	 */
	public void gameOver()
	{
	}

	
	public boolean startGame()
	{
		return true;
	}

	public PyramidConfig getPyramidConfig()
	{
		return m_config;
	}

}
