/*
 * Runs the screen side of a pyramid solitaire game on a sprite canvas. It loads layout numbers and
 * images into a fixed sprite table, deals and animates the cards, turns mouse clicks into moves on
 * a PyramidState, and steps each round through the state machine held in state. Saved events reach
 * processEvent, which passes them to handleMouseDown and handleMouseMove. nextFrame runs on every
 * animation frame: it counts down the end-of-round message and releases code waiting on
 * animations. Card sprites in slots 20-71 are rotated as cards move, and spriteCards is shifted
 * with them under the same lock that nextFrame holds.
 */
package pyramid;

import inknet.User;

import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

import pyramid.backend.PyramidDeck;
import pyramid.backend.PyramidState;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.CardSprite;
import sprite.GameCanvas;
import sprite.NumberSprite;
import sprite.Sprite;
import sprite.SpriteBase;

public class PyramidCanvas extends GameCanvas {
	/**
	 * Sprite slot indexes into m_sprites sit in one block with state codes, hand codes and sound
	 * indexes. Equal values here only mean something within their own kind: 6 is both a sprite
	 * slot and STATE_SURRENDER. Card sprites fill slots 20 through 71, that is FIRST_CARD_SPRITE
	 * plus the 52 cards.
	 */
	private final int
		  BACKGROUND_SPRITE  = 0,
		  DEALER_SPRITE      = 2,
		  BANK_SPRITE        = 3,
		  START_BUTTON       = 5,
		  SHADOW_OFFSET      = 5,
		  SURRENDER_BUTTON   = 6,
		  SPRITE_6           = 6,

	      SCORE_SPRITE       = 9,

		  FIRST_CARD_SPRITE  = 20,
		  TEMP_SPRITE        = 79,
		  START_PANEL_SPRITE = 83,
		  SELECTION_SPRITE   = 84,
		  SURRENDER_PANEL_SPRITE = 85,
		  SURRENDER_YES_BUTTON = 86,
		  SURRENDER_NO_BUTTON = 87,
		  OUTCOME_SPRITE     = 88,
		  END_PANEL_SPRITE   = 89,
		  AGAIN_BUTTON       = 90,
		  CASINO_BUTTON      = 91,
		  SPRITE_COUNT       = 92,
		  HAND_DECK          =  0,
		  STATE_GATHERING    =  4,
		  STACK_3            =  3,
		  STACK_1            =  1,
		  STACK_2            =  2,
		  STATE_SURRENDER    =  6,
		  NONE               = -1,
		  STATE_END_BUTTONS  =  7,
		  STATE_8            =  8,
		  SOUND_DEAL         =  0,
		  SOUND_MATCH        =  1;

	/**
	 * Layout coordinates read from the data file in setImages. They stay zero until setImages runs
	 * with both the data and a game present.
	 */
	private int
		  discardX           =  0,
		  discardY           =  0,
		  deckX              =  0,
		  deckY              =  0,

		  dealerX            =  0,
		  dealerY            =  0,

		  selectOffsetX      =  0,
		  selectOffsetY      =  0,

		  pyramidX           =  0,
		  pyramidY           =  0,
		  rowStepX           =  0,
		  colStepX           =  0,
		  rowStepY           =  0;

	/**
	 * The state codes used by state, together with the gathering, surrender and end-button codes
	 * above. handleMouseDown also sets state to 3 while the deck is being flipped.
	 */
	private final int
		  CARD_COUNT        = 52,

		  STATE_IDLE        =  0,
		  STATE_DEALING     =  1,
		  STATE_PLAYING     =  2;

	/**
	 * Declared volatile so that mouseDown sees writes made on another thread. It reads this value
	 * to swallow clicks while cards are being dealt or gathered.
	 */
	volatile
	/******************************************************
	 * These will be protected from concurrent access.
	 ******************************************************/
	int				state = STATE_IDLE;
	/**
	 * Created fresh by initGame. processEvent ignores every event until it exists.
	 */
	private PyramidState	game = null;

	/**
	 * The button under the pointer. handleMouseMove resets it when the pointer leaves.
	 */
	private SpriteBase		hoverSprite = null;
	/**
	 * Base positions of each hand, indexed by hand code: 0 is the deck and 1-3 are the three
	 * stacks. layoutCard offsets the cards from these.
	 */
	private int[]			handX, handY;
	/**
	 * Maps a card sprite slot, minus FIRST_CARD_SPRITE, to the card index that slot shows.
	 * RemoveCard and moveCardsToStack shift it together with m_sprites so the two stay aligned,
	 * and each DealCards rebuilds it.
	 */
	private int[]			spriteCards;
	private int				cardWidth, cardHeight;

	/**
	 * Set by a winning endRound so that DoPostWinLossMessage deals again instead of showing the
	 * end buttons.
	 */
	private boolean			wonRound = false;
	/**
	 * selectedSprite is NONE when nothing is selected. selectedStack is NONE both then and when
	 * the selected card is in the pyramid; otherwise it is the stack (1-3) that holds the card.
	 */
	private int				selectedStack, selectedSprite;
	/**
	 * Frames left before nextFrame posts EndMessageDone: 50 after a win, 200 after a loss. A click
	 * while idle cuts it to 25.
	 */
	private int				messageTimer = 0;

	/**
	 * Handles a click on a card, where stack is NONE for a pyramid card or 1-3 for a stack top.
	 * With no selection, a King is removed on its own and any other card becomes the selection.
	 * With a selection, clicking the same card deselects it, a valid pair is removed, and any
	 * other card just clears the selection. After each removal the score is refreshed. The round
	 * then ends as a win if the game reports one, or as a loss if no move remains.
	 */
	public void TryToMatchSelection (int stack, int sprite)
	{
		/**
		 * Make sure this type of selection is possible.
		 */
		if ( game.CanSelectThisCard( stack, cardOf(sprite)) )
		{
			/**
			 * If there isn't already a selection, select this card,
			 * but not if it's a King.
			 */
			if (selectedSprite == NONE)
			{
				/**
				 * If it can't be removed alone, check to see if it's a King.
				 */
				if ( !game.IsAKing (stack, cardOf(sprite)) )
				{
					// The highlight is placed at the card's position plus the offset from the data
					// file.
					selectedStack = stack;
					selectedSprite = sprite;
					m_sprites[SELECTION_SPRITE].setPosition( ((Sprite)m_sprites[selectedSprite]).getX() + selectOffsetX, ((Sprite)m_sprites[selectedSprite]).getY() + selectOffsetY );
					m_sprites[SELECTION_SPRITE].show(true);
				}
				else
				{
					playSound (SOUND_MATCH);
					RemoveCard (stack, sprite);
					((NumberSprite)m_sprites[SCORE_SPRITE]).setNumber (game.GetScore());

					/**
					 * See if we won
					 */
					if (game.Winner())
					{
						// m_bWaiting is set before waitAnimation() so that nextFrame can clear it
						// once nothing is animating. Only after that does endRound show the
						// outcome.
						m_bWaiting	= true;
						waitAnimation();
						endRound(0);
					}
					else
					{
						/**
						 * Check to see if there are any more moves left.
						 */
						if (!game.ThereIsAMoveRemaining())
						{
							m_bWaiting	= true;
							waitAnimation();
							// Outcome 1 is the loss path: it shows the loss frame and cashes out
							// the current score.
							endRound(1);
						}
					}
				}
			}
			/**
			 * There is already a selection, so see if it can be removed.
			 */
			else
			{
				/**
				 * Check to see if they've reselected the selection sprite.  If so,
				 * unselect it.
				 */
				if ((sprite == selectedSprite) && (stack == selectedStack))
					clearSelection();

				/**
				 * Otherwise, try removing the pair.
				 */
				else if ( game.PairCanBeRemoved ( selectedStack, cardOf(selectedSprite), stack, cardOf(sprite)) )
				{
					m_sprites[SELECTION_SPRITE].show (false);
					playSound (SOUND_MATCH);
					// The clicked card is removed first, then the selected one. RemoveCard shifts
					// later sprites down and adjusts selectedSprite to match, so the second call
					// still finds the selected card. For example, removing sprite 30 while 35 is
					// selected leaves the selected card in slot 34.
					RemoveCard (stack, sprite);
					RemoveCard (selectedStack, selectedSprite);
					((NumberSprite)m_sprites[SCORE_SPRITE]).setNumber (game.GetScore());
					// Reset after both removals, because RemoveCard may have rewritten
					// selectedSprite.
					selectedSprite = NONE;
					selectedStack = NONE;

					/**
					 * See if we won
					 */
					if (game.Winner())
					{
						m_bWaiting	= true;
						waitAnimation();
						endRound(0);
					}
					else
					{
						/**
						 * Check to see if there are any more moves left.
						 */
						if (!game.ThereIsAMoveRemaining())
						{
							m_bWaiting	= true;
							waitAnimation();
							endRound(1);
						}
					}
				}
				else
				{
					/**
					 * They picked a non-match, so just clear the selection.
					 */
					clearSelection();
				}
			}
		}
	}

	/**
	 * Closes the prompt opened by showSurrenderPrompt and disables both of its buttons.
	 */
	private void hideSurrenderButtons()
	{
		m_sprites[SURRENDER_PANEL_SPRITE].show(false);
		((ButtonSprite)m_sprites[SURRENDER_YES_BUTTON]).enable(false);
		((ButtonSprite)m_sprites[SURRENDER_NO_BUTTON]).enable(false);
	}

	/**
	 * Ends a round with outcome 0 for a win, 1 for a loss or 2 for a surrender. Every path first
	 * clears the selection, disables the surrender button and sets state to idle. The surrender
	 * path may then move state on to the end buttons.
	 */
	private void endRound (int outcome)
	{
		state	= STATE_IDLE;
		selectedStack = NONE;
		selectedSprite = NONE;
		m_sprites[SELECTION_SPRITE].show(false);
		((ButtonSprite)m_sprites[SURRENDER_BUTTON]).enable(false);

		switch (outcome)
		{
			case 0:
				wonRound	= true;
				// nextFrame counts this down only while game.gameOver() is true. It then posts
				// EndMessageDone, which DoPostWinLossMessage answers by dealing again after a win.
				messageTimer	= 50;
				((AnimateSprite)m_sprites[OUTCOME_SPRITE]).setFrame(0);
				m_sprites[OUTCOME_SPRITE].show(true);
				playSound (2);
				break;

			case 1:
				/**
				 * All of the following make the player lose.
				 */
				wonRound	= false;
				// A loss waits 200 frames, four times the win delay, before DoPostWinLossMessage
				// can show the end buttons.
				messageTimer	= 200;
				((AnimateSprite)m_sprites[OUTCOME_SPRITE]).setFrame(1);
				m_sprites[OUTCOME_SPRITE].show(true);
				m_user.cashOut(game.GetScore());
				break;

			case 2:
				wonRound	= false;

				/**
				 * They gave up, so just treat it as if they have
				 * no more moves.
				 */
				game.surrender();

				/**
				 * Without the end-of-game panel, go straight back to the start screen.
				 */
				if (m_sprites[END_PANEL_SPRITE] != null)
				{
					// A surrender skips the message timer and goes straight to the end buttons,
					// where handleMouseDown waits for Again or Casino.
					showEndButtons();
					state	= STATE_END_BUTTONS;
				}
				else
				{
					m_sprites[START_PANEL_SPRITE].show(true);
					((ButtonSprite)m_sprites[START_BUTTON]).enable(true);
				}
				break;
		}
	}

	/**
	 * Forgets the current selection without changing the game state.
	 */
	private void clearSelection()
	{
		selectedStack = NONE;
		selectedSprite = NONE;
		m_sprites[SELECTION_SPRITE].show(false);
	}

	/**
	 * Handles the event saved in m_saveEvent, but only once a game exists. It returns true for
	 * every event.
	 */
	public boolean processEvent()
	{
		if ((game != null) && (m_saveEvent != null))
		{
			Event evt = m_saveEvent;

			if (evt.id == Event.MOUSE_DOWN)
			{
				// The busy cursor covers the whole click, which may run a full gather and deal
				// with their waits.
				waitCursor();
				handleMouseDown(evt);
				normalCursor();
			}
			else if (evt.id == Event.MOUSE_MOVE)
			{
				handleMouseMove(evt);
			}
			else if ((evt.id == Event.ACTION_EVENT) && (evt.arg instanceof String))
			{
				// nextFrame posts EndMessageDone when messageTimer runs out. EndGame instead hides
				// the outcome and shows the end buttons at once.
				if (((String)evt.arg).equals ("EndMessageDone"))
				{
					DoPostWinLossMessage();
				}
				else if (((String)evt.arg).equals ("EndGame"))
				{
					m_sprites[OUTCOME_SPRITE].show(false);
					showEndButtons();
				}
			}
		}

		return(true);
	}

	/**
	 * Removes one card from the game and sends its sprite to the discard position. A stack of NONE
	 * means a pyramid card, found by its card index. Otherwise the top of that stack is removed
	 * and the sprite is given hand NONE, so the deck and stack layout loops no longer touch it.
	 */
	public void RemoveCard(int stack, int sprite)
	{
		if (stack == NONE)
			game.RemovePyramidCard( cardOf(sprite) );
		else
		{
			game.RemoveDiscardTop(stack);
			((CardSprite)m_sprites[sprite]).setHand (NONE, NONE);
		}

		CardSprite	cs = (CardSprite)m_sprites[sprite];

		// The slots and spriteCards are rotated under the canvas lock, so nextFrame, which holds
		// the same lock, cannot run while they are half shifted.
		synchronized (this)
		{
			/**
			 * Move the removed card to the end of its group: pyramid
			 * cards are sprites 20-47, deck cards are sprites 48-71.
			 */
			int	cd = cardOf(sprite);
			// The removed sprite goes to the last slot of its group, and every slot after it moves
			// down one. For example, removing sprite 30 copies slots 31-47 into 30-46 and puts the
			// card in 47.
			int	last = 71;

			if (sprite < 48)
				last = 47;
			for (int i = sprite; i < last; i++)
			{
				m_sprites[i]	= m_sprites[i + 1];
				spriteCards[i - FIRST_CARD_SPRITE] = spriteCards[i + 1 - FIRST_CARD_SPRITE];
			}
			m_sprites[last]	= cs;
			spriteCards[last - FIRST_CARD_SPRITE] = cd;

			// selectedSprite follows the shift. A selection after the removed slot, within the
			// same group, moves down one. A selection on the removed card itself follows it to the
			// last slot.
			if ((selectedSprite > sprite) &&
				(selectedSprite <= last))
			{
				selectedSprite--;
			}
			else if (selectedSprite == sprite)
				selectedSprite	= last;
		}

		// Restores the shadow that was cleared during dealing before the card slides to the
		// discard position.
		cs.setShadowOffset (SHADOW_OFFSET, SHADOW_OFFSET);
		cs.setDestination (discardX, discardY, 12);
	}

	/**
	 * Returns the card index for a card sprite slot; slot 25, for example, reads spriteCards[5].
	 * It is valid only for slots 20-71.
	 */
	private int cardOf (int spriteNum)
	{
		return(spriteCards[spriteNum - FIRST_CARD_SPRITE]);
	}

	private void showEndButtons()
	{
		m_sprites[END_PANEL_SPRITE].show(true);
		((ButtonSprite)m_sprites[AGAIN_BUTTON]).enable(true);
		((ButtonSprite)m_sprites[CASINO_BUTTON]).enable(true);
	}

	/**
	 * Runs after game.flipCard(stack) to move the sprites of newly flipped deck cards onto that
	 * stack. start is the deck size after the flip, so deck sprites whose index c is at least
	 * start are the flipped ones. Each of these is rotated to slot 71, shown with the game's card
	 * for its stack position, and given that hand. Sprites already on a stack are laid out again
	 * with animation.
	 */
	private void moveCardsToStack (int stack)
	{
		int start = game.GetStackSize(HAND_DECK);
		int startingStackSize = game.GetStackSize(stack);
		int	i = 48;		// First deck card sprite

		do
		{
			CardSprite	 csp = ((CardSprite)m_sprites[i]);

			if (csp.hand() == HAND_DECK)
			{
				int c = csp.card();

				if (c >= start)
				{
					synchronized (this)
					{
						int	cd = cardOf(i);

						for (int j = i; j < 71; j++)
						{
							spriteCards[j - FIRST_CARD_SPRITE] = spriteCards[j + 1 - FIRST_CARD_SPRITE];
							m_sprites[j]	= m_sprites[j + 1];
						}
						m_sprites[71]		= csp;

						spriteCards[71 - FIRST_CARD_SPRITE] = cd;
					}

					// The position on the stack is counted from the sizes after the flip. Example:
					// the deck goes from 24 to 23 and the stack from 0 to 1, giving start 23 and
					// startingStackSize 1, so card 23 lands at 0 + 1 - 1 = 0.
					int		pos = (c - start) + (startingStackSize - 1);

					// The moved sprite now sits in slot 71, so that is the slot shown. When the
					// loop later reaches 71, its new hand sends it through layoutCard.
					showCard (71, game.GetCard (stack, pos));
					csp.setHand (stack, pos);

					// The next card has shifted into this slot, so check it without advancing.
					continue;
				}
			}
			else if ((csp.hand() >= STACK_1) && (csp.hand() <= STACK_3))
			{
				layoutCard (csp, true);
			}

			i++;
		}
		while (i < 72);
	}

	/**
	 * Ends the running game before the base canvas is torn down.
	 */
	public  void destroy()
	{
		if (game != null)
			game.endGame();
		super.destroy();
	}

	/**
	 * Tracks which enabled button is under the pointer. If the current hover is still under the
	 * pointer, the call stops early. Otherwise the old hover button goes back to state 1, or a
	 * hover that is not a button is hidden, and the six buttons are scanned for a new hover.
	 */
	private boolean handleMouseMove (Event evt)
	{
		if (hoverSprite != null)
		{
			if (hoverSprite.hittest (evt.x, evt.y))
				return(true);

			if (hoverSprite instanceof ButtonSprite)
			{
				if (((ButtonSprite)hoverSprite).enabled())
					((ButtonSprite)hoverSprite).setState (1);
			}
			else
				hoverSprite.show (false);

			hoverSprite		= null;

			normalCursor();
		}

		// Start and surrender share one position, so their enabled flags decide which one lights
		// up. The loop does not stop at a hit, so of two overlapping enabled buttons, the later
		// one in this list becomes the hover.
		int		spriteList[] = {START_BUTTON, SURRENDER_BUTTON, SURRENDER_YES_BUTTON, SURRENDER_NO_BUTTON, CASINO_BUTTON, AGAIN_BUTTON};

		for (int i = 0; i < spriteList.length; i++)
		{
			if (m_sprites[spriteList[i]] instanceof ButtonSprite)
			{
				ButtonSprite	bs = (ButtonSprite)m_sprites[spriteList[i]];

				if (bs.enabled() &&
					bs.hittest (evt.x, evt.y))
				{
					bs.setState (2);
					hoverSprite		= bs;
					handCursor();
				}
			}
		}

		return(true);
	}

	/**
	 * Shows card sprite num with the face for card index cd. NONE gives the pair (1, 0), the same
	 * pair gatherAllCards sets.
	 */
	private void showCard (int num, int cd)
	{
		int		card;
		int		suit;

		if (cd == NONE)
		{
			card	= 0;
			suit	= 1;
		}
		else
		{
			// Maps the suit number from PyramidDeck onto the sprite's own suit order. An
			// unexpected value falls back to 1.
			switch (PyramidDeck.cardSuit(cd))
			{
				case 0:
					suit	= 2;
					break;

				case 1:
					suit	= 0;
					break;

				case 2:
					suit	= 3;
					break;

				case 3:
					suit	= 1;
					break;

				default:
					suit	= 1;
					break;
			}

			// The rank runs from 1 to 13 by position within the suit; cd 25, for example, gives 25
			// % 13 + 1 = 13.
			card = cd % 13 + 1;
		}

		CardSprite	cs = (CardSprite)m_sprites[num];

		cs.setCard (suit, card);
		cs.show (true);
	}

	private void hideEndButtons()
	{
		m_sprites[END_PANEL_SPRITE].show(false);
		((ButtonSprite)m_sprites[AGAIN_BUTTON]).enable(false);
		((ButtonSprite)m_sprites[CASINO_BUTTON]).enable(false);
	}

	/**
	 * Falls back to pyramid.dat when no parameter string is given, sizes the sprite table to
	 * SPRITE_COUNT slots, then loads the data file that setImages later reads.
	 */
	public void InitCanvas (URL urlParam, User user, String strParams, int nAudioVol)
	{
		super.InitCanvas (urlParam, user, strParams, nAudioVol);

		if ((strParams == null) || (strParams.length() == 0))
			m_strDataFile	= "pyramid.dat";

		m_sprites		= new SpriteBase[SPRITE_COUNT];
		loadDataFile (urlParam);
	}

	/**
	 * Turns betting off and replaces any previous PyramidState, ending the old one first.
	 */
	public boolean initGame()
	{
		m_bBetsActive		= false;

		if (game != null)
			game.endGame();

		game				= new PyramidState (m_user);

		return(true);
	}

	/**
	 * Places a deck or stack card from its hand's base position and its index within the hand.
	 * Every four cards add one pixel: index 9 sits 2 pixels right, and a deck card also 2 pixels
	 * up. A card already in place is left alone; otherwise it either jumps or slides.
	 */
	private void layoutCard (CardSprite cs, boolean animatePlacement)
	{
		int		h = cs.hand();
		int		c = cs.card();

		int		x	= handX[h];
		int		y	= handY[h];

		if ((h >= STACK_1) && (h <= STACK_3))
		{
			x += (c / 4);
		}
		else	// It's the skewed deck
		{
			x += (c / 4);
			y -= (c / 4);
		}

		if ((cs.getX() == x) && (cs.getY() == y))
			return;

		if (animatePlacement)
		{
			// The third argument grows by one for every 40 pixels of distance, on top of 2. A
			// 200-pixel move gives 200 / 40 + 2 = 7.
			cs.setDestination (
				x, y,
				(int)Math.sqrt ((x - cs.getX()) * (x - cs.getX()) +
								(y - cs.getY()) * (y - cs.getY())) / 40 + 2
				);
		}
		else
			cs.setPosition (x, y);
	}

	/**
	 * Reacts to the end of the outcome message. After a win, the cards are gathered and a new deal
	 * starts at once with play enabled. After a loss, the end buttons appear only if the game
	 * reports it is over.
	 */
	public void DoPostWinLossMessage()
	{
		m_sprites[OUTCOME_SPRITE].show(false);

		if (wonRound)
		{
			wonRound	= false;
			gatherAllCards();
			DealCards(false);

			state	= STATE_PLAYING;
			((ButtonSprite)m_sprites[SURRENDER_BUTTON]).enable(true);
		}
		else
		{
			if (game.gameOver())
			{
				showEndButtons();
				state	= STATE_END_BUTTONS;
			}
		}
	}

	/**
	 * Synchronized so that it cannot overlap the slot rotations in RemoveCard and
	 * moveCardsToStack, which hold the same lock.
	 */
	public synchronized void nextFrame()
	{
		if (game.gameOver())
		{
			if (messageTimer > 0)
			{
				messageTimer--;

				if (messageTimer == 0)
					setEvent (
						new Event (this,
							Event.ACTION_EVENT,
							"EndMessageDone")
						);
			}
		}

		super.nextFrame();

		// Callers set m_bWaiting before waitAnimation(). This block is the other half: it clears
		// the flag and calls notifyAll once no animated sprite other than the bank is still
		// moving.
		if (m_bWaiting)
		{
			boolean		waiting = false;

			for (int i = 0; i < m_sprites.length; i++)
				if ((m_sprites[i] != null) &&
					(i != BANK_SPRITE) &&
					(m_sprites[i] instanceof AnimateSprite) &&
					((AnimateSprite)m_sprites[i]).Animating())
				{
					waiting = true;
				}

			if (!waiting)
			{
				m_bWaiting	= false;

				notifyAll();
			}
		}
	}

	/**
	 * Starts a deal in the game, then sends the 28 pyramid sprites (slots 20-47) one at a time
	 * from the deck position to their rows. The face-down deck cards follow in the next slots,
	 * laid out on the skewed deck. The animate flag is passed only to the game.
	 */
	public void DealCards (boolean animate)
	{
		((AnimateSprite)m_sprites[DEALER_SPRITE]).setDestination (dealerX, dealerY, 15);

		m_sprites[START_PANEL_SPRITE].show(false);
		m_sprites[OUTCOME_SPRITE].show(false);
		game.dealCards(animate);
		messageTimer	= 0;
		((NumberSprite)m_sprites[SCORE_SPRITE]).setNumber (game.GetScore());

		m_user.runCommand ("DEAL");
		m_bWaiting		= true;
		waitAnimation();

		int		cardNum	= FIRST_CARD_SPRITE;

		// Set after the dealer's first move, so that mouseDown swallows clicks until the caller
		// switches to playing.
		state	= STATE_DEALING;

		// A new mapping for each deal: pyramid slot 20 + k maps to k, the index passed to
		// GetPyramidCard.
		spriteCards = new int[CARD_COUNT];

		/**
		 * Go across each row of the pyramid.
		 */
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col <= row; col++)
			{
				spriteCards[cardNum-FIRST_CARD_SPRITE]	= cardNum - FIRST_CARD_SPRITE;

				showCard (cardNum, game.GetPyramidCard (cardOf(cardNum)));
				CardSprite	cs = (CardSprite)m_sprites[cardNum];

				cs.setPosition (deckX, deckY);
				cs.setHand (row, col);
				cs.setShadowOffset (0, 0);

				int		tx, ty;

				// Each row starts rowStepX further left and rowStepY lower, and the columns step
				// right by colStepX. Example: row 2, column 1 lands at (pyramidX - 2*rowStepX +
				// colStepX, pyramidY + 2*rowStepY).
				tx = pyramidX + (-row * rowStepX) + (col * colStepX);
				ty = pyramidY + (row * rowStepY);

				cs.setDestination (
					tx, ty,
					 (int)Math.sqrt ((tx - cs.getX()) *
									 (tx - cs.getX()) +
									 (ty - cs.getY()) *
									 (ty - cs.getY())) / 40 + 2
					);

				resetDealerAnimation();
				playDealSound();
				cardNum++;
				// The pause spaces out the cards so each one gets its own deal sound and dealer
				// animation.
				sleep (140);
			}
		}

		m_bWaiting		= true;
		waitAnimation();
		((AnimateSprite)m_sprites[DEALER_SPRITE]).setDestination (dealerX, 450, 5);

		// cardNum is 48 here after the 28 pyramid cards, so the deck cards fill the slots from 48
		// upward.
		int	startCount = game.GetStackSize(HAND_DECK);
		for (int i = 0; i < startCount; i++)
		{
			CardSprite	cs = (CardSprite)m_sprites[cardNum];

			showCard (cardNum, NONE);
			cs.setHand (HAND_DECK , i);
			cs.setShadowOffset (0, 0);
			cs.setPosition (deckX, deckY);
			layoutCard (cs, true);

			cardNum++;
		}

		m_bWaiting			= true;
		waitAnimation();
		selectedSprite = NONE;
		selectedStack = NONE;
	}

	/**
	 * Restarts the dealer's animation for each card dealt. It is synchronized like nextFrame, so
	 * the settings change together between frames.
	 */
	private synchronized void resetDealerAnimation()
	{
		if (m_sprites[DEALER_SPRITE] != null)
		{
			AnimateSprite as;

			as = (AnimateSprite)m_sprites[DEALER_SPRITE];
			as.setFrameRate (2, 0);
			as.setFrame (0);
			as.setLoops (2);
			as.setFrameStep (-1, true);
		}
	}

	private void playDealSound()
	{
		playSound (SOUND_DEAL);
	}

	/**
	 * A bank action hides the bank sprite before normal handling. nextFrame also leaves that
	 * sprite out of its animation wait.
	 */
	public boolean action (Event evt, Object whatAction)
	{
		if ((whatAction instanceof String) &&
			((String)whatAction).equals("bank"))
		{
			if (m_sprites[BANK_SPRITE] != null)
				m_sprites[BANK_SPRITE].show(false);
		}

		return(super.action (evt, whatAction));
	}

	/**
	 * Clicks before initialisation are refused. Clicks while dealing or gathering are consumed
	 * here and do not reach the base canvas.
	 */
	public boolean mouseDown (Event evt, int nX, int nY)
	{
		if (!m_bInitDone)
			return(false);

		switch (state)
		{
			case STATE_DEALING:
			case STATE_GATHERING:
				return(true);
		}

		return(super.mouseDown (evt, nX, nY));
	}

	/**
	 * Waits for the panel image to load before showing the panel with its two buttons.
	 */
	private void showSurrenderPrompt()
	{
		((Sprite)m_sprites[SURRENDER_PANEL_SPRITE]).waitForImage (this);

		m_sprites[SURRENDER_PANEL_SPRITE].show(true);
		((ButtonSprite)m_sprites[SURRENDER_YES_BUTTON]).enable(true);
		((ButtonSprite)m_sprites[SURRENDER_NO_BUTTON]).enable(true);
	}

	/**
	 * Builds the sprite table from the image list and the integer data file, but does nothing
	 * unless both the data file and a game exist. Images are used in a fixed order: background,
	 * dealer, card faces, selection, outcome, start and surrender buttons, score digits, surrender
	 * panel, one shared yes/no image, start panel, end panel, again, casino. Data values are read
	 * in a matching fixed order through ofs, so the two must agree entry for entry.
	 */
	public void setImages (Image images[], Object clips[])
	{
		int		img	= 0;

		m_nTempSprite			= TEMP_SPRITE;
		m_clips					= clips;

		if ((m_nDataFile != null) && (game != null))
		{
			int		ofs = 0;

			deckX			= m_nDataFile[ofs++];
			deckY			= m_nDataFile[ofs++];

			discardX		= m_nDataFile[ofs++];
			discardY		= m_nDataFile[ofs++];

			pyramidX		= m_nDataFile[ofs++];
			pyramidY		= m_nDataFile[ofs++];

			rowStepX		= m_nDataFile[ofs++];
			colStepX		= m_nDataFile[ofs++];
			rowStepY		= m_nDataFile[ofs++];

			Rectangle	r	= bounds();

			setImageSize (r.width, r.height);

			handX = new int[PyramidState.NUM_STACKS];
			handY = new int[PyramidState.NUM_STACKS];

			handX[HAND_DECK] = m_nDataFile[ofs++];	// Deck
			handY[HAND_DECK] = m_nDataFile[ofs++];

			handX[STACK_1] = m_nDataFile[ofs++];	// Stack 1
			handY[STACK_1] = m_nDataFile[ofs++];

			handX[STACK_2] = m_nDataFile[ofs++];	// Stack 2
			handY[STACK_2] = m_nDataFile[ofs++];

			handX[STACK_3] = m_nDataFile[ofs++];	// Stack 3
			handY[STACK_3] = m_nDataFile[ofs++];

			selectOffsetX	= m_nDataFile[ofs++];
			selectOffsetY	= m_nDataFile[ofs++];

			/**
			 * Sprite 0:  The background.
	 	 	 */
			Sprite		sp = new Sprite();
			sp.setImage (images[img++]);
			m_sprites[BACKGROUND_SPRITE] = sp;

			/**
			 * Sprite 2:  The dealer.
	 	 	 */
			if (images[img] != null)
			{
				AnimateSprite	as;

				as = new AnimateSprite (images[img],
										m_nDataFile[ofs++],		// Frame width
										m_nDataFile[ofs++],		// Frame height
										null);

				dealerX			= m_nDataFile[ofs++];
				dealerY			= m_nDataFile[ofs++];

				as.setFrame (0);
				// The dealer starts at y 450, the same height that DealCards sends it back to
				// after the pyramid is dealt.
				as.setPosition (dealerX, 450);
				m_sprites[DEALER_SPRITE] = as;
			}
			img++;

			/**
			 * Load the deck of cards.
	 	 	 */
			int		cardNum		= FIRST_CARD_SPRITE;
			CardSprite	sprtCard	= new CardSprite();

			sprtCard.setImage (images[img++]);
			sprtCard.createShadow();
			sprtCard.show(false);
			cardWidth	= sprtCard.getWidth();
			cardHeight	= sprtCard.getHeight();

			m_sprites[cardNum++] =	sprtCard;
			// Slots 21-71 are filled with clones of the first card sprite.
			while (cardNum < FIRST_CARD_SPRITE + CARD_COUNT)
			{
				m_sprites[cardNum++] =
					sprtCard.clone(false);
			}

			/**
			 * The card selection sprite.
			 */
			Sprite	sp1 = new Sprite();
			sp1.setImage (images[img++]);
			sp1.show(false);
			m_sprites[SELECTION_SPRITE] = sp1;

			/**
			 * The outcome sprite.
			 */
			AnimateSprite	os = new AnimateSprite (
								images[img++],
								m_nDataFile[ofs++],		// Frame width
								m_nDataFile[ofs++],		// Frame height
								null);

			// Centred across the background. With a 640-wide background and a 200-wide outcome
			// sprite, x is (640 - 200) / 2 = 220.
			os.setPosition (
				(((Sprite)m_sprites[BACKGROUND_SPRITE]).getWidth() -
				os.getWidth()) / 2,
				m_nDataFile[ofs++]);
			os.show(false);
			m_sprites[OUTCOME_SPRITE] = os;

			/**
			 * Start and surrender buttons.
			 */
			int	fu = m_nDataFile[ofs++];
			int	fd = m_nDataFile[ofs++];
			int	fh = m_nDataFile[ofs++];
			int	fm = m_nDataFile[ofs++];

			// Start and surrender use consecutive images and the four frame values read just
			// above. A missing image leaves its slot empty.
			for (int i = START_BUTTON; i <= SURRENDER_BUTTON; i++)
			{
				if (images[img] != null)
				{
					ButtonSprite	ps;

					ps = new ButtonSprite (images[img], fu, fd, fh, fm);
					m_sprites[i] = ps;
				}
				img++;
			}

			int	sx, sy;

			sx = m_nDataFile[ofs++];
			sy = m_nDataFile[ofs++];

			m_sprites[START_BUTTON].setPosition (sx, sy);
			m_sprites[SURRENDER_BUTTON].setPosition (sx, sy);
			((ButtonSprite)m_sprites[START_BUTTON]).enable(true);

		   /**
			* Money indicator.
			*/
			NumberSprite ns = new NumberSprite(false,false);
			ns.setImage(images[img++]);
			ns.setAlignment(1);
			ns.setNumber(0);
			ns.setPosition(m_nDataFile[ofs++], m_nDataFile[ofs++]);
			m_sprites[SCORE_SPRITE] = ns;

		   /**
			* Surrender sprites.
			*/
			Sprite	surrenderBack = new Sprite();

			surrenderBack.setImage (images[img++]);
			surrenderBack.show(false);
			surrenderBack.setPosition (
				m_nDataFile[ofs++],
				m_nDataFile[ofs++]
				);

			m_sprites[SURRENDER_PANEL_SPRITE] = surrenderBack;

			// Yes and No share one image, since img advances only after No. Both are positioned
			// relative to the surrender panel.
			AnimateSprite as;
			as = new ButtonSprite (images[img],	// Yes button
							m_nDataFile[ofs++],
							m_nDataFile[ofs++],
							m_nDataFile[ofs++],
							m_nDataFile[ofs++]);

			as.setPosition (
				m_nDataFile[ofs++] + surrenderBack.getX (),
				m_nDataFile[ofs++] + surrenderBack.getY ()
				);

			m_sprites[SURRENDER_YES_BUTTON] = as;
			as = new ButtonSprite (images[img++],	// No button
							m_nDataFile[ofs++],
							m_nDataFile[ofs++],
							m_nDataFile[ofs++],
							m_nDataFile[ofs++]);

			as.setPosition (
				m_nDataFile[ofs++] + surrenderBack.getX (),
				m_nDataFile[ofs++] + surrenderBack.getY ()
				);

			m_sprites[SURRENDER_NO_BUTTON] = as;

			Sprite	s	= new Sprite();
			s.setImage (images[img++]);
			s.setPosition (
				m_nDataFile[ofs++],
				m_nDataFile[ofs++]);
			m_sprites[START_PANEL_SPRITE]	= s;

			/**
			 * End-of-game panel and its two buttons.
			 */
			s		= new Sprite();
			s.setImage (images[img++]);
			s.setPosition (
				m_nDataFile[ofs++],
				m_nDataFile[ofs++]);
			s.show(false);
			m_sprites[END_PANEL_SPRITE]	= s;

			s = new ButtonSprite (images[img++],
								m_nDataFile[ofs],
								m_nDataFile[ofs + 1],
								m_nDataFile[ofs + 2],
								m_nDataFile[ofs + 3],
								m_nDataFile[ofs + 4]);
			((ButtonSprite)s).enable(false);
			m_sprites[AGAIN_BUTTON] = s;
			s.setPosition (
				m_nDataFile[ofs + 5],
				m_nDataFile[ofs + 6]);
			// The end buttons read five frame values and a position by fixed offsets, then step
			// past all seven at once.
			ofs += 7;

			s = new ButtonSprite (images[img++],
								m_nDataFile[ofs],
								m_nDataFile[ofs + 1],
								m_nDataFile[ofs + 2],
								m_nDataFile[ofs + 3],
								m_nDataFile[ofs + 4]);
			((ButtonSprite)s).enable(false);
			m_sprites[CASINO_BUTTON] = s;
			s.setPosition (
				m_nDataFile[ofs + 5],
				m_nDataFile[ofs + 6]);
			ofs += 7;

			// The base canvas receives the images only after every slot here is filled.
			super.setImages (images, clips);
		}
	}

	/**
	 * Turns every card sprite to the (1, 0) face and slides the visible ones to the discard
	 * position. It then waits in the gathering state, during which mouseDown ignores clicks.
	 */
	private void gatherAllCards()
	{
		state	= STATE_GATHERING;

		int	i = 0;
		do
		{
			CardSprite	cons = (CardSprite)m_sprites[FIRST_CARD_SPRITE + i];

			cons.setCard (1, 0);
			if (cons.visible())
				cons.setDestination (discardX, discardY, 12);

			i++;
		}
		while (i < CARD_COUNT);

		m_bWaiting	= true;
		waitAnimation();
	}

	/**
	 * Handles a click according to state. Idle: shorten the message and start a round from the
	 * start button. End buttons: Casino runs the casino command, and either button returns to the
	 * start screen. Surrender: Yes ends the round, No resumes play. Playing: the surrender button
	 * opens the prompt; any other click goes to the highest card slot under the pointer.
	 */
	private boolean handleMouseDown (Event evt)
	{
		m_sprites[OUTCOME_SPRITE].show(false);

		if (state == STATE_IDLE)
		{
			// A click while idle cuts a pending message to at most 25 frames, so the outcome
			// clears sooner.
			if (messageTimer > 25)
				messageTimer = 25;

			if (m_sprites[START_BUTTON].hittest (evt.x, evt.y))
			{
				gatherAllCards();
				DealCards(true);

				state = STATE_PLAYING;
				((ButtonSprite)m_sprites[SURRENDER_BUTTON]).enable(true);
				((ButtonSprite)m_sprites[START_BUTTON]).enable(false);
			}
		}
		else if (state == STATE_END_BUTTONS)
		{
			if (m_sprites[CASINO_BUTTON].hittest (evt.x, evt.y))
			{
				waitCursor();
				m_user.runCommand ("casino");
				normalCursor();
			}

			// Casino also falls through to the same reset as Again once its command has run.
			if (m_sprites[CASINO_BUTTON].hittest (evt.x, evt.y) ||
				m_sprites[AGAIN_BUTTON].hittest (evt.x, evt.y))
			{
				hideEndButtons();
				m_sprites[START_PANEL_SPRITE].show(true);
				((ButtonSprite)m_sprites[SURRENDER_BUTTON]).enable(false);
				((ButtonSprite)m_sprites[START_BUTTON]).enable(true);
				state	= STATE_IDLE;
				return(true);
			}
		}
		else if (state == STATE_SURRENDER)
		{
			if (m_sprites[SURRENDER_YES_BUTTON].hittest (evt.x, evt.y))
			{
				game.surrender();
				hideSurrenderButtons();
				endRound (2);
				m_user.runCommand ("SURRENDER");
				return(true);
			}
			else if (m_sprites[SURRENDER_NO_BUTTON].hittest (evt.x, evt.y))
			{
				hideSurrenderButtons();
				((ButtonSprite)m_sprites[SURRENDER_BUTTON]).enable(true);
				state	= STATE_PLAYING;
				return(true);
			}
		}
		/**
		 * If we're still in the middle of the round...
		 */
		else if (state == STATE_PLAYING)
		{
			/**
			 * If we are in the middle of a round, then maybe we
			 * should give up.  If so, show the prompt.
			 */
			if (m_sprites[SURRENDER_BUTTON].hittest (evt.x, evt.y))
			{
				// The surrender button is disabled while the prompt is open, so it cannot open the
				// prompt a second time.
				showSurrenderPrompt();

				((ButtonSprite)m_sprites[SURRENDER_BUTTON]).enable(false);
				state = STATE_SURRENDER;

				return(true);
			}
			/**
			 * Take whatever action is appropriate.
			 */
			else
			{
				// Scans slots from 71 down to 20, so the highest slot under the pointer, where
				// moved cards are rotated, is tried first. The first hit ends the scan.
				int		i = 71;

				do
				{
					if (m_sprites[i].hittest (evt.x, evt.y))
					{
						/**
						 * If this is a card played off the deck...
						 */
						if (i >= 48)
						{
							/**
							 * A click on the face-down deck flips it; otherwise
							 * try to match the top card of a stack.
							 */
							if ( ((CardSprite)m_sprites[i]).hand() == HAND_DECK )
							{
								/**
								 * Make sure the deck can still be flipped.
								 */
								if (game.canFlip() ) 
								{
									/**
									 * Clear any selections.
									 */
									clearSelection();

									/**
									 * Flip the cards.
									 */
									state = 3;
									// Each stack gets a flipped card in turn. Every flip is
									// followed by its own sprite move, because moveCardsToStack
									// reads the deck size that this flip just left.
									game.flipCard (STACK_1);
									moveCardsToStack (STACK_1);
									game.flipCard (STACK_2);
									moveCardsToStack (STACK_2);
									game.flipCard (STACK_3);
									moveCardsToStack (STACK_3);
									state = STATE_PLAYING;
									playDealSound();

									/**
									 * Check to see if there are any more moves left.
									 */
									if (!game.ThereIsAMoveRemaining())
										endRound (1);

								}
							}
							else
							{
								/**
								 * If it's not accessible, then ignore it.
								 */
								int	nCard = ((CardSprite)m_sprites[i]).card();
								int	nHand = ((CardSprite)m_sprites[i]).hand();

								boolean		match;

								// Only the top card of a stack is playable: its index within the
								// stack must equal the stack size minus one.
								match = (nCard == game.GetStackSize(nHand) - 1);

								if (!match)
									return(true);

								TryToMatchSelection (nHand, i);
							}
						}
						/**
						 * Otherwise it's a pyramid card.
						 */
						else
						{
							TryToMatchSelection (NONE, i);
						}
						return(true);
					}
				}
				while (--i >= FIRST_CARD_SPRITE);

				/**
				 * Clear the selection if they click on nothing.
				 */
				clearSelection();
			}
		}

		return(true);
	}
}
