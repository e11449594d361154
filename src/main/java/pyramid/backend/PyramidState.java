package pyramid.backend;

import inknet.NetUser;
import inknet.User;

import java.util.Vector;

/**
 *Each game has a predefined (pyramid) arrangement of cards

 *column per index
 *row per index
 *count of cards in (pyramid)
 *gameover, bool
 *count of cards removed
 *score int
 */
public class PyramidState
{
	/**
	 * Stack 0 is the undealt stock; 1 to 3 are discard piles, made anew by each dealCards.
	 */
	public static final int NUM_STACKS = 4;
	
	public static final int DECK_STACK = 0;
	public static final int DISCARD_STACK1 = 1;
	public static final int DISCARD_STACK2 = 2;
	public static final int DISCARD_STACK3 = 3;
	
	public static final int LAST_STACK = DISCARD_STACK3;
	
	/**
	 * -1 marks a removed pyramid slot, and GetTopCard also returns it for an empty stack.
	 */
	public static final int IN_PYRAMID = -1;

	public static final int HIDDEN_CARD = -1;
		
	public static final int CARDS_IN_PYRAMID = 28;
	public static final int CARDS_IN_DECK = 24;

	
	public static final int NONE = -1;
			
	public boolean		m_gameOver;
	public User			m_user;
	public PyramidConfig	m_config;
	/**
	 * Null until the first dealCards, so stack methods throw before a deal.
	 */
	private Vector		m_stacksAll[];
	public int			m_nColForIndex[] = new int[CARDS_IN_PYRAMID];
	public int			m_nRowForIndex[] = new int[CARDS_IN_PYRAMID];
	
	public int		m_nCardsInPyramid[] = new int[CARDS_IN_PYRAMID];
		
	public int				m_nCountOfCardsRemoved;
	public int				m_nScore;
	public int				m_nLevel;
	public PyramidNet		m_sol = null;
		

	/**
	 * @return the pyramid config
	 */
	public PyramidConfig getConfig()
	{
		return m_config;
	}

	/**
	 * return a card's rep from index
	 * @param nIndex
	 */
	public int GetPyramidCard(int nIndex)
	{
		return m_nCardsInPyramid[nIndex];
	}
	
	
	/**
	 * for a card in the pyramid, return true if it is on the bottom row
	 * or the cards at nCol and nCol+1 of the next row are both removed
	 * otherwise, if card played is a discard, return true if its stack is not empty
	 * @param nIndex
	 */
	public boolean CanSelectThisCard(int nStack, int nIndex)
	{
		// The else pairs with the inner if: a discard pick is allowed exactly when its stack is
		// non-empty, and pyramid picks fall through.
		if (nStack != IN_PYRAMID)
			if (GetStackSize(nStack) > 0)
				return true;
		else
			return false;
		
		// Row 6 is the bottom row, with no cards below it.
		if (GetRow(nIndex) == 6)
			return true;
			
		// The covering cards are nIndex + row + 1 and the next one; index
		// 4 (row 2, col 1) is covered by 7 and 8.
		if (GetPyramidCard(nIndex + GetRow(nIndex) + 1) == IN_PYRAMID)			
			if (GetPyramidCard(nIndex + GetRow(nIndex) + 2) == IN_PYRAMID)			
				return true;		
				
		return false;

	}
	
	/**
	 * check if both cards can be played (will = 13)
	 * @param nStack
	 * @param nIndex
	 * @param nStack1
	 * @param nIndex1
	 * @return boolean
	 */
	public boolean PairCanBeRemoved(int nStack, int nIndex, int nStack1, int nIndex1)
	{
		// Values must sum to KING, such as QUEEN plus ACE; for a discard stack nIndex is ignored
		// and the top card is used.
		if (GetCardValue(nStack, nIndex) + GetCardValue(nStack1, nIndex1) == PyramidDeck.KING)				
				return true;
		return false;
	}

	public boolean canFlip()
	{
		if (m_stacksAll[DECK_STACK].size() == 0)
			return false;
		return true;
			
	}

	/**
	 * called to add a card to a discard stack
	 * @param nStack
	 */
	public void flipCard(int nStack)
	{
		// lastElement throws on an empty stock, so check canFlip first.
		m_stacksAll[nStack].addElement(m_stacksAll[DECK_STACK].lastElement());
		
		m_stacksAll[DECK_STACK].removeElementAt(m_stacksAll[DECK_STACK].size() - 1);
		
	}
	
	public void RemoveDiscardTop(int nStack)
	{
		// Throws on an empty stack; each removed card scores one point.
		m_stacksAll[nStack].removeElementAt(m_stacksAll[nStack].size() - 1);
		m_nScore++;
	}
	
	
	
	/**
	 * return the card rep at position nIndex of stack nStack
	 * @param nStack
	 * @param nIndex
	 */
	public int GetCard(int nStack, int nIndex)
	{
		return ((Integer)m_stacksAll[nStack].elementAt( nIndex)).intValue();
	}
	
		
	/**
	 * Row r holds r+1 cards, 28 in all, and index = r(r+1)/2 + c, so index 10 is row 4, col 0.
	 */
	public void CreateStructureByIndex()
	{
		int nIndex = 0;
		
		int nRow = 0;
		do
		{
			int nCol = 0;
			do
			{
				if (nCol > nRow)
				{
					nCol++;
					continue;
				}
				
				m_nColForIndex[nIndex] = nCol;
				m_nRowForIndex[nIndex] = nRow;
				
				nIndex++;
				
				nCol++;				
			}while (nCol < 7);
			nRow++;
			
		} while (nRow < 7);

	}
	
	/**
	 * deal a fresh pyramid and deck; for a new game, reset score and level
	 */
	
	public void dealCards(boolean bNewGame)
	{
		m_nCountOfCardsRemoved = 0;	

		PyramidDeck deck = m_sol.getNewDeck();
		
		m_stacksAll = new Vector[NUM_STACKS];
	
		int nStackNum = 0;
		do 
		{
			m_stacksAll[nStackNum] = new Vector();
		}
		while (++nStackNum <= LAST_STACK);
		
		// Pyramid first, then stock: 28 + 24 = 52 cards, one full deck.
		int nNum = 0;
		do 
		{
			m_nCardsInPyramid[nNum] = deck.getCard();
		}
		while (++nNum < CARDS_IN_PYRAMID);
		
		nNum = 0;
		
		do 
		{
			m_stacksAll[DECK_STACK].addElement(new Integer(deck.getCard()));
		}
		while (++nNum < CARDS_IN_DECK);
		
		if (bNewGame)
		{
			m_nScore = 0;
			m_nLevel = 1;
		}
		else
		{
			// Continuing keeps the score and raises the level.
			m_nLevel++;
		}
		
		
		m_gameOver = false;
	}
	
	/**

	 * @return a card's value from a rep
	 */
	
	public int GetCardValue(int nStack, int nIndex)
	{
		// A removed card or empty stack gives cardValue(-1), which is 0 in Java.
		if (nStack == IN_PYRAMID)
		{
			return PyramidDeck.cardValue(GetPyramidCard(nIndex));
		}
		return PyramidDeck.cardValue(GetTopCard(nStack));
	}
	
	/**
	 * Needs the apex (index 0) gone and all three discard piles empty; the stock is not checked.
	 * Each true result adds the bonus again, so level 3 adds 300 per call.
	 */
	public boolean Winner()
	{
		if (GetPyramidCard(0) == IN_PYRAMID)
		{
			if (GetStackSize(DISCARD_STACK1) == 0)
			{
				if (GetStackSize(DISCARD_STACK2) == 0)
				{
					if (GetStackSize(DISCARD_STACK3) == 0)
					{
						m_gameOver = true;
						m_nScore += (m_nLevel * 100);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * gets row for a card index
	 * @param nIndex
	 */
	
	public int GetRow(int nIndex)
	{
		return m_nRowForIndex[nIndex];
	}
	
	public int GetCol(int nIndex)
	{
		return m_nColForIndex[nIndex];
	}
	
	
	public int GetScore()
	{
		return m_nScore;
	}
	
	public void RemovePyramidCard(int nIndex)
	{
		m_nCardsInPyramid[nIndex] = IN_PYRAMID;
		m_nCountOfCardsRemoved++;
		m_nScore++;
	}
	
	public int GetTopCard(int nStack)
	{
		if (m_stacksAll[nStack].size() == 0)
		{
			return IN_PYRAMID;
		}
		else
			return ((Integer)m_stacksAll[nStack].lastElement()).intValue();
	}

	
	/**
	 * does the player have at least 1 more move?
	 * if not, then gameover = true;
	 */

	public boolean ThereIsAMoveRemaining()
	{
		// A stock card can still be flipped.
		if (GetStackSize(DECK_STACK) > 0) return true;
		int nIndex = 0;
		do
		{
			if (GetStackSize(DISCARD_STACK1 + nIndex) > 0)
			{
				// The index is ignored for discard stacks, so NONE only fills the slot.
				if (IsAKing(DISCARD_STACK1 + nIndex, NONE)) return true;
				int nIndex2 = 0;
				do
				{
					if (CanSelectThisCard(IN_PYRAMID, nIndex2) && PairCanBeRemoved(IN_PYRAMID, nIndex2, DISCARD_STACK1 + nIndex, NONE))
						return true;
				} while(++nIndex2 < CARDS_IN_PYRAMID);
			}
		} while (++nIndex < 3);
		
		// Pairs between the tops of two discard piles.
		if (GetStackSize(DISCARD_STACK1) > 0 && GetStackSize(DISCARD_STACK2) > 0 && PairCanBeRemoved(DISCARD_STACK1, NONE, DISCARD_STACK2, NONE))
			return true;
		if (GetStackSize(DISCARD_STACK1) > 0 && GetStackSize(DISCARD_STACK3) > 0 && PairCanBeRemoved(DISCARD_STACK1, NONE, DISCARD_STACK3, NONE))
			return true;
		if (GetStackSize(DISCARD_STACK3) > 0 && GetStackSize(DISCARD_STACK2) > 0 && PairCanBeRemoved(DISCARD_STACK3, NONE, DISCARD_STACK2, NONE))
			return true;
		
		int nIndex3 = 0;
		
		do
		{
			if (CanSelectThisCard(IN_PYRAMID, nIndex3))
			{
				if (IsAKing(IN_PYRAMID, nIndex3)) return true;
				
				int nIndex4 = 0;
				do
				{
					// nIndex4 may equal nIndex3; no single value doubles to 13, so that never
					// matches.
					if (CanSelectThisCard(IN_PYRAMID, nIndex4) && PairCanBeRemoved(IN_PYRAMID, nIndex4, IN_PYRAMID, nIndex3))
						return true;
				} while(++nIndex4 < CARDS_IN_PYRAMID);
			}
		} while (++nIndex3 < CARDS_IN_PYRAMID);
		
		// Reporting no move also marks the game over.
		m_gameOver = true;
		return false;		// its gameover
	}
	
	public boolean IsAKing(int nStack, int nIndex)
	{
		if (GetCardValue(nStack, nIndex) == PyramidDeck.KING)
			return true;
		return false;
	}
	
	public int GetStackSize(int nStack)
	{
		return m_stacksAll[nStack].size();
	}
	
	public void endGame()
	{
		m_user.runCommand("end");
	}
	
	
	/**
	 * @param owner the owner to set
	 */
	public PyramidState(User owner)
	{
		// Only a NetUser can supply a networked backend; otherwise, or on a null lookup, play is
		// local.
		PyramidNet s = null;
		if(owner instanceof  NetUser)
			s = (PyramidNet)((NetUser)owner).getInterface("Pyramid.backend.PyramidNet");
		if(s == null)
			s = new PyramidLocal();
		s.initialize(owner);

		this.m_sol = s;
		m_user = owner;
		m_config = s.getPyramidConfig();
		// Stays over until dealCards starts a game.
		m_gameOver = true;
		m_nScore = 0;
 
		
		// Must run before GetRow, GetCol or CanSelectThisCard.
		CreateStructureByIndex();
		
	}

	/**
	 * ends the game on surrender
	 * @return always true
	 */
	public boolean surrender() {
		// The backend is told before the local flag is set.
		m_sol.gameOver();
		m_gameOver = true;
		return true;
	}
	public boolean gameOver() {
		return m_gameOver;
	}


}
