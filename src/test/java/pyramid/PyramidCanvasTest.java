/*
 * Plays PyramidCanvas end to end, opening it through Client.start with a DealtUser whose fixed
 * deck makes every card known. Each test posts real mouse-down events at sprite or layout
 * positions and waits until the canvas is idle. It then checks the game state read by reflection,
 * the sprites' places and the commands sent to the host. Positions come from m_nDataFile, the
 * layout the canvas loaded, rather than from fixed pixels, and @AfterEach destroys the canvas so
 * that its threads stop.
 */
package pyramid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pyramid.backend.PyramidState.IN_PYRAMID;

import inknet.Client;

import java.awt.Event;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pyramid.backend.DealtUser;
import pyramid.backend.PyramidState;
import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.CardSprite;
import sprite.Sprite;

/**
 * Plays through PyramidCanvas as Client joins it, clicking where pyramid.dat
 * lays the cards and buttons out.
 */
class PyramidCanvasTest
{
	/**
	 * Indexes into the canvas's sprite array for the buttons and panels that the tests click or
	 * check.
	 */
	static final int	START = 5, SURRENDER = 6, START_PANEL = 83, SELECTION = 84,
						SURRENDER_PANEL = 85, YES = 86, NO = 87, END_PANEL = 89, CASINO = 91;

	/**
	 * Counts the events queued and handled, so that a test can wait until the
	 * game is idle.
	 */
	static class PlayCanvas extends PyramidCanvas
	{
		final AtomicInteger	queued = new AtomicInteger(), handled = new AtomicInteger();

		public void setEvent(Event evt)
		{
			// Counted before queueing, so idle cannot see equal counts between posting an event
			// and handling it.
			queued.incrementAndGet();
			super.setEvent(evt);
		}

		public boolean processEvent()
		{
			// Counted only after the whole handling returns, so idle also waits out any pauses
			// inside it.
			super.processEvent();
			handled.incrementAndGet();
			return true;
		}

		int data(int n)
		{
			return m_nDataFile[n];
		}

		Sprite sprite(int n)
		{
			return (Sprite)m_sprites[n];
		}

		boolean idle()
		{
			// Only AnimateSprites can be busy; any one of them gliding or looping keeps the game
			// from being idle.
			for (int i = 0; i < m_sprites.length; i++)
			{
				if ((m_sprites[i] instanceof AnimateSprite) && ((AnimateSprite)m_sprites[i]).Animating())
					return false;
			}
			return queued.get() == handled.get();
		}
	}

	DealtUser	user;
	PlayCanvas	canvas;

	@AfterEach
	void close()
	{
		canvas.destroy();
	}

	void start(int deck[]) throws Exception
	{
		user = new DealtUser(deck);
		canvas = new PlayCanvas();
		canvas.setSize(640, 450);
		Client.start(canvas, user);
	}

	void deal(int deck[]) throws Exception
	{
		start(deck);
		click(START);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms and fails the test after 30 seconds.
		long	end = System.currentTimeMillis() + 30000;

		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	PyramidState game() throws Exception
	{
		Field	field = PyramidCanvas.class.getDeclaredField("game");

		field.setAccessible(true);
		return (PyramidState)field.get(canvas);
	}

	int data(int n)
	{
		return canvas.data(n);
	}

	Sprite sprite(int n)
	{
		return canvas.sprite(n);
	}

	boolean enabled(int n)
	{
		return ((ButtonSprite)sprite(n)).enabled();
	}

	void clickAt(int x, int y) throws InterruptedException
	{
		// postEvent goes through AWT's Java 1.0 dispatch to mouseDown, which queues the event like
		// a real click.
		canvas.postEvent(new Event(canvas, 0, Event.MOUSE_DOWN, x, y, 0, 0));
		waitFor(canvas::idle);
	}

	void click(int n) throws InterruptedException
	{
		// Five pixels in from the sprite's top-left corner, so the click lands inside it.
		clickAt(sprite(n).getX() + 5, sprite(n).getY() + 5);
	}

	int cardX(int index) throws Exception
	{
		// Starting from data(4) at the apex, each row moves left by data(6) and each column right
		// by data(7); index 4, at row 2 col 1, sits at data(4) - 2 * data(6) + data(7).
		return data(4) - game().GetRow(index) * data(6) + game().GetCol(index) * data(7);
	}

	int cardY(int index) throws Exception
	{
		return data(5) + game().GetRow(index) * data(8);
	}

	/**
	 * A pyramid card by its index, at the part that the next row leaves bare.
	 */
	void clickCard(int index) throws Exception
	{
		clickAt(cardX(index) + 25, cardY(index) + 20);
	}

	/**
	 * The stock (0) or a pile (1-3).
	 */
	void clickHand(int hand) throws Exception
	{
		// Hand h takes its x from data(9 + 2h) and its y from data(10 + 2h): the stock uses
		// data(9) and data(10), and pile 3 uses data(15) and data(16).
		clickAt(data(9 + 2 * hand) + 10, data(10 + 2 * hand) + 30);
	}

	void surrender() throws Exception
	{
		click(SURRENDER);
		click(YES);
	}

	@Test
	void startDealsThePyramidRowByRowAndTheStock() throws Exception
	{
		deal(DealtUser.PLAY);
		assertEquals(List.of("DEAL"), user.commands);
		// Pyramid card i is sprite 20 + i, and its hand records its row.
		for (int i = 0; i < PyramidState.CARDS_IN_PYRAMID; i++)
		{
			CardSprite	cs = (CardSprite)sprite(20 + i);

			assertTrue(cs.visible());
			assertEquals(game().GetRow(i), cs.hand());
			assertEquals(cardX(i), cs.getX());
			assertEquals(cardY(i), cs.getY());
		}
		// Stock card i is sprite 48 + i, in hand 0 at place i; 52 - 28 leaves 24 cards in the
		// stock.
		for (int i = 0; i < PyramidState.CARDS_IN_DECK; i++)
		{
			assertEquals(0, ((CardSprite)sprite(48 + i)).hand());
			assertEquals(i, ((CardSprite)sprite(48 + i)).card());
		}
		assertEquals(24, game().GetStackSize(PyramidState.DECK_STACK));
		assertFalse(sprite(START_PANEL).visible());
		assertTrue(enabled(SURRENDER));
		assertFalse(enabled(START));
	}

	@Test
	void aClickOnTheStockFlipsOneCardOntoEachPile() throws Exception
	{
		deal(DealtUser.PLAY);
		clickHand(0);
		// One flip takes three cards from the stock's top, so 24 becomes 21.
		assertEquals(21, game().GetStackSize(PyramidState.DECK_STACK));
		for (int h = 1; h <= 3; h++)
		{
			// The stock's top three cards, sprites 69 to 71, move one to each pile.
			CardSprite	cs = (CardSprite)sprite(68 + h);

			assertEquals(1, game().GetStackSize(h));
			assertEquals(h, cs.hand());
			assertEquals(data(9 + 2 * h), cs.getX());
			assertEquals(data(10 + 2 * h), cs.getY());
		}
	}

	@Test
	void aKingGoesAloneAndAPairOfThirteenTogether() throws Exception
	{
		deal(DealtUser.PLAY);
		// In PLAY the bottom row, 21 to 27, is K A Q 2 3 4 5: the K alone scores 1, and the A and
		// Q make 13 for 2 more.
		clickCard(21);
		assertEquals(IN_PYRAMID, game().GetPyramidCard(21));
		assertEquals(1, game().GetScore());

		clickCard(22);
		clickCard(23);
		assertEquals(IN_PYRAMID, game().GetPyramidCard(22));
		assertEquals(IN_PYRAMID, game().GetPyramidCard(23));
		assertEquals(3, game().GetScore());

		// The J on pile 1 goes with the 2.
		clickHand(0);
		clickCard(24);
		clickHand(1);
		assertEquals(IN_PYRAMID, game().GetPyramidCard(24));
		assertEquals(0, game().GetStackSize(1));
		assertEquals(5, game().GetScore());
	}

	@Test
	void pickingAgainOrANonMatchClearsThePick() throws Exception
	{
		deal(DealtUser.PLAY);
		clickCard(22);
		assertTrue(sprite(SELECTION).visible());
		clickCard(22);
		assertFalse(sprite(SELECTION).visible());

		// The 2 and 3 sum to 5, so the pick clears and the 3 stays.
		clickCard(24);
		assertTrue(sprite(SELECTION).visible());
		clickCard(25);
		assertFalse(sprite(SELECTION).visible());
		assertEquals(DealtUser.PLAY[25], game().GetPyramidCard(25));
		assertEquals(0, game().GetScore());
	}

	@Test
	void aClearedPyramidWinsAndDealsTheNextLevel() throws Exception
	{
		// Row by row from the bottom up, so each card is uncovered when it is clicked; within a
		// row any K comes first and neighbours pair off.
		int		order[] = {21, 22, 23, 24, 25, 26, 27, 15, 16, 17, 18, 19, 20, 10, 11, 12, 13, 14,
						   6, 7, 8, 9, 3, 4, 5, 1, 2, 0};

		deal(DealtUser.WIN);
		for (int i = 0; i < order.length; i++)
			clickCard(order[i]);
		waitFor(() -> (user.commands.size() == 2) && canvas.idle());

		assertEquals(List.of("DEAL", "DEAL"), user.commands);
		assertEquals(2, game().m_nLevel);
		// Each of the 28 cards scores 1, and the win adds 100.
		assertEquals(28 + 100, game().GetScore());
		// The next level redeals the same fixed deck, so the apex is WIN[0] again.
		assertEquals(DealtUser.WIN[0], game().GetPyramidCard(0));
		assertTrue(enabled(SURRENDER));
		// -1 is DealtUser's starting value, so no cash-out was sent.
		assertEquals(-1, user.cashedOut);
	}

	@Test
	void noMoveLeftLosesAndCashesOutTheScore() throws Exception
	{
		deal(DealtUser.PLAY);
		clickCard(21);
		clickCard(22);
		clickCard(23);
		// Eight flips empty the 24-card stock; with the K, A and Q gone no move is left, and the
		// score of 3 is cashed out.
		for (int i = 0; i < 8; i++)
			clickHand(0);
		assertEquals(3, user.cashedOut);

		// A click cuts the message short, and the hidden Start button deals nothing.
		click(START);
		waitFor(() -> sprite(END_PANEL).visible() && canvas.idle());
		assertEquals(List.of("DEAL"), user.commands);
	}

	@Test
	void surrenderAsksAndOnlyYesEndsTheGame() throws Exception
	{
		deal(DealtUser.PLAY);
		click(SURRENDER);
		assertTrue(sprite(SURRENDER_PANEL).visible());
		// No closes the panel and leaves the game running.
		click(NO);
		assertFalse(sprite(SURRENDER_PANEL).visible());
		assertTrue(enabled(SURRENDER));
		clickCard(21);
		assertEquals(1, game().GetScore());

		surrender();
		assertEquals(List.of("DEAL", "SURRENDER"), user.commands);
		assertFalse(sprite(SURRENDER_PANEL).visible());
		assertTrue(sprite(END_PANEL).visible());
		assertTrue(enabled(CASINO));
		assertTrue(game().gameOver());
	}

	@Test
	void theCasinoButtonReturnsToTheStartScreen() throws Exception
	{
		deal(DealtUser.PLAY);
		surrender();
		click(CASINO);
		assertEquals(List.of("DEAL", "SURRENDER", "casino"), user.commands);
		assertFalse(sprite(END_PANEL).visible());
		assertTrue(sprite(START_PANEL).visible());
		assertTrue(enabled(START));
	}

	@Test
	void destroySendsEnd() throws Exception
	{
		start(DealtUser.PLAY);
		canvas.destroy();
		assertEquals(List.of("end"), user.commands);
	}

	@Test
	void flipsAndRemovalsKeepTheSpritesInStep() throws Exception
	{
		deal(DealtUser.PLAY);
		for (int i = 0; i < 5; i++)
			clickHand(0);
		// Sprites 48 to 71 are the cards first dealt to the stock; those now on a pile sit one
		// pixel further right for every four cards below them, so place 4 is at x + 1.
		for (int i = 48; i < 72; i++)
		{
			CardSprite	cs = (CardSprite)sprite(i);
			int			h = cs.hand();

			if (h != 0)
			{
				assertEquals(data(9 + 2 * h) + cs.card() / 4, cs.getX());
				assertEquals(data(10 + 2 * h), cs.getY());
			}
		}

		// The pick on the A follows it when removing the K shifts it down a slot.
		clickCard(22);
		// Sprite 41 is the K's sprite as dealt, 20 + 21.
		canvas.RemoveCard(IN_PYRAMID, 41);
		waitFor(canvas::idle);
		clickCard(23);
		// The Q pairs with the A, which is still picked, so the score is the K's 1 plus 2.
		assertEquals(IN_PYRAMID, game().GetPyramidCard(22));
		assertEquals(3, game().GetScore());
	}
}
