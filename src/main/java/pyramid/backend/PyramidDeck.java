/*
 * Holds one or more 52-card decks as int reps 0..51, shuffles them by random swaps, and deals them
 * in order. A rep encodes suit as rep / 13 and rank as rep % 13 + 1, and the static helpers decode
 * it. getCard walks m_nPosition through the array and reshuffles the same cards in place once they
 * run out. seedDeck restores the ordered layout before shuffling, so the same seed yields the same
 * order.
 */
package pyramid.backend;

import java.util.Random;

public class PyramidDeck
{
	int m_deck[];
	int m_nPosition;		// index of next card
	Random m_rand;
	
	static final int NUMCARDSINDECK = 52;
	public static final int HEARTS = 0;
	public static final int CLUBS = 1;
	public static final int DIAMONDS = 2;
	public static final int SPADES = 3;

	public static final int BLACK = 1;
	public static final int RED = 0;

	public static final int ACE	= 1;
	public static final int DEUCE = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int SIX = 6;
	public static final int SEVEN = 7;
	public static final int EIGHT = 8;
	public static final int NINE = 9;
	public static final int TEN = 10;
	public static final int JACK = 11;
	public static final int QUEEN = 12;
	public static final int KING = 13;

	public static int cardValue(int nCardRep)
	{
		// For example, rep 25 gives 25 % 13 + 1 = 13 (KING), and cardSuit gives 25 / 13 = 1
		// (CLUBS).
		return nCardRep % 13 + 1;
	}
	
	public PyramidDeck(int nNumDecks)
	{
		m_deck = new int[nNumDecks * NUMCARDSINDECK];
		int i;
		// Extra decks repeat reps 0..51 through i % NUMCARDSINDECK.
		for(i = 0; i < m_deck.length; ++i)
			m_deck[i] = i % NUMCARDSINDECK;
		m_rand = new Random();
		reshuffle();
		reshuffle();		// for really good measure
	}
	
	public static int cardColor(int nCardRep)
	{
		int suit = cardSuit(nCardRep);
		if(suit == HEARTS || suit == DIAMONDS)
			return RED;
		else
			return BLACK;
	}

	public void reshuffle()
	{
		int nNumCardsInDeck = m_deck.length;
		int nTimesToSwap = 0;
		do
		{
			int r1, r2;
			
			// Halving first keeps the later negation in range, since negating Integer.MIN_VALUE
			// would stay negative.
			r1 = m_rand.nextInt() / 2;
			r2 = m_rand.nextInt() / 2;
			if(r1 < 0)			// make sure its positive
				r1 *= -1;
			if(r2 < 0)
				r2 *= -1;
			r1 = r1 % nNumCardsInDeck;		// 0 through nNumCardsInDeck - 1
			r2 = r2 % nNumCardsInDeck;
			int tmp = m_deck[r1];
			m_deck[r1] = m_deck[r2];
			m_deck[r2] = tmp;
		}
		while(++nTimesToSwap < 100 * 1000);
		
		// Dealing restarts at index 0 after every shuffle.
		m_nPosition = 0;
	}
	
	public synchronized int getCard()
	{
		// Cards already dealt can come up again after this reshuffle.
		if(m_nPosition >= m_deck.length)		// if we're out of cards...
			reshuffle();
		return m_deck[m_nPosition++];
	}
	
	public static int cardSuit(int nCard)
	{
		return nCard / 13;
	}
	
	public void seedDeck(long seed)
	{
		// Without resetting to the ordered layout, the result would depend on the previous shuffle
		// as well as on the seed.
		m_rand.setSeed(seed);
		int i;
		for(i = 0; i < m_deck.length; ++i)
			m_deck[i] = i % NUMCARDSINDECK;
		reshuffle();
		reshuffle();				// and again for good measure
	}
	
	public void setDeck(int newDeck[])
	{
		int i;
		// Copies m_deck.length entries, so a shorter newDeck throws; m_nPosition is left
		// unchanged.
		for(i = 0; i < m_deck.length; ++i)
			m_deck[i] = newDeck[i];
	}
}
