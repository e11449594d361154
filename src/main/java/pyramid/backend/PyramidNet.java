package pyramid.backend;

import inknet.User;

public interface PyramidNet {

	/**
	 * PyramidState calls this once, before getPyramidConfig and any deal.
	 */
	void initialize(User user);
	/**
	 * for card dealing
	 */
	PyramidDeck getNewDeck();
	/**
	 * called on surrender
	 */
	void gameOver();
	/**
	 * @return boolean status for validation
	 */
	boolean startGame();
	
	PyramidConfig getPyramidConfig();
}
