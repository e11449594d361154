package pyramid.backend;

import inknet.NetUser;

import java.util.Vector;

/**
 * A test's host session: it hands the game a local backend that always deals
 * the same deck, and records what the game sends its host.
 */
public class DealtUser extends NetUser
{
	public final Vector<String>	commands = new Vector<String>();
	public volatile int			cashedOut = -1;
	private final int			m_deck[];

	/**
	 * Bottom row K A Q 2 3 4 5 over two 6s; the first flip gives J, K, 2, and the
	 * last A, 2, 3, over a Q on pile 1. Without the K, A and Q, no move is left
	 * once the stock is gone.
	 */
	public static final int	PLAY[] = deck(new int[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		6, 6, 0, 0, 0, 0,
		13, 1, 12, 2, 3, 4, 5,
		1, 2, 3, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 13, 11});

	/**
	 * A pyramid that clears from the bottom row up: one King and pairs in
	 * every row of odd length, pairs alone in the others.
	 */
	public static final int	WIN[] = deck(new int[] {
		13,
		1, 12,
		13, 2, 11,
		3, 10, 4, 9,
		13, 5, 8, 6, 7,
		1, 12, 2, 11, 3, 10,
		13, 4, 9, 5, 8, 6, 7});

	public DealtUser(int deck[])
	{
		m_deck = deck;
	}

	/**
	 * A deck in dealing order (pyramid 0-27 row by row, then the stock, whose
	 * last card is its top) from card values 1-13; 0 takes a card left over.
	 */
	public static int[] deck(int values[])
	{
		int		deck[] = new int[52];
		boolean	used[] = new boolean[52];

		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != 0)
			{
				int		rep = values[i] - 1;

				while (used[rep])
					rep += 13;
				used[rep] = true;
				deck[i] = rep + 1;
			}
		}
		for (int i = 0, rep = 0; i < 52; i++)
		{
			if (deck[i] == 0)
			{
				while (used[rep])
					rep++;
				used[rep] = true;
				deck[i] = rep + 1;
			}
			deck[i]--;
		}
		return deck;
	}

	public Object getInterface(String name)
	{
		return new PyramidLocal()
		{
			public PyramidDeck getNewDeck()
			{
				PyramidDeck	deck = new PyramidDeck(1);

				deck.setDeck(m_deck);
				return deck;
			}
		};
	}

	public void runCommand(String command)
	{
		commands.addElement(command);
	}

	public void cashOut(int amount)
	{
		cashedOut = amount;
	}
}
