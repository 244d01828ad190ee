/*
 * Keeps the cards on the table as a list of CardContainer groups, plus a separate selection of
 * cards. getCards flattens all containers into one list, selectCards and clearSelectedCards
 * maintain the selection, and serialize, deserialize and reversePlayers convert or re-own the
 * containers.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Board {
    /**
     * Each entry is one loose card or a group of cards; addCard always puts the new card in a
     * container of its own.
     */
    private ArrayList<CardContainer> containers = new ArrayList<CardContainer>();
    private ArrayList<Card> selectedCards = new ArrayList<Card>();

    public ArrayList<CardContainer> getContainers() {
        return containers;
    }

    public void addCard(Card card) {
        containers.add(new CardContainer(card));
    }

    public void removeContainer(CardContainer toRemove) {
        containers.remove(toRemove);
    }

    public ArrayList<Card> getSelectedCards() {
        // Returns a copy, so callers that change the result do not change the selection.
        ArrayList<Card> results = new ArrayList<Card>();
        results.addAll(selectedCards);
        return results;
    }

    public void clearSelectedCards() {
        selectedCards.clear();
    }


    public ArrayList<Card> getCards() {
        ArrayList<Card> results = new ArrayList<Card>();

        for (CardContainer container : containers) {
            results.addAll(container.getCards());
        }
        return results;
    }

    /**
     * With flag true each card is added at most once, even if it is listed twice or is already
     * selected; with flag false each listed card is removed.
     */
    protected void selectCards(ArrayList<Card> cardsUsed, boolean flag) {

        for (Card card : cardsUsed) {
            if (flag) {
                if (!selectedCards.contains(card)) {
                    selectedCards.add(card);
                }
            } else {
                selectedCards.remove(card);
            }
        }

    }

    public String serialize() {

        // Writes a key-prefixed fragment, "b":{"c":[...]}, not a standalone object, so the caller
        // must embed it in an enclosing JSON object; deserialize takes the inner object that holds
        // "c".
        StringBuffer buff = new StringBuffer("\"b\":{\"c\":[");
        for (int i = 0; i < containers.size(); i++) {
            if (i > 0)
                buff.append(",");
            CardContainer container = containers.get(i);
            buff.append(container.serialize());
        }

        buff.append("]}");

        return buff.toString();
    }

    public static Board deserialize(JSONObject board) throws JSONException {

        Board b = new Board();
        try {
            JSONArray containers = board.getJSONArray("c");
            for (int i = 0; i < containers.length(); i++) {
                JSONObject cc = containers.getJSONObject(i);
                CardContainer container = CardContainer.deserialize(cc);
                b.containers.add(container);
            }

        } catch (JSONException e) {
            // Logged and rethrown, so one bad container fails the whole board rather than being
            // skipped.
            Logg.e("cassino", "Board::deserialize JSONException: " + e.getMessage());
            throw e;
        }

        return b;
    }

    public void reversePlayers() {
        for (int i = 0; i < containers.size(); i++) {
            CardContainer container = containers.get(i);
            // Unowned containers stay unowned; owned ones pass to the other player.
            if (container.getOwner() != null)
                container.setOwner(container.getOwner().getOppositePlayer());

        }

    }

}
