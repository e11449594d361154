/*
 * Checks PyramidDeck's dealing: a seed fixes an order of 52 distinct cards, and a deck set to a
 * fixed order deals exactly that order and is reshuffled into all 52 cards once emptied.
 */
package pyramid.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class PyramidDeckTest
{
	@Test
	void aSeedGivesTheSameOrderTwice()
	{
		PyramidDeck			a = new PyramidDeck(1);
		PyramidDeck			b = new PyramidDeck(1);
		HashSet<Integer>	cards = new HashSet<Integer>();

		a.seedDeck(7);
		// Dealing from b first shows that seeding restarts the order whatever was dealt before.
		b.getCard();
		b.seedDeck(7);
		for (int i = 0; i < 52; i++)
		{
			int		card = a.getCard();

			assertEquals(card, b.getCard());
			cards.add(card);
		}
		assertEquals(52, cards.size());
	}

	@Test
	void anEmptiedDeckIsReshuffledAndDealtAgain()
	{
		PyramidDeck			deck = new PyramidDeck(1);
		int					order[] = new int[52];
		HashSet<Integer>	cards = new HashSet<Integer>();

		for (int i = 0; i < 52; i++)
			order[i] = i;
		deck.setDeck(order);
		for (int i = 0; i < 52; i++)
			assertEquals(i, deck.getCard());
		for (int i = 0; i < 52; i++)
			cards.add(deck.getCard());
		assertEquals(52, cards.size());
	}
}
