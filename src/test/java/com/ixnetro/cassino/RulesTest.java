/*
 * Checks single rules and error paths directly on the model, strategy, view and web classes,
 * without driving screens. It covers deck rank counts before and after dealing, the extremes of a
 * card list, the owner of an equal-rank take, and sweep settings after a rebuilt model's players
 * are reversed. It also covers a match stored with no games, card image sizes in views of two
 * sizes, and a 500 answer from a local HTTP server. Each test first gets a new device from
 * AppHost, and the Robolectric runner supplies the Android classes that the views and the
 * application instance need.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CardContainer;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Deck;
import com.ixnetro.cassino.model.HthMatch;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Takeable;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.strategy.FindTakeables;
import com.ixnetro.cassino.view.CardImageView;
import com.ixnetro.cassino.web.SendRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths under the jobs: deck counts, card picks, takeables, sweeps, match data, card art, server errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() {
        // Runs before each test, so each one starts from AppHost's new device and not from one
        // that an earlier test changed.
        AppHost.newDevice();
    }

    /**
     * Builds hearts of the given ranks, in the given order. Every card has the same suit, so the
     * tests that use it differ only by rank.
     */
    private static ArrayList<Card> cards(int... ranks) {
        ArrayList<Card> list = new ArrayList<>();
        for (int rank : ranks) {
            list.add(Card.newCard(rank, "h"));
        }
        return list;
    }

    @Test
    public void theDeckCountsEveryRankUntilItIsDealt() {
        Deck deck = new Deck();
        deck.shuffle();
        // A freshly shuffled deck must count four cards of each rank from 1 to 13, so 52 in all.
        for (int rank = 1; rank <= 13; rank++) {
            assertEquals("rank " + rank, 4, deck.cardsByRankLeftInDeck(rank));
        }
        // The loop body is empty on purpose: getNextCard is called until it returns null, which
        // the test treats as the deck being dealt out.
        while (deck.getNextCard() != null) {
        }
        for (int rank = 1; rank <= 13; rank++) {
            // Once everything is dealt, every rank must count zero, which shows that the counts
            // follow the cards dealt.
            assertEquals("rank " + rank, 0, deck.cardsByRankLeftInDeck(rank));
        }
    }

    @Test
    public void lowestAndHighestCardsAreTheListsTrueExtremes() {
        // In cards(5, 3, 4) the lowest rank sits in the middle, and in cards(5, 9, 7) the highest
        // does too, so neither result can come from the first or last position alone. Each result
        // must hold exactly one card.
        assertEquals(Arrays.asList(3), ranks(Util.getLowestRankedCards(cards(5, 3, 4))));
        assertEquals(Arrays.asList(9), ranks(Util.getHighestRankedCards(cards(5, 9, 7))));
    }

    /**
     * Maps cards to their ranks so that a result can be compared with a plain list of numbers.
     */
    private static ArrayList<Integer> ranks(ArrayList<Card> cards) {
        ArrayList<Integer> ranks = new ArrayList<>();
        cards.forEach(c -> ranks.add(c.getRank()));
        return ranks;
    }

    @Test
    public void threeEqualCardsTakenTogetherKeepTheHandCardsOwner() {
        ArrayList<CardContainer> board = new ArrayList<>();
        board.add(new CardContainer(Card.newCard(5, "s")));
        board.add(new CardContainer(Card.newCard(5, "d")));
        // Two fives on the board plus a five in hand allow a takeable of all three equal ranks.
        // The first such three-card takeable found must be owned by the player whose hand card it
        // uses.
        FindTakeables ft = new FindTakeables(board, Player.PLAYER, Card.newCard(5, "h"));
        Takeable three = ft.getAllTakeables(Player.PLAYER).stream()
                .filter(t -> t.isEqualRanks() && t.getCards().size() == 3).findFirst().get();
        assertEquals(Player.PLAYER, three.getOwner());
    }

    @Test
    public void reversedPlayersTakeTheirSweepSettingsAlong() throws Exception {
        Deck deck = new Deck();
        deck.shuffle();
        CassinoModel model = new CassinoModel(deck);
        model.setDealer(Player.PLAYER);
        model.deal();
        model.setPlayerUseSweeps(true);
        model.setOppUseSweeps(false);
        // The sweep settings are checked on a model rebuilt from its own serialized string, so
        // they must survive serialize and deserialize before they are swapped.
        model = CassinoModel.deserialize(model.serialize()); // as a turn's pre-turn state arrives
        model.reversePlayers();
        // Reversing swaps the two flags: the player's true becomes the opponent's, and the
        // opponent's false becomes the player's.
        assertFalse(model.getPlayerUseSweeps());
        assertTrue(model.getOppUseSweeps());
    }

    @Test
    public void aMatchWithoutGamesIsStoredWholeAndIsNotOver() {
        // The JSON has no games key and a username holding an escaped quote. The match must read
        // as not over, and after a write and a read the lose level, the quote and an empty games
        // array must all come back.
        HthMatch match = HthMatch.deserialize("{\"id\":7,\"lose_level\":100,\"username\":\"a\\\"b\"}");
        assertFalse(match.isHthMatchOver());
        HthMatch again = HthMatch.deserialize(match.serialize());
        assertEquals(100, again.loseLevel);
        assertEquals("a\"b", again.username);
        assertEquals(0, again.games.length);
    }

    @Test
    public void faceDownCardsFitEachViewsOwnLimits() {
        CardImageView big = new CardImageView(CassinoApplication.getInstance(), Card.newCard(2, "s"), 200, 300);
        CardImageView small = new CardImageView(CassinoApplication.getInstance(), Card.newCard(3, "s"), 50, 75);
        // Views of 200x300 and 50x75 must get different image widths, and the small view's image
        // must fit inside its own bounds.
        assertNotEquals(big.getImageWidth(), small.getImageWidth());
        assertTrue(small.getImageWidth() <= 50 && small.getImageHeight() <= 75);
    }

    @Test
    public void aServerErrorAnswerIsAFailedRequest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress. The
        // handler answers every path with 500 and no body, which is what -1 means.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        try {
            // The test passes if sendRequest throws any RuntimeException; a normal return reaches
            // fail.
            new SendRequest(5001, false).sendRequest("http://localhost:" + server.getAddress().getPort() + "/stats3.php",
                    new HashMap<>());
            fail("a 500 answer came back as a response");
        } catch (RuntimeException expected) {
        } finally {
            // Stops the server whether or not the request threw, so its port and thread do not
            // outlive the test.
            server.stop(0);
        }
    }
}
