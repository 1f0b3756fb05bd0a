/*
 * Runs a five-card betting game for a human seat and up to five computer opponents. It seats the
 * chosen opponents into a ring, deals one random unused card to each unfolded seat per round, and
 * keeps the pot and the current bet. For a computer seat, buildChoices fills choices for the
 * round, and chooseAction picks one by hand strength and per-kind odds and then charges it through
 * applyAction. advanceTurn moves to the next unfolded seat. seatPlayers fills active seats from
 * index 0 upward, and the seat loops stop at the first inactive seat.
 */
package ng.games.fivecard;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Table
{
	/**
	 * Indexed by Seat.kind; kind 5, the human seat, maps to the last entry.
	 */
	static final String[] playerNames={ "Tonny", "Janet", "Attabai", "Elena"
	                                  , "Margo"," "};
	/**
	 * The odds tables are indexed by an opponent's kind (0-4) and hold percentages compared
	 * against randomInt(100).
	 */
	static final int[] playerSkills={ 1, 2, 6
	                                , 10, 26},
	                   midOdds={ 75, 80, 85
	                                , 90, 95},
	                   raiseOdds={ 75, 80, 85
	                                  , 90, 95},
	                   checkOdds={ 70, 60, 50
	                                , 40, 30},
	                   highOdds={ 95, 90, 80
	                              , 75, 70};
	/**
	 * seats[0] is the human seat. seatOrder holds an opponent kind per slot, or -1 for an empty
	 * slot. opponentKinds is the list syncSelection builds for the slot at slotIndex.
	 */
	Seat[] seats;
	int[] seatOrder,opponentKinds;
	/**
	 * cardUsed marks dealt cards by id 0-51; freeCards is scratch space for dealCard.
	 */
	boolean[] cardUsed;
	int[] freeCards;
	/**
	 * round counts deals since clearRound, turnCount counts turns since the last deal, and
	 * choiceCount is how many entries of choices buildChoices filled.
	 */
	int slotIndex,pot,currentBet,round,turnCount,choiceCount;
	int[] choices;
	int opponentCount,opponentIndex,activeCount;
	/**
	 * raised makes action 1 add 8 instead of 4 and makes action 5 add 8.
	 */
	boolean raised;
	Seat currentSeat,dealerSeat;
	private static Random rng;
	private GameMIDlet midlet;

	public Table(GameMIDlet midlet,Image[] images)
	{
		rng=new Random(System.currentTimeMillis());
		this.midlet=midlet;
		seats=new Seat[6];
		for(int idx=0;idx<6;idx++)
			seats[idx]=new Seat(images);

		seatOrder=new int[5];
		for(int idx=0;idx<5;idx++)
			seatOrder[idx]=idx;
		opponentKinds=new int[5];

		cardUsed=new boolean[52];
		freeCards=new int[52];

		choices=new int[5];
	}

	public static final int randomInt(int range)
	{
		// Returns 0 to range-1; the remainder takes the sign of nextInt, so Math.abs folds
		// negatives back. A range of 0 returns 0 instead of dividing by zero.
		return range==0?0:Math.abs(rng.nextInt()%range);
	}

	public final void prepareOpponents()
	{
		slotIndex=0;
		syncSelection();
		currentSeat=null;
	}

	// Current seat first, then every index not in seatOrder, then -1 as a marker
	public final void syncSelection()
	{
		int found;
		opponentCount=0;
		opponentKinds[opponentCount++]=seatOrder[slotIndex];
		for(int idx=0;idx<5;idx++)
		{
			found=0;
			for(int i=0;i<5;i++)
			{
				if(seatOrder[i]==idx)
				{
					found=1;
					break;
				}
			}
			if(found==0)
				opponentKinds[opponentCount++]=idx;
		}
		// Example: seatOrder {0,-1,2,3,4} with slotIndex 0 gives {0,1,-1}.
		if(seatOrder[slotIndex]!=-1&&opponentCount<5)
			opponentKinds[opponentCount++]=-1;
		// opponentIndex 0 points at the slot's current kind, which is first in the list.
		opponentIndex=0;
	}

	final void nextRound()
	{
		// Each unfolded seat gets one card. startTime 6-idx gives later seats earlier start
		// frames, so the deals are staggered. actCount restarts for the new round.
		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			Seat seat=seats[idx];
			if (seat.folded)
				continue;
			dealCard(seat);
			seat.startTime=6-idx;
			seat.actCount=0;
		}
		round++;
		// From round 4 on, raised is set before any action, so bets step by 8.
		raised=round>3;
		currentBet=0;
		activeCount=0;

		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			if(!seats[idx].folded)
				activeCount++;
		}
	}

	final void selectLowestSeat()
	{
		Seat best=currentSeat;
		Seat seat;
		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			seat=seats[idx];
			// cardValue(1) is the second card, the first one drawn face up for computer seats;
			// ties keep the earlier seat. If currentSeat is null, the first active seat starts as
			// best.
			if(best==null||seat.cardValue(1)<best.cardValue(1))
				best=seat;
		}
		setCurrent(best);
	}

	final void selectWinner()
	{
		Seat best=currentSeat;
		Seat seat;
		int bestRank=-1,bestKicker=-1;
		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			if((seat=seats[idx]).folded)
				continue;
			// Only visible cards are scored, and only rounds 3-5 compare them; in other rounds
			// currentSeat stays current. Equal rank and kicker keep the earlier seat.
			seat.evaluate(false);
			switch(round)
			{
				case 3:
				case 4:
				case 5:
					if(seat.rank>bestRank)
					{
						bestRank=seat.rank;
						bestKicker=seat.kicker;
						best=seat;
					}
					else if(seat.rank==bestRank&&seat.kicker>bestKicker)
					{
						bestKicker=seat.kicker;
						best=seat;
					}
			}
		}
		setCurrent(best);
	}

	private final void dealCard(Seat seat)
	{
		int freeCount=0,card;
		for(int idx=0;idx<52;idx++)
		{
			if(cardUsed[idx])
				continue;
			freeCards[freeCount++]=idx;
		}
		// Picks uniformly among unused cards; the rank is card%13 and the suit is card/13, so card
		// 27 is rank 1, suit 2.
		card=freeCards[randomInt(freeCount)];
		seat.addCard(card%13,card/13);
		cardUsed[card]=true;
		// Zeroing turnCount makes round 2 offer its opening choices again.
		turnCount=0;
	}

	final void seatPlayers()
	{
		int seatCount=0;
		Seat start,curr;

		// Clearing active first matters, because reset inside init sets it again only for the
		// seats that get filled.
		for(int idx=0;idx<6;idx++)
			seats[idx].active=false;
		curr=start=seats[0];
		// Seat 0 is the human seat with kind 5. Each nonempty slot fills the next seat with its
		// kind and slot index, and the ring closes back to seat 0. Example: seatOrder
		// {2,-1,4,-1,-1} gives seats 0, 1 (kind 2, index 0) and 2 (kind 4, index 2).
		seats[seatCount++].init(5,5);
		for(int idx=0;idx<5;idx++)
		{
			if(seatOrder[idx]==-1)
				continue;
			seats[seatCount++].init(seatOrder[idx],idx);
			curr.next=seats[seatCount-1];
			curr=curr.next;
		}
		curr.next=start;
		clearRound();
	}

	final void clearRound()
	{
		pot=0;
		// Returns every card to the deck and resets each active seat; chips carry over.
		for(int idx=0;idx<52;idx++)
			cardUsed[idx]=false;
		for(int idx=0;idx<6&&seats[idx].active;idx++)
			seats[idx].reset();
		round=0;
		raised=false;
		activeCount=0;
	}

	final void chooseAction()
	{
		int idx,byOdds,roll;

		// evaluate(true) includes the hole card, unlike selectWinner, so the choice rests on the
		// whole hand.
		currentSeat.evaluate(true);
		switch(round)
		{
			case 2:
				// idx indexes choices. An unpaired hand with both ranks 8 or below takes choice 0
				// one time in six; a pair takes the last choice one time in three; otherwise the
				// odds decide.
				idx=0;
				byOdds=0;
				switch(currentSeat.rank)
				{
					case 0:
						if(currentSeat.ranks[0]<=8
						  &&currentSeat.ranks[1]<=8
						  &&randomInt(6)==0)
							idx=0;
						else
							byOdds=1;
						break;

					case 1:
						if(randomInt(3)==0)
							idx=choiceCount-1;
						else
							byOdds=1;
						break;
				}
				if(byOdds!=0)
				{
					// With three choices, idx is 2 when the roll exceeds midOdds: for kind 0 (75)
					// that is rolls 76-99, 24 in 100. With two choices, the last one is taken.
					if(choiceCount==3)
						idx=1+(randomInt(100)>midOdds[currentSeat.kind]?1:0);
					else
						idx=choiceCount-1;
				}
				currentSeat.action=choices[idx];
				break;

			case 3:
				idx=0;
				byOdds=0;
				switch(currentSeat.rank)
				{
					case 0:
						// A hole card ranked above 10 never takes choice 0, which in rounds 3-5 is
						// always action 2, a fold.
						if(currentSeat.ranks[0]>10)
							byOdds=1;
						else if(randomInt(5)==0)
							idx=0;
						else
							byOdds=1;
						break;

					case 1:
					case 3:
						if(randomInt(3)==0)
							idx=choiceCount-1;
						else
							byOdds=1;
						break;
				}
				if(byOdds!=0)
				{
					// Four choices split the roll into three bands: kind 0 has checkOdds 70 and
					// highOdds 95, so rolls 0-69 pick idx 1, 70-94 pick idx 2, and 95-99 pick idx
					// 3.
					if(choiceCount==4)
					{
						roll=randomInt(100);
						if(roll<checkOdds[currentSeat.kind])
							idx=1;
						if(roll>=checkOdds[currentSeat.kind]
						  &&roll<highOdds[currentSeat.kind])
							idx=2;
						if(roll>=highOdds[currentSeat.kind])
							idx=3;
					}
					else if(choiceCount==3)
						idx=1+(randomInt(100)>raiseOdds[currentSeat.kind]?1:0);
					else
						idx=choiceCount-1;
				}
				currentSeat.action=choices[idx];
				break;

			case 4:
				idx=0;
				byOdds=0;
				// Same scheme as round 3, but every listed made category takes the last choice one
				// time in three.
				switch(currentSeat.rank)
				{
					case 0:
						if(currentSeat.ranks[0]>10)
							byOdds=1;
						else if(randomInt(5)==0)
							idx=0;
						else
							byOdds=1;
						break;

					case 1:
					case 2:
					case 3:
					case 7:
						if(randomInt(3)==0)
							idx=choiceCount-1;
						else
							byOdds=1;
						break;
				}
				if(byOdds!=0)
				{
					if(choiceCount==3)
						idx=1+(randomInt(100)>raiseOdds[currentSeat.kind]?1:0);
					else
						idx=choiceCount-1;
				}
				currentSeat.action=choices[idx];
				break;

			case 5:
				idx=0;
				byOdds=0;
				// In round 5 every category above high card takes the last choice one time in
				// three, and high card folds one time in three.
				switch(currentSeat.rank)
				{
					case 0:
						if(randomInt(3)==0)
							idx=0;
						else
							byOdds=1;
						break;

					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						if(randomInt(3)==0)
							idx=choiceCount-1;
						else
							byOdds=1;
						break;
				}
				if(byOdds!=0)
				{
					if(choiceCount==3)
						idx=1+(randomInt(100)>raiseOdds[currentSeat.kind]?1:0);
					else
						idx=choiceCount-1;
				}
				currentSeat.action=choices[idx];
				break;
		}

		applyAction();
	}

	/**
	 * Actions 0, 1 and 5 raise currentBet, then charge the seat up to it. Action 3 matches
	 * currentBet and 2 folds. Any other action changes nothing.
	 */
	final void applyAction()
	{
		int amt;

		switch(currentSeat.action)
		{
			case 0:
				currentBet+=2;
				pot+=currentSeat.setTotal(currentBet);
				break;

			case 1:
				currentBet+=(raised?8:4);
				pot+=currentSeat.setTotal(currentBet);
				break;

			case 2:
				currentSeat.folded=true;
				break;

			case 3:
				pot+=currentSeat.setTotal(currentBet);
				break;

			case 5:
				// With raised clear, a currentBet of 2 becomes 4 and other bets step by 4, for
				// example 4 to 8.
				amt=0;
				// A pair sets raised for the rest of this round, so later steps of this action are
				// 8.
				if(currentSeat.rank==1)
					raised=true;
				if(raised)
					amt=8;
				else if(currentBet==2)
					amt=2;
				else
					amt=4;
				currentBet+=amt;
				pot+=currentSeat.setTotal(currentBet);
				break;
		}
	}

	/**
	 * Walks at most one lap of the ring, skipping folded seats. turnCount counts turns since the
	 * last deal.
	 */
	final void advanceTurn()
	{
		// Starts with the seat after the current one. The loop runs once per active seat, so if
		// every seat has folded, currentSeat is left as it was.
		Seat seat=currentSeat.next;

		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			if(seat.folded)
			{
				seat=seat.next;
				continue;
			}
			setCurrent(seat);
			break;
		}
		turnCount++;
	}

	final void buildChoices()
	{
		// Fills choices with action codes from applyAction for currentSeat. chooseAction treats
		// index 0 and the last index specially, so the order matters.
		choiceCount=0;
		switch(round)
		{
			case 2:
				// The first turn after a deal offers actions 0 and 1, both of which raise
				// currentBet. Later turns offer 2, 3 and 5 until currentBet reaches 16, then only
				// 2 and 3.
				if(turnCount==0)
				{
					choices[choiceCount++]=0;
					choices[choiceCount++]=1;
				}
				else if(currentBet<16)
				{
					choices[choiceCount++]=2;
					choices[choiceCount++]=3;
					choices[choiceCount++]=5;
				}
				else
				{
					choices[choiceCount++]=2;
					choices[choiceCount++]=3;
				}
				break;

			case 3:
				// Round 3 caps at 32 once raised is set, otherwise at 16. With no bet yet, action
				// 4 takes the place of 3. A seat whose rank is 1 on its first turn of the round
				// also gets action 1 or 5.
				if((raised&&currentBet<32)||(!raised&&currentBet<16))
				{
					if(currentBet==0)
					{
						if(currentSeat.rank==1&&currentSeat.actCount==1)
						{
							choices[choiceCount++]=2;
							choices[choiceCount++]=4;
							choices[choiceCount++]=1;
							choices[choiceCount++]=5;
						}
						else
						{
							choices[choiceCount++]=2;
							choices[choiceCount++]=4;
							choices[choiceCount++]=1;
						}
					}
					else if(currentSeat.rank==1&&currentSeat.actCount==1)
					{
						choices[choiceCount++]=2;
						choices[choiceCount++]=3;
						choices[choiceCount++]=1;
						choices[choiceCount++]=5;
					}
					else
					{
						choices[choiceCount++]=2;
						choices[choiceCount++]=3;
						choices[choiceCount++]=5;
					}
				}
				else
				{
					choices[choiceCount++]=2;
					choices[choiceCount++]=3;
				}
				break;

			case 4:
				// Rounds 4 and 5 share one cap of 32 and the same lists.
				if(currentBet<32)
				{
					if(currentBet==0)
					{
						choices[choiceCount++]=2;
						choices[choiceCount++]=4;
						choices[choiceCount++]=1;
					}
					else
					{
						choices[choiceCount++]=2;
						choices[choiceCount++]=3;
						choices[choiceCount++]=5;
					}
				}
				else
				{
					choices[choiceCount++]=2;
					choices[choiceCount++]=3;
				}
				break;

			case 5:
				if(currentBet<32)
				{
					if(currentBet==0)
					{
						choices[choiceCount++]=2;
						choices[choiceCount++]=4;
						choices[choiceCount++]=1;
					}
					else
					{
						choices[choiceCount++]=2;
						choices[choiceCount++]=3;
						choices[choiceCount++]=5;
					}
				}
				else
				{
					choices[choiceCount++]=2;
					choices[choiceCount++]=3;
				}
				break;
		}
	}

	final void clearSeats()
	{
		// setTotal charges amount minus shownTotal, so zeroing here lets bets restart from a
		// currentBet of 0 without negative deltas; chips are not refunded.
		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			Seat seat=seats[idx];
			seat.total=seat.shownTotal=0;
		}
	}

	final void collectAnte()
	{
		// Each active seat pays one chip into the pot, folded or not.
		for(int idx=0;idx<6&&seats[idx].active;idx++)
		{
			pot++;
			seats[idx].chips--;
		}
	}

	private final void setCurrent(Seat seat)
	{
		// actCount counts how often a seat has become current since nextRound zeroed it;
		// buildChoices treats an actCount of 1 as the seat's first turn of round 3.
		currentSeat=seat;
		currentSeat.actCount++;
	}
}
