package app.soldanor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import app.game.ActivityHelper;
import app.game2.BaseGameTable;
import com.cyvanor.soldanor.R;
import java.io.DataInputStream;
import java.io.File;

public class SoldanorRound extends BaseGameTable
{
    protected int dealer2;
    protected int dealer3;

    protected int bidderSeat;

    private int[] gameToServerSeat;

    protected int currentPlayer;
    protected int trumpSuit;
    public int seatCount = 2;
    protected int[] roundScores2;  // points taken this round, indexed by team

    public int bidOverflow = 0;
    public static int MSG_PLAY = 2;
    public static int BID_LIMIT = 3;
    public static int PLAY_MSG = 4;

    int [] roundScores;
    int [] bidFailures;

    protected int cardsPerSeat;
    protected int playedCards[];
    protected boolean canPlayCard[][] ;

    protected int[][] cardCounts; // cards already played, per seat and card index
    protected int[][] hands, melds;
    protected int[] bonusOrder, pendingCards, meldPoints, pendingMeld;
    int[] bidCards;
    protected int[][] trickHistory, previousTricks;
    protected boolean bonusPending;

    protected int cardCount, basePoints;

    public boolean bidderWon;

    protected int handSize;
    protected int cardsPointsDistribution;
    protected boolean hasExtra;

    public void sendBugReport( )
    {
        try
        {
            Uri fileURI;
            File imagePath = getSaveFile();
            fileURI = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", imagePath);

            // The report stays empty if reading the app name or package info fails; the email is
            // still sent.
            String report = "";

            try
            {
                String appName = appContext.getString(R.string.app_name);
                PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                String version = pinfo.versionName;

                report =    "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "Wrong game position" + "\n"
                        + "Sent from " + appName
                        + " v." + version + " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")"
                ;
            }
            catch (Exception ignored) { }

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TITLE, appContext.getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, report);

            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES );

            // The save file goes out as the attachment. The read grant lets the chosen mail app
            // open it through the FileProvider.
            i.putExtra(Intent.EXTRA_STREAM, fileURI);
            i.setType("image/jpeg");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Any failure while building or starting the intent is dropped without notice.
            appContext.startActivity(Intent.createChooser(i, "Send e-mail"));
        }
        catch (Exception e)
        {
        }
    }

    protected int scoreMove( int suit )
    {
        return scoreHand( countSuits( currentPlayer ), suit, false );
    }

    @Override
    public boolean isCountingDown( )
    {
        // No countdown while play is blocked. Turn 5 counts down for others only when a kitty
        // exists and is shown.
        if( !canPlay( ))
            return false;

        if( currentPlayer == 0 && (turnIndex == 1 || turnIndex == 10 || turnIndex == 18  || turnIndex == 4 || turnIndex == 5 || turnIndex == 6) )
            return true;

        if( turnIndex == 5 && (!hasExtra || !tableInfo.showKitty) )
            return false;

        return turnIndex == 7 || turnIndex == 19 || turnIndex == 5 || turnIndex == 12 || turnIndex == 13;
    }

    protected int scoreHand( int []SuitsCounts, int SeatID, boolean adjustment )
    {
        int result, result2, Suits = 0, resultTricks = 0;

        for(int s = 0; s <= 5; s++)
            Suits += SuitsCounts[cardIndex(s, SeatID)];

        for(int s = isFourHanded() ? 3 : 0; s <= 5; s++)
            resultTricks += SuitsCounts[cardIndex(s, SeatID)];

        if( isFourHanded() )
        {
            // Four-handed: top-rank cards always count. Second-rank cards count only beyond the
            // top cards not held (basePoints minus those held).
            int trumpWinners = SuitsCounts[cardIndex(5, SeatID)] + Math.max(0, SuitsCounts[cardIndex(4, SeatID)] - (basePoints-SuitsCounts[cardIndex(5, SeatID)]));
            // In this mode, every card past five in the hand counts as a likely trick.
            resultTricks = Math.max(0, Suits - 5) + trumpWinners;
            result = resultTricks;
            result2 = 0;
        }
        else if( playerCount == 4 )
        {
            // Each missing top card costs a trick. Missing second-rank cards cost more, bounded by
            // what the suit length can cover.
            result = resultTricks - (2-SuitsCounts[cardIndex(5, SeatID)]) - Math.max(0, Math.min(2-SuitsCounts[cardIndex(4, SeatID)], (cardsPerSeat/4-resultTricks)/2 - 2));

            if( SuitsCounts[cardIndex(5, SeatID)] > 0 )
                result = Math.max(result, SuitsCounts[cardIndex(5, SeatID)]);

            result2 = Math.max(0, resultTricks-result);
        }
        else
        {
            // Calculate number of cards that will take the lead

            int potentialDefeats = Math.max(0, Suits - (basePoints-SuitsCounts[cardIndex(5, SeatID)]) - (basePoints-SuitsCounts[cardIndex(4, SeatID)]));
            result2 = 5*potentialDefeats;

            for(int s = 5; s >= 0; s--)
            {
                result2 += Math.min(SuitsCounts[cardIndex(s, SeatID)], Math.max(0, potentialDefeats))*cardPoints(cardIndexOf(s, SeatID));
                potentialDefeats -= SuitsCounts[cardIndex(s, SeatID)];
            }

            result = 0;
        }

        for( int s = 0; s < 4; s++ )
        {
            if( s != SeatID )
            {
                if( playerCount == 4 )
                {
                    if( !isFourHanded() )
                    {
                        result += SuitsCounts[cardIndex(5, s)];

                        if( SuitsCounts[cardIndex(5, s)] >= basePoints )
                        {
                            if( resultTricks >= 4 )
                                result += SuitsCounts[cardIndex(4, s)];

                            if( SuitsCounts[cardIndex(4, s)] > 0 && resultTricks >= cardsPerSeat/4/playerCount*5/3 )
                                for( int c = 0; c < 4; c++ )
                                    result += SuitsCounts[cardIndex(c, s)];
                        }
                        else
                        {
                            if( SuitsCounts[cardIndex(5, s)] == 1 && SuitsCounts[cardIndex(4, s)] == basePoints && resultTricks >= 4 )
                                result += SuitsCounts[cardIndex(4, s)] + SuitsCounts[cardIndex(3, s)] - 1;

                            if( adjustment )
                                result2 -= SuitsCounts[cardIndex(4, s)] + SuitsCounts[cardIndex(3, s)];
                        }
                    }
                    else
                        result += SuitsCounts[cardIndex(5, s)];
                }
                else
                {
                    int cards = 0;

                    for( int c = 0; c <= 5; c ++ )
                        cards += SuitsCounts[cardIndex(c, s)];

                    // A suit's winners are its length minus the higher cards held elsewhere. The
                    // result is never below the top cards held, and all top and second-rank cards
                    // count once every top card is held.
                    int result3 = cards - ((basePoints - SuitsCounts[cardIndex(5, s)]) + (basePoints - SuitsCounts[cardIndex(4, s)]));

                    int potentialDefeats = cardsPerSeat/4 - Suits;

                    result3 = Math.max(Math.min( result3, Suits - (potentialDefeats + playerCount-2)/(playerCount-1) ), SuitsCounts[cardIndex(5, s)]);

                    if( SuitsCounts[cardIndex(5, s)] >= basePoints )
                        result3 = Math.max(result3, SuitsCounts[cardIndex(5, s)] + SuitsCounts[cardIndex(4, s)]);

                    for(int c = 5; c>=0; c--)
                    {
                        if( !isFourHanded() )
                            result2 += Math.min(SuitsCounts[cardIndex(c, s)], Math.max(0, result3))*(cardPoints(cardIndexOf(c, s))+5)*(Math.max(c-3, 0)+2)/4;
                        else
                            result += Math.min(SuitsCounts[cardIndex(c, s)], Math.max(0, result3));

                        result3 -= SuitsCounts[cardIndex(c, s)];
                    }
                }
            }
        }

        // Taking every trick with no kitty yields a fixed basePoints*125, whatever the other
        // terms.
        if( result == (cardsPerSeat/playerCount) && !hasExtra )
            return basePoints*125;

        // Tricks are valued at the minimum bid each, plus the point-based result2.
        return result2 + result*getMinBid();
    }

    protected void startRound()
    {
        int maxScore = 0;

        for( int s = 0; s < seatCount; s++ )
            maxScore = Math.max(maxScore, roundScores[s]);

        // cardCount is reset to the final score only while no seat has reached it.
        if( maxScore < tableInfo.finalScore )
            cardCount = tableInfo.finalScore;

        handSize = tableInfo.cardsPassed;
        cardsPointsDistribution = tableInfo.cardsPoints;
        hasExtra = tableInfo.kittyExchange;

        hands = new int[playerCount][];

        if( !started )
        {
            dealer3 = (dealer3 + 1) % playerCount;

            int preDeck[] = new int[cardsPerSeat];
            // In the four-handed deck, i + i/5 + 1 skips one value in every six: i=0..4 gives
            // 1..5, and i=5 gives 7.
            for(int i = 0; i < cardsPerSeat; i++)
                if( !isFourHanded() )
                    preDeck[i] = i;
                else
                    preDeck[i] = i + i/5 + 1;

            // Fisher-Yates shuffle: each position from the end swaps with a random index at or
            // below it, so every order is equally likely.
            for(int i = preDeck.length; i > 0; i--)
            {
                int top = randomInt(i);

                int swap = preDeck[i - 1];
                preDeck[i - 1] = preDeck[top];
                preDeck[top] = swap;
            }

            setHand( preDeck );

            // Cards held back for the kitty are not dealt. 48 cards, a kitty of 4 and 4 players
            // gives 11 each.
            int playerHandSize = (preDeck.length-(hasExtra ? handSize : 0))/playerCount;

            // cards are dealt one to each player in turn
            for( int p = 0; p < playerCount; p++ )
            {
                hands[p] = new int[playerHandSize];

                // Round-robin deal: card c of player p is deck position playerCount*c + p, so the
                // kitty comes from the untouched tail.
                for( int c = 0; c < hands[p].length; c++ )
                    hands[p][c] = preDeck[playerCount*c + p];
            }

            if( hasExtra  )
            {
                pendingCards = new int[handSize];

                System.arraycopy(preDeck, preDeck.length - handSize, pendingCards, 0, handSize);
            }
        }
        else if( hasExtra )
        {
            // When started, the real kitty is not known locally, so it is filled with placeholder
            // values 100 and up.
            pendingCards = new int[ handSize ];

            for( int i = 0; i < pendingCards.length; i ++ )
                pendingCards[i] = i + 100;
        }

        cardCounts = new int[playerCount][];
        melds = new int[playerCount][];
        canPlayCard = new boolean[playerCount][];

        for( int i = 0; i < playerCount; i ++ )
        {
            // When started, melds rows stay null.
            if( !started )
                melds[i] = new int[ 6*4 ];

            cardCounts[i] = new int[ 6*4 ];
            canPlayCard[i] = new boolean[ 6*4 ];

            for( int c = 0; c < 24; c++ )
            {
                canPlayCard[i][c] = isCardAvailable( c );
            }
        }

        trumpSuit = -1;

        initSeats();
        sortWonCards();

        // One slot per seat; -1 marks a seat that has not played to the current trick.
        playedCards = new int[]{-1, -1, -1, -1};
        roundScores2 = new int[seatCount];
        meldPoints = new int[playerCount];
        bidCards = new int[playerCount];
        previousTricks = new int[0][];
        currentPlayer = dealer3;

        // With stick-the-dealer, the dealer begins holding the initial bid.
        if( !isFourHanded() && tableInfo.stickTheDealer )
            meldPoints[dealer3] = tableInfo.initialBid;

        turnIndex = 6;
        trickHistory = null;
        if( !tableInfo.kittyExchange )
            pendingCards = null;
        pendingMeld = null;
        bonusOrder = null;
        bonusPending = false;

        if( !isWaitingForDealer() )
            stats.handsPlayed ++;

        completeTrick();
        clearStaleSave();

        if( !started )
            appContext.shuffleAnimation.start();

        GameTableFragment area = getTableFragment();

        if( area != null )
            area.trickIndex = -1;

        refresh();
    }

    public boolean isFourHanded()
    {
        return basePoints == 4;
    }

    protected int chooseCard(boolean AIdecidingForBidder, boolean [][]suitIsKnownVoid)
    {
        int []SuitsCounts = countSuits( currentPlayer );

        double maxScore = 0;
        int winnerIdx = -1;

        for( int i = 0; i < hands[currentPlayer].length; i ++ )
        {
            if( isCardSafe( i ))
            {
                int s = hands[currentPlayer][i];
                int suit = suitOf( s );
                int suitIndexPrev = 0;

                // opponents that may still follow this suit
                for( int p = 0; p < playerCount; p++ )
                    if( p != currentPlayer && canFollowSuit( p, suit, suitIsKnownVoid ))
                        suitIndexPrev ++;

                int r = rankOf( s );
                int howManyCards = 0;
                int HigherCardsLeft = 0;

                for( int j = 0; j <= 5; j ++)
                {
                    if( isAllowedCount(j))
                    {
                        HigherCardsLeft += basePoints;

                        for( int i2 = 0; i2 < playerCount; i2 ++ )
                            HigherCardsLeft -= cardCounts[i2][cardIndex(j, suit)];

                        howManyCards += SuitsCounts[cardIndex(j, suit)];
                    }
                }

                int bigWinPossibility = 0;
                double winPercentage = 0;
                double averageLostPoints = 0;

                // pass 0 scores the hand as it is, pass 1 the hand without this card
                for( int j = 0; j <= 1; j ++)
                {
                    int HigherCardsOut = 0;
                    double averagePointBundle = 0;
                    double weightX = 0;
                    int HigherCardsToRank = 0;
                    int maxWinners2 = 0;

                    for( int j2 = 5; j2 >= 0; j2 --)
                        if( isAllowedCount(j2))
                        {
                            int thisCardTotal = SuitsCounts[cardIndex(j2, suit)] - (j == 1 && j2 == r ? 1 : 0);

                            int probLen = basePoints - (j == 1 && j2 == r ? 1 : 0);

                            for( int i2 = 0; i2 < playerCount; i2 ++ )
                                probLen -= cardCounts[i2][cardIndex(j2, suit)];

                            int possibleWinners = HigherCardsLeft - howManyCards;
                            // Integer ceiling of possibleWinners over the seats that can follow,
                            // plus one, capped at possibleWinners. For 5 possible winners and 2
                            // following seats: min(5, (5+1)/2 + 1) = 4.
                            int maxWinners = Math.min(possibleWinners, (possibleWinners + suitIndexPrev - 1)/Math.max(1, suitIndexPrev) + 1);

                            for( int k = 0; k <= probLen - thisCardTotal; k++)
                            {
                                int n = probLen - thisCardTotal;
                                double p, probability = 0.0;
                                double pt;

                                for( int p2 = 0; p2 < playerCount; p2 ++)
                                {
                                    // p runs evenly from 0 to 1 across the seats. At p2 = 0,
                                    // Math.pow(0, 0) is 1 in Java, so the k = 0 term still counts.
                                    // playerCount must exceed 1.
                                    p = (double)p2 / (double)(playerCount - 1);

                                    // Binomial chance that exactly k of the n unseen cards of this
                                    // rank lie with the modelled seat.
                                    pt = binomial(n, k)*Math.pow(p, k)*Math.pow(1.0-p, n-k);

                                    // Before any higher rank has been counted, every seat is
                                    // weighted equally. After that, seat 0's weight follows the
                                    // share of higher cards this hand holds, and the rest is split
                                    // among the other seats.
                                    if( HigherCardsOut == 0 )
                                        probability += pt / playerCount;
                                    else if( p2 == 0 )
                                        probability += pt * HigherCardsToRank / HigherCardsOut;
                                    else
                                        probability += pt * (1.0 - (double)HigherCardsToRank / HigherCardsOut)/(playerCount-1);
                                }

                                if( probability > 0 )
                                {
                                    int higherTotal = HigherCardsOut + k;

                                    maxWinners2 = Math.max(maxWinners2, Math.min(maxWinners, higherTotal) - HigherCardsToRank);
                                    double averageWinsBundle = Math.max( 0, Math.min(thisCardTotal, howManyCards - HigherCardsToRank - maxWinners2 ));
                                    double spare = Math.max(0, possibleWinners - higherTotal*suitIndexPrev);

                                    averagePointBundle += Math.min((suitIndexPrev + 1)* averageWinsBundle, spare + averageWinsBundle) * probability;

                                    if( j == 0 )
                                    {
                                        double lost = probability * (thisCardTotal-averageWinsBundle);

                                        averageLostPoints += cardPoints(cardIndexOf(j2,suit)) * lost;
                                        weightX += lost;

                                        if( averageWinsBundle >= 1 && HigherCardsToRank == 0 )
                                            bigWinPossibility = maxWinners2;
                                    }
                                }
                            }

                            HigherCardsToRank += thisCardTotal;
                            HigherCardsOut += probLen;
                        }

                    if( j == 0 )
                    {
                        winPercentage += averagePointBundle;
                        // After pass 0, the card under test leaves the counts used by pass 1.
                        howManyCards --;
                        HigherCardsLeft --;
                        // Guards the average against division by zero when no loss was weighed.
                        averageLostPoints = weightX == 0.0 ? 0.0 : averageLostPoints / weightX;
                    }
                    else
                        winPercentage -= averagePointBundle;
                }

                double averageScore = -winPercentage*100
                        + cardPoints(s) * (AIdecidingForBidder ? 1 : -1) * (suit != trumpSuit ? 25 : 8)
                        + (cardPoints(s)-3)*(averageLostPoints - 3.0)
                        + bigWinPossibility*0.1;

                if( playerCount == 3 && suit != trumpSuit && rankOf(s) == 1 && currentPlayer != dealer2 && currentPlayer == (bidderSeat+1) % playerCount)
                {
                    averageScore -= 5;
                }
                else if( playerCount == 4 )
                {
                    int partner = nextPlayer( currentPlayer );

                    if( isFourHanded() && suit != trumpSuit && rankOf(s) == 1 && AIdecidingForBidder )
                    {
                        if( playedCards[partner] >= 0 && rankOf(playedCards[partner]) == 5 )
                        {
                            if( SuitsCounts[cardIndex(5,suit)] > 0 )
                            {
                                // Moves to the seat after the partner, wrapped with % playerCount
                                // where used.
                                partner++;

                                if( !suitIsKnownVoid[ partner % playerCount ][cardIndex(5,suit)] && (canFollowSuit(partner % playerCount, suit, suitIsKnownVoid ) || !canFollowSuit(partner % playerCount, trumpSuit, suitIsKnownVoid)) )
                                {
                                    // The bonus applies when this hand holds more top cards of the
                                    // suit than its meld accounts for beyond those already played,
                                    // or when fewer than basePoints of them are accounted for
                                    // across all seats.
                                    if( SuitsCounts[cardIndex(5,suit)] > ( melds[currentPlayer][cardIndex(5,suit)]-cardCounts[currentPlayer][cardIndex(5,suit)] ) || (0
                                            + melds[currentPlayer][cardIndex(5,suit)]
                                            + cardCounts[(currentPlayer+1)%playerCount][cardIndex(5,suit)]
                                            + cardCounts[(currentPlayer+2)%playerCount][cardIndex(5,suit)]
                                            + cardCounts[(currentPlayer+3)%playerCount][cardIndex(5,suit)] < basePoints) )
                                        averageScore += 300;
                                }
                                else
                                {
                                    averageScore -= 5;
                                }
                            }
                            else
                                averageScore -= 5;
                        }
                    }

                    if( isFourHanded() && r == 5  && winPercentage >= 2 )
                        averageScore -= 150;

                    if( bigWinPossibility == 0 && currentPlayer == (bidderSeat + 2) % playerCount)
                    {
                        averageScore -= winPercentage*200;
                    }

                    if( !isFourHanded() && currentPlayer == (bidderSeat+2) % playerCount && SuitsCounts[cardIndex(5, suit)] > 0 )
                    {
                        if( bonusOrder != null )
                        {
                            int l1;

                            for( l1 = 0; l1 < bonusOrder.length; l1 ++ )
                                if( suitOf(bonusOrder[l1]) == suit && rankOf(bonusOrder[l1]) == 5 )
                                    break;

                            if( l1 < bonusOrder.length )
                            {
                                averageScore -= 200;
                            }
                        }
                    }
                }

                // On equal scores the lower-ranked card is kept. The result is -1 when no card
                // passes isCardSafe.
                if( winnerIdx < 0 || (averageScore > maxScore || (averageScore == maxScore && rankOf(hands[currentPlayer][winnerIdx]) > rankOf( s ))))
                {
                    maxScore = averageScore;
                    winnerIdx = i;
                }
            }
        }

        return winnerIdx;
    }

    protected void passTurn()
    {
        if( isBusy() )
            return;

        appContext.sounds.play( R.raw.slide );

        if( trumpSuit >= 0 )
        {
            // Once trump is set, the turn moves two seats, to the partner across the table.
            currentPlayer = (currentPlayer+2) % playerCount;

            // Turn 5 is only entered for the local seat 0. In a waiting-for-dealer game, the turn
            // is passed on instead.
            if( currentPlayer == 0 && !isWaitingForDealer() )
            {
                turnIndex = 5;

                startTurnTimer( );
            }
            else
                sendHandUpdate();
        }
        else
        {
            if( pendingMeld == null )
            {
                currentPlayer = bidderSeat;
                sendHandUpdate();
            }
            else
            {
                // The pending kitty becomes bonusOrder before the bidder's turn 10.
                bonusOrder = pendingCards;
                currentPlayer = bidderSeat;
                turnIndex = 10;

                startTurnTimer( );
            }
        }
    }

    protected void collectTrick()
    {
        if( isBusy() )
            return;

        appContext.sounds.play( R.raw.slide );

        // Remaining tricks after this one. When hands[0] is null, the count comes from the deck
        // size (80 four-handed, else 48), less the kitty, split among players, less the tricks
        // already recorded and this one. With 48 cards, no kitty, 4 players and 3 tricks recorded,
        // that is 12 - 3 - 1 = 8. Otherwise it is the number of cards left in seat 0's hand. Zero
        // means this is the last trick.
        int isLastTrick = hands[0] == null ? ((isFourHanded() ? 80 : 48) - (hasExtra ? handSize : 0)) / playerCount - (trickHistory == null ? 0 : trickHistory.length) - 1 : hands[0].length;
        // Only the last trick carries the extra basePoints*5, on top of the card points summed
        // below.
        int playerPointsDelta = isLastTrick == 0 ? basePoints*5 : 0;

        // Slots 0-3 hold the played cards, slot 4 the trick winner and slot 5 the seat that led.
        int trickEntry[] = new int[6];

        for( int p = 0; p < playerCount; p ++ )
        {
            playerPointsDelta += cardPoints( playedCards[p] );

            trickEntry[p] = playedCards[p];
            playedCards[p] = -1;
        }

        trickEntry[4] = currentPlayer;
        trickEntry[5] = dealer2;

        // Points go to the winner's team, so partners in a four-player game share one total.
        roundScores2[getTeamOf(currentPlayer)] += playerPointsDelta;

        if( !isWaitingForDealer() )
        {
            stats.tricksTotals[currentPlayer] ++;
            stats.tricksPointTotals[currentPlayer] += playerPointsDelta;
            stats.pointTotals[currentPlayer] += playerPointsDelta;
        }

        trickHistory = ActivityHelper.concatIntRows( trickHistory, trickEntry );

        // dealer2 becomes the winner, who leads the next trick. When no tricks remain, the round
        // is scored instead.
        if( isLastTrick > 0 )
        {
            dealer2 = currentPlayer;

            turnIndex = 1;

            checkCanLead();
            startTurnTimer( );
            autoMeld();
        }
        else
        {
            updateScore();
            scoreRound();
        }
    }

    protected void playCard()
    {
        if( isBusy() )
            return;

        pendingCardSound = true;

        int card = playedCards[currentPlayer];

        cardCounts[currentPlayer][toCardIndex(card)] ++;

        // The seat that led is never restricted by its own card.
        if( currentPlayer != dealer2 )
        {
            int winningCard = playedCards[dealer2];

            for( int i = 0; i < playerCount; i ++ )
                if( i != currentPlayer )
                    if( playedCards[i] >= 0 && isCardGreater( playedCards[i], winningCard))
                        winningCard = playedCards[i];

            // Not following the led suit shows that this seat holds none of it. Not trumping as
            // well shows it holds no trump either.
            if( suitOf(card) != suitOf( playedCards[dealer2]) )
            {
                for( int j = 0; j <= 5; j ++)
                {
                    canPlayCard[currentPlayer][cardIndex(j, suitOf( playedCards[dealer2]))] = false;
                }

                if( suitOf(card) != trumpSuit )
                    for( int j = 0; j <= 5; j ++)
                    {
                        canPlayCard[currentPlayer][cardIndex(j, trumpSuit)] = false;
                    }
            }

            // Playing under the winning card in its suit, while beating it is required (by the
            // rule, or because trump was led), shows the seat has no higher rank of that suit.
            if( suitOf(card) == suitOf(winningCard) && !isCardGreater(card, winningCard) && (tableInfo.playHigherCards  || suitOf(playedCards[dealer2]) == trumpSuit) )
            {
                for( int j = rankOf(winningCard) + 1; j <= 5; j ++)
                    canPlayCard[currentPlayer][cardIndex(j, suitOf(card))] = false;
            }
        }

        currentPlayer = (currentPlayer + 1) % playerCount;
        turnIndex = 1;

        // The turn has come back to the leader, so every seat has played. The winner is found by
        // comparing each card, in play order, against the best so far.
        if( currentPlayer == dealer2 )
        {
            turnIndex = 3;
            // Example: a handSize setting of 80 gives (100 - 80)*30 + 1 = 601.
            roundCount = ((100-GameSettingsStore.handSize)*30+1);

            currentPlayer = dealer2;

            for( int p = 1; p < playerCount; p ++ )
            {
                if( isCardGreater( playedCards[(dealer2+p)%playerCount], playedCards[currentPlayer]))
                    currentPlayer = (dealer2+p)%playerCount;
            }

            return;
        }

        autoMeld();
        startTurnTimer();
    }

    @Override
    public boolean parsePacket( DataInputStream dis )
    {
        try
        {
            byte messageType = dis.readByte();

            switch( messageType )
            {
                case (byte)1:
                    return readCommonMessage(dis);
                case (byte)2:
                    return readPlayMessage(dis);
                case (byte)4:
                    return readControlMessage(dis);
                case (byte)0:
                    return readState(dis);
                case (byte)10:
                    return handleMoveMessage(dis);
                case (byte)11:
                    return readDiscard(dis);
                case (byte)12:
                    return readPlayerAction(dis);
                case (byte)13:
                    return readTrumpChoice(dis);
                case (byte)14:
                    return readHands(dis);
                case (byte)15:
                    return handleAckMessage(dis);
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        // Unknown message types, and reads that threw, still return true.
        return true;
    }

    public String getResultText()
    {
        String resultDescription = appContext.getString(isFinished() ? R.string.YouWin : R.string.YouLose)+"\n";

        if( playerCount == 4 )
        {
            if( tableInfo.takingAllBonus && hasWinningBid( 0 ))
                resultDescription += appContext.getString(R.string.WeShotTheMoon)+"\n";
            else if( tableInfo.takingAllBonus && hasWinningBid( 1 ))
                resultDescription += appContext.getString(R.string.TheyShotTheMoon)+"\n";
            else if( roundScores[0] <= roundScores[1] && isFinished() && roundScores[0] >= cardCount )
                resultDescription += appContext.getString(R.string.YouWinAsBidder)+"\n";
            else if( roundScores[0] >= roundScores[1] && !isFinished() && roundScores[1] >= cardCount )
                resultDescription += appContext.getString(R.string.YouLoseAsBidder)+"\n";
        }
        else
        {
            if( tableInfo.takingAllBonus && hasWinningBid( getTeamOf(bidderSeat) ))
                resultDescription += (bidderSeat == 0 ? appContext.getString(R.string.WeShotTheMoon3Players) : String.format(appContext.getString(R.string.TheyShotTheMoon3Players), getTableFragment().getPlayerName(currentPlayer, started))) +"\n";
            // The bidder line is added only when the bidder's team scored and reached cardCount.
            // The win text shows when another seat scored at least as much.
            if( computeSeatScore( getTeamOf(bidderSeat) ) > 0 && roundScores[getTeamOf(bidderSeat)] >= cardCount )
            {
                int secondBestScore = 0;

                for( int s2 = 0; s2 < playerCount; s2 ++ )
                    if( s2 != bidderSeat )
                        secondBestScore = Math.max( secondBestScore, roundScores[getTeamOf(s2)] );

                if( secondBestScore >= roundScores[getTeamOf(bidderSeat)] )
                    resultDescription += (bidderSeat == 0 ? appContext.getString(R.string.YouWinAsBidder3Players) : String.format(appContext.getString(R.string.YouLoseAsBidder3Players), getTableFragment().getPlayerName(currentPlayer, started)))+"\n";
            }
        }

        resultDescription += appContext.getString(R.string.PlayAgain);

        return resultDescription;
    }
}
