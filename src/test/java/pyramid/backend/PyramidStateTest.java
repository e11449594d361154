/*
 * Tests PyramidState directly, without a canvas, on DealtUser's fixed decks. The tests cover which
 * cards may be picked, the 13-sum and King rules, flipping the stock onto the three piles,
 * winning, spotting a dead game, and dealing new games and levels. They also check the local
 * backend that a plain User or NetUser gets.
 */
package pyramid.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pyramid.backend.PyramidState.DECK_STACK;
import static pyramid.backend.PyramidState.DISCARD_STACK1;
import static pyramid.backend.PyramidState.DISCARD_STACK2;
import static pyramid.backend.PyramidState.DISCARD_STACK3;
import static pyramid.backend.PyramidState.IN_PYRAMID;
import static pyramid.backend.PyramidState.NONE;

import inknet.NetUser;
import inknet.User;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class PyramidStateTest
{
	static PyramidState dealt(int deck[])
	{
		PyramidState	game = new PyramidState(new DealtUser(deck));

		game.dealCards(true);
		return game;
	}

	static void flip(PyramidState game)
	{
		// One flip deals the stock's top card to pile 1, the next to pile 2 and the next to pile
		// 3.
		game.flipCard(DISCARD_STACK1);
		game.flipCard(DISCARD_STACK2);
		game.flipCard(DISCARD_STACK3);
	}

	@Test
	void onlyUncoveredCardsAndPileTopsCanBePicked()
	{
		PyramidState	game = dealt(DealtUser.PLAY);

		assertTrue(game.CanSelectThisCard(IN_PYRAMID, 27));
		// Index 15, at row 5 col 0, lies under 21 and 22, so it is freed only once both are gone.
		assertFalse(game.CanSelectThisCard(IN_PYRAMID, 15));
		game.RemovePyramidCard(21);
		assertFalse(game.CanSelectThisCard(IN_PYRAMID, 15));
		game.RemovePyramidCard(22);
		assertTrue(game.CanSelectThisCard(IN_PYRAMID, 15));
		// Index 4, row 2 col 1, lies under 7 and 8.
		game.RemovePyramidCard(7);
		assertFalse(game.CanSelectThisCard(IN_PYRAMID, 4));
		game.RemovePyramidCard(8);
		assertTrue(game.CanSelectThisCard(IN_PYRAMID, 4));

		// An empty pile has nothing to pick.
		assertFalse(game.CanSelectThisCard(DISCARD_STACK1, NONE));
		game.flipCard(DISCARD_STACK1);
		assertTrue(game.CanSelectThisCard(DISCARD_STACK1, NONE));
	}

	@Test
	void pairsSumToThirteenAndKingsGoAlone()
	{
		PyramidState	game = dealt(DealtUser.PLAY);

		// The A and Q make 13; the 2 and 3 make 5.
		assertTrue(game.PairCanBeRemoved(IN_PYRAMID, 22, IN_PYRAMID, 23));
		assertFalse(game.PairCanBeRemoved(IN_PYRAMID, 24, IN_PYRAMID, 25));
		assertTrue(game.IsAKing(IN_PYRAMID, 21));
		assertFalse(game.IsAKing(IN_PYRAMID, 23));

		// The flip puts J, K and 2 on piles 1 to 3: the J pairs with the 2 at 24 or on pile 3, but
		// not with the 3 at 25.
		flip(game);
		assertTrue(game.PairCanBeRemoved(DISCARD_STACK1, NONE, IN_PYRAMID, 24));
		assertTrue(game.PairCanBeRemoved(DISCARD_STACK1, NONE, DISCARD_STACK3, NONE));
		assertFalse(game.PairCanBeRemoved(DISCARD_STACK1, NONE, IN_PYRAMID, 25));
		assertTrue(game.IsAKing(DISCARD_STACK2, NONE));

		game.RemoveDiscardTop(DISCARD_STACK2);
		assertEquals(1, game.GetScore());
		// An emptied pile's top reads IN_PYRAMID.
		assertEquals(IN_PYRAMID, game.GetTopCard(DISCARD_STACK2));
	}

	@Test
	void flippingDealsTheStockTopOntoEachPile()
	{
		int				deck[] = DealtUser.PLAY;
		PyramidState	game = dealt(deck);

		flip(game);
		assertEquals(deck[51], game.GetTopCard(DISCARD_STACK1));
		assertEquals(deck[50], game.GetTopCard(DISCARD_STACK2));
		assertEquals(deck[49], game.GetTopCard(DISCARD_STACK3));
		assertEquals(21, game.GetStackSize(DECK_STACK));

		// Eight flips of three use all 24 stock cards, and the last puts deck[28], the stock's
		// bottom card, on pile 3.
		for (int i = 1; i < 8; i++)
		{
			assertTrue(game.canFlip());
			flip(game);
		}
		assertFalse(game.canFlip());
		assertEquals(deck[28], game.GetTopCard(DISCARD_STACK3));
		assertEquals(8, game.GetStackSize(DISCARD_STACK1));
	}

	@Test
	void aWinNeedsTheApexGoneAndEmptyPiles()
	{
		PyramidState	game = dealt(DealtUser.PLAY);

		game.flipCard(DISCARD_STACK1);
		game.RemovePyramidCard(0);
		assertFalse(game.Winner());
		game.RemoveDiscardTop(DISCARD_STACK1);
		assertTrue(game.Winner());
		assertTrue(game.gameOver());
		// Two cards removed score 2, plus 100 for the win.
		assertEquals(2 + 100, game.GetScore());
	}

	@Test
	void aMoveRemainsWhileAStockCardPairOrKingPlays()
	{
		PyramidState	game = dealt(DealtUser.PLAY);
		// This is the state's own array, so writing into it plants cards for the checks below.
		int				pyramid[] = game.m_nCardsInPyramid;

		game.RemovePyramidCard(21);
		game.RemovePyramidCard(22);
		game.RemovePyramidCard(23);
		for (int i = 0; i < 8; i++)
		{
			assertTrue(game.ThereIsAMoveRemaining());
			flip(game);
		}
		// The game ends only when ThereIsAMoveRemaining finds no move, not when the stock runs
		// out.
		assertFalse(game.gameOver());
		assertFalse(game.ThereIsAMoveRemaining());
		assertTrue(game.gameOver());

		// An uncovered King, a pair in the pyramid, and a pile top with a pyramid card.
		int		cards[][] = {{26, 12}, {15, 6}, {24, 10}};

		// deck() codes the first card of value v as v - 1, so 12 is a K and 6 is a 7, which pairs
		// with the 6 dealt at 16; 10 is a J, which pairs with pile 2's top card, a 2.
		for (int i = 0; i < cards.length; i++)
		{
			int		saved = pyramid[cards[i][0]];

			pyramid[cards[i][0]] = cards[i][1];
			assertTrue(game.ThereIsAMoveRemaining());
			// Restored each time so that every case stands alone.
			pyramid[cards[i][0]] = saved;
		}

		// Two pile tops: the Q under pile 1's 3, with pile 3's A.
		game.RemoveDiscardTop(DISCARD_STACK1);
		assertTrue(game.ThereIsAMoveRemaining());
	}

	@Test
	void aDealStartsAGameOrTheNextLevel()
	{
		int				deck[] = DealtUser.PLAY;
		PyramidState	game = new PyramidState(new DealtUser(deck));

		// A new state counts as over until its first deal.
		assertTrue(game.gameOver());
		game.dealCards(true);
		assertFalse(game.gameOver());
		assertEquals(1, game.m_nLevel);
		assertEquals(deck[27], game.GetPyramidCard(27));
		assertEquals(deck[51], game.GetTopCard(DECK_STACK));
		assertEquals(24, game.GetStackSize(DECK_STACK));

		game.RemovePyramidCard(27);
		game.flipCard(DISCARD_STACK1);
		// A level deal keeps the score but clears the piles and deals a full pyramid and stock
		// again.
		game.dealCards(false);
		assertEquals(2, game.m_nLevel);
		assertEquals(1, game.GetScore());
		assertEquals(deck[27], game.GetPyramidCard(27));
		assertEquals(0, game.GetStackSize(DISCARD_STACK1));
		assertEquals(24, game.GetStackSize(DECK_STACK));

		// A new game resets both the level and the score.
		game.dealCards(true);
		assertEquals(1, game.m_nLevel);
		assertEquals(0, game.GetScore());
	}

	@Test
	void playIsLocalWithoutANetworkBackend()
	{
		User	users[] = {new User(), new NetUser()};

		for (int i = 0; i < users.length; i++)
		{
			PyramidState		game = new PyramidState(users[i]);
			HashSet<Integer>	cards = new HashSet<Integer>();

			// Both kinds of user get the local backend, and a deal fills the pyramid and stock
			// with 52 distinct cards.
			assertTrue(game.m_sol instanceof PyramidLocal);
			game.dealCards(true);
			for (int j = 0; j < PyramidState.CARDS_IN_PYRAMID; j++)
				cards.add(game.GetPyramidCard(j));
			for (int j = 0; j < PyramidState.CARDS_IN_DECK; j++)
				cards.add(game.GetCard(DECK_STACK, j));
			assertEquals(52, cards.size());
		}
	}
}
