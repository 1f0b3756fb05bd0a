/*
 * Holds one player's five-card hand, chip stack and bet, draws the hand and moving chips, and
 * scores the hand. Cards arrive through addCard, which flags a deal so that drawCards slides the
 * newest card in from the deck point until startTime plus duration has passed. evaluate copies
 * rank values into sorted, sorts them, and leaves a category in rank and a packed tie-break in
 * kicker; within a category the higher kicker wins. setTotal moves chips between the stack and the
 * bet shown for the current round.
 */
package ng.games.fivecard;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Seat
{
	/**
	 * chips starts at 500 and is not touched by reset. startTime is the frame a deal animation
	 * counts from. count is how many entries of sorted the running evaluator uses. kind 5 shows
	 * every card face up.
	 */
	int cardCount,rank,kicker,shownTotal,action,kind,index,
	    startTime,total,chips=500,actCount,count,sorted[];
	/**
	 * revealed lets card 0 be drawn face up and lets evaluate score all five cards. resolved is
	 * cleared by each evaluator and set by setRank, so the lower categories are skipped once one
	 * matches.
	 */
	boolean active,moving,folded,revealed,resolved;
	/**
	 * Set by addCard and cleared by drawCards when the animation ends; while it is set, the newest
	 * card is left out of the row.
	 */
	private boolean dealing;
	/**
	 * Indexed by deal order, holding ranks 0-12 and suits 0-3. The arrays hold five cards, so a
	 * sixth addCard throws ArrayIndexOutOfBoundsException.
	 */
	int[] ranks,suits;
	/**
	 * Indices 10 to 14 are used: 10 is the chip, 11 and 13 are rank strips, and 12 and 14 are card
	 * strips.
	 */
	Image[] images;
	/**
	 * Links the seats into the ring that Table walks for turns.
	 */
	Seat next;

	public Seat(Image[] images)
	{
		this.images=images;
		ranks=new int[5];
		suits=new int[5];
		sorted=new int[5];
	}

	/**
	 * kind chooses face-down drawing (5 shows all cards) and the row of Table's odds tables; index
	 * is the seat's slot position.
	 */
	public final void init(int kind,int index)
	{
		this.kind=kind;
		this.index=index;
		reset();
	}

	/**
	 * Prepares the seat for a new hand; rank and kicker of -1 sit below every real category.
	 */
	public final void reset()
	{
		cardCount=0;
		moving=true;
		active=true;
		total=shownTotal=0;
		folded=revealed=false;
		rank=kicker=-1;
	}

	final void addCard(int rank,int suit)
	{
		ranks[cardCount]=rank;
		suits[cardCount++]=suit;
		dealing=true;
	}

	final void drawCards(Graphics g,int frame
	                    ,int duration
	                    ,int xOffset,int yOffset
	                    ,boolean highlight)
	{
		int elapsed,toX,toY,drawCount=0;
		if(dealing)
		{
			// While the newest card is still in flight, the slide step below draws it instead of
			// the row.
			if(frame-startTime<duration)
				drawCount=cardCount-1;
			else
			{
				dealing=false;
				drawCount=cardCount;
			}
		}
		else
			drawCount=cardCount;
		// Cards sit 13 px apart, one strip column wide; only card 0 can be face down.
		for(int idx=0;idx<drawCount;idx++)
			drawCard(g,idx,xOffset+idx*13,yOffset,0
			        ,kind!=5&&!revealed&&idx==0);

		// The newest card slides from the deck to its place while dealing
		elapsed=frame-startTime;
		if(elapsed<0)
			elapsed=0;
		if(dealing&&elapsed<duration)
		{
			toX=xOffset+(cardCount-1)*13;
			// Interpolates from the deck point (105,97) to the slot. Example: duration 10, elapsed
			// 5, xOffset 20, cardCount 3 gives a slot at 46 and toX = (46*5+105*5)/10 = 75.
			toX=(toX*elapsed+105*(duration-elapsed))/duration;
			toY=(yOffset*elapsed+97
			    *(duration-elapsed))/duration;
			drawCard(g,cardCount-1,toX,toY,0
			        ,kind!=5&&!revealed&&cardCount==1);
		}

		// With highlight on, the border blinks: it is drawn when frame%4 is 0 or 1 and hidden when
		// it is 2 or 3.
		if(!highlight||frame%4<2)
		{
			g.setColor(0xffffff);
			g.drawRect(xOffset-1,yOffset-1,66,18);
		}
	}

	public final void drawHand(Graphics g,int x,int y)
	{
		g.setColor(0xffffff);
		g.drawRect(x,y,107,38);
		// Large cards step 21 px, one more than their 20 px column, starting 2 px inside the
		// frame.
		for(int idx=0;idx<cardCount;idx++)
			drawCard(g,idx,x+1+idx*21+1,y+2,1
			        ,kind!=5&&!revealed&&idx==0);
		g.setClip(0,0,176,220);
	}

	/**
	 * Each strip holds one card per column, suits 0-3 then the back at column 4, and the clip
	 * exposes one column. Small cards are 13 px wide; with size nonzero, large cards are 20 px.
	 */
	private void drawCard(Graphics g,int idx,int x,int y,int size
	                     ,boolean faceDown)
	{
		if(size==0)
		{
			g.setClip(x,0,13,220);
			if(faceDown)
			{
				g.drawImage(images[12],x-4*13,y
				           ,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				g.drawImage(images[12],x-suits[idx]*13,y
				           ,Graphics.TOP|Graphics.LEFT);
				// Rank glyphs are 5x6 px; suits 0 and 3 take them from the strip's top row, and
				// other suits from the row 6 px lower.
				g.setClip(x+4,y+2,5,6);
				g.drawImage(images[11],x+4-ranks[idx]*5
				                      ,y+2-(suits[idx]==0||suits[idx]==3
				                           ?0:6)
				           ,Graphics.TOP|Graphics.LEFT);
			}
		}
		else
		{
			g.setClip(x,0,20,220);
			if(faceDown)
			{
				g.drawImage(images[14],x-4*20,y
				           ,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				g.drawImage(images[14],x-suits[idx]*20,y
				           ,Graphics.TOP|Graphics.LEFT);
				// Large glyphs are 12x11 px, with the same row choice by suit, offset 11 px.
				g.setClip(x+4,y+4,12,11);
				g.drawImage(images[13],x+4-ranks[idx]*12
				                      ,y+4-(suits[idx]==0||suits[idx]==3
				                           ?0:11)
				           ,Graphics.TOP|Graphics.LEFT);
			}
		}
		// Restoring the full 176x220 clip lets later drawing reach the whole screen.
		g.setClip(0,0,176,220);
	}

	/**
	 * Slides a chip from (fromX,fromY) to (toX,toY) over duration frames. A frame below 0 draws it
	 * at the start. A frame at or past duration clears moving and draws it at the end, and once
	 * moving is clear it stays drawn at the end.
	 */
	final void moveChip(Graphics g,int frame,int duration
	                   ,int fromX,int fromY,int toX,int toY)
	{
		int y,x,sum,shouldShow=1;

		if(moving)
		{
			if(frame>=0)
			{
				if(frame<duration)
				{
					// Example: duration 8, frame 2, fromX 0, toX 80 gives (6*0+2*80)/8 = 20.
					sum=(duration-frame)*fromX+frame*toX;
					x=sum/duration;
					sum=(duration-frame)*fromY+frame*toY;
					y=sum/duration;
					g.drawImage(images[10]
					           ,x,y
					           ,Graphics.TOP|Graphics.LEFT);
					shouldShow=0;
				}
				else
					moving=false;
			}
		}

		if(shouldShow!=0||frame<0)
			g.drawImage(images[10],frame<0?fromX:toX
			                      ,frame<0?fromY:toY
			           ,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Sets this round's bet to amount and returns the chips added, which the caller adds to the
	 * pot. Example: shownTotal 4 and amount 10 return 6 and take 6 from chips; a smaller amount
	 * returns a negative delta and gives chips back.
	 */
	final int setTotal(int amount)
	{
		int delta;
		delta=amount-shownTotal;
		chips-=delta;
		shownTotal+=delta;
		total=amount;
		return delta;
	}

	/**
	 * Orders cards by rank first and suit second: rank 5 suit 2 gives 22, above any rank-4 card,
	 * which is at most 19.
	 */
	final int cardValue(int idx)
	{
		return ranks[idx]*4+suits[idx];
	}

	// Stores the hand category in rank and a tie-break value in kicker
	final void evaluate(boolean withHoleCard)
	{
		// withHoleCard scores from card 0. Otherwise card 0 is skipped through offset 1, except
		// that a revealed five-card hand scores all five. Two cards without the hole card, or any
		// count outside 2-5, leave rank and kicker unchanged.
		switch(cardCount)
		{
			case 2:
				if(withHoleCard)
					evaluatePair(0);
				break;
			case 3:
				if(withHoleCard)
					evaluateThree(0);
				else
					evaluatePair(1);
				break;
			case 4:
				if(withHoleCard)
					evaluateFour(0);
				else
					evaluateThree(1);
				break;
			case 5:
				if(withHoleCard||revealed)
					evaluateFive();
				else
					evaluateFour(1);
				break;
		}
	}

	private final void evaluatePair(int off)
	{
		resolved=false;
		count=2;
		// Values are stored as rank plus one, so 1-13. Example: ranks 3 and 9 give sorted {4,10}
		// and a high-card kicker of 10<<16|4; equal ranks give category 1 with that value alone.
		sorted[0]=ranks[off+0]+1;
		sorted[1]=ranks[off+1]+1;
		sortRanks();

		if(sorted[0]==sorted[1])
			setRank(1,sorted[0]);
		if(!resolved)
			setRank(0,sorted[1]<<16|sorted[0]);
	}

	private final void evaluateThree(int off)
	{
		int rank;

		resolved=false;
		count=3;
		sorted[0]=ranks[off+0]+1;
		sorted[1]=ranks[off+1]+1;
		sorted[2]=ranks[off+2]+1;
		sortRanks();

		if(sorted[0]==sorted[1]&&sorted[0]==sorted[2])
			setRank(3,sorted[0]);
		if(!resolved)
		{
			// The pair kicker puts the pair value at bit 16 and the odd card below it.
			if(sorted[0]==sorted[1])
				setRank(1,sorted[0]<<16|sorted[2]);
			else if(sorted[1]==sorted[2])
				setRank(1,sorted[1]<<16|sorted[0]);
		}
		if(!resolved)
		{
			rank=0;
			// High card packs the values 8 bits apart with the lowest at bit 0, so the highest
			// card fills the top field and is compared first.
			for(int idx=0;idx<count;idx++)
				rank|=sorted[idx]<<idx*8;
			setRank(0,rank);
		}
	}

	private final void evaluateFour(int off)
	{
		int rank;

		resolved=false;
		count=4;
		sorted[0]=ranks[off+0]+1;
		sorted[1]=ranks[off+1]+1;
		sorted[2]=ranks[off+2]+1;
		sorted[3]=ranks[off+3]+1;
		sortRanks();

		if(sorted[0]==sorted[1]&&sorted[0]==sorted[2]
		  &&sorted[0]==sorted[3])
			setRank(7,sorted[0]);
		if(!resolved)
		{
			if(sorted[0]==sorted[1]&&sorted[0]==sorted[2])
				setRank(3,sorted[0]<<16|sorted[3]);
			else if(sorted[0]==sorted[1]&&sorted[0]==sorted[3])
				setRank(3,sorted[0]<<16|sorted[2]);
			else if(sorted[1]==sorted[2]&&sorted[1]==sorted[3])
				setRank(3,sorted[1]<<16|sorted[0]);
		}
		if(!resolved&&sorted[0]==sorted[1]&&sorted[2]==sorted[3])
			setRank(2,sorted[2]<<16|sorted[0]);
		if(!resolved)
		{
			rank=0;
			// Scans down for an adjacent equal pair; the two-pair case is already resolved here.
			// The pair value goes at bit 24 and the other two cards, ascending, into bytes 0 and
			// 1.
			for(int idx1=count-1;idx1>0;idx1--)
			{
				if(sorted[idx1]==sorted[idx1-1])
				{
					rank=sorted[idx1]<<24;
					for(int idx2=0,idxX=0;idx2<count;idx2++)
					{
						if(idx2!=idx1&&idx2!=idx1-1)
							rank|=sorted[idx2]<<idxX++*8;
					}
					setRank(1,rank);
					break;
				}
			}
		}
		if(!resolved)
		{
			rank=0;
			for(int idx=0;idx<count;idx++)
				rank|=sorted[idx]<<idx*8;
			setRank(0,rank);
		}
	}

	private final void evaluateFive()
	{
		int out;

		// Tries the categories from 8 down to 0: 8 straight flush, 7 four of a kind, 6 full house,
		// 5 flush, 4 straight, 3 three of a kind, 2 two pair, 1 pair, 0 high card.
		resolved=false;
		count=5;
		sorted[0]=ranks[0]+1;
		sorted[1]=ranks[1]+1;
		sorted[2]=ranks[2]+1;
		sorted[3]=ranks[3]+1;
		sorted[4]=ranks[4]+1;
		sortRanks();

		if(suits[0]==suits[1]&&suits[0]==suits[2]
		  &&suits[0]==suits[3]&&suits[0]==suits[4])
		{
			// Four consecutive values, plus either the next value or the set 1,2,3,4,13, make a
			// run. Its kicker is sorted[1], so 5-6-7-8-9 gives 6 and 1-2-3-4-13 gives 2.
			if(sorted[0]==sorted[1]-1&&sorted[0]==sorted[2]-2
			  &&sorted[0]==sorted[3]-3)
			{
				if(sorted[0]==sorted[4]-4
				  ||sorted[0]==1&&sorted[4]==13)
					setRank(8,sorted[1]);
			}
		}
		if(!resolved)
		{
			if(sorted[0]==sorted[1]&&sorted[0]==sorted[2]
			  &&sorted[0]==sorted[3])
				setRank(7,sorted[0]<<16|sorted[4]);
			else if(sorted[1]==sorted[2]&&sorted[1]==sorted[3]
			       &&sorted[1]==sorted[4])
			{
				setRank(7,sorted[1]<<16|sorted[0]);
			}
		}
		if(!resolved)
		{
			if(sorted[0]==sorted[1]&&sorted[0]==sorted[2]
			  &&sorted[3]==sorted[4])
				setRank(6,sorted[0]<<16|sorted[3]);
			else if(sorted[1]==sorted[2]&&sorted[1]==sorted[3]
			       &&sorted[0]==sorted[4])
			{
				setRank(6,sorted[1]<<16|sorted[0]);
			}
			else if(sorted[2]==sorted[3]&&sorted[2]==sorted[4]
			       &&sorted[0]==sorted[1])
			{
				setRank(6,sorted[2]<<16|sorted[0]);
			}
		}
		if(!resolved)
		{
			if(suits[0]==suits[1]&&suits[0]==suits[2]
			  &&suits[0]==suits[3]&&suits[0]==suits[4])
			{
				out=0;
				for(int idx=0;idx<count;idx++)
					out|=sorted[idx]<<idx*6;
				setRank(5,out);
			}
		}
		if(!resolved&&sorted[0]==sorted[1]-1&&sorted[0]==sorted[2]-2
		  &&sorted[0]==sorted[3]-3)
		{
			if(sorted[0]==sorted[4]-4||sorted[0]==1&&sorted[4]==13)
				setRank(4,sorted[1]);
		}
		if(!resolved)
		{
			if(sorted[0]==sorted[1]&&sorted[0]==sorted[2])
				setRank(3,sorted[0]<<24
				         |sorted[4]<<8|sorted[3]);
			else if(sorted[1]==sorted[2]&&sorted[1]==sorted[3])
				setRank(3,sorted[1]<<24
				         |sorted[4]<<8|sorted[0]);
			else if(sorted[2]==sorted[3]&&sorted[2]==sorted[4])
				setRank(3,sorted[2]<<24
				         |sorted[1]<<8|sorted[0]);
		}
		if(!resolved)
		{
			// Higher pair at bit 24, lower pair at bit 16, odd card at bit 0. Example: sorted
			// {3,3,7,7,11} gives 7<<24|3<<16|11.
			if(sorted[0]==sorted[1]&&sorted[2]==sorted[3])
				setRank(2,sorted[2]<<24
				         |sorted[0]<<16|sorted[4]);
			else if(sorted[0]==sorted[1]&&sorted[3]==sorted[4])
				setRank(2,sorted[3]<<24
				         |sorted[0]<<16|sorted[2]);
			else if(sorted[1]==sorted[2]&&sorted[3]==sorted[4])
				setRank(2,sorted[3]<<24
				         |sorted[1]<<16|sorted[0]);
		}
		if(!resolved)
		{
			out=0;
			for(int idx1=count-1;idx1>0;idx1--)
			{
				if(sorted[idx1]==sorted[idx1-1])
				{
					out=sorted[idx1]<<24;
					for(int idx2=0,idxX=0;idx2<count;idx2++)
					{
						if(idx2!=idx1&&idx2!=idx1-1)
							out|=sorted[idx2]<<idxX++*8;
					}
					setRank(1,out);
					break;
				}
			}
		}
		if(!resolved)
		{
			out=0;
			for(int idx=0;idx<count;idx++)
				out|=sorted[idx]<<idx*6;
			setRank(0,out);
		}
	}

	private final void setRank(int rank,int kicker)
	{
		this.rank=rank;
		this.kicker=kicker;
		resolved=true;
	}

	// Bubble sort of the first count entries, ascending
	private final void sortRanks()
	{
		// pass starts at count-1 and shrinks, since each pass settles the largest remaining value
		// at the end; a pass with no swap ends the sort early.
		for(int pass=count,swapped,temp;--pass>=0;)
		{
			swapped=0;
			for(int idx=0;idx<pass;idx++)
			{
				if(sorted[idx]>sorted[idx+1])
				{
					temp=sorted[idx];
					sorted[idx]=sorted[idx+1];
					sorted[idx+1]=temp;
					swapped=1;
				}
			}
			if(swapped==0)
				return;
		}
	}
}
