/*
 * Shows a single card, or every card of a build, as a horizontal fan of CardImageView children
 * inside one RelativeLayout, with a centred label naming the build. An init method clears the
 * children and places the first card through initLayout. It then adds any further cards, each
 * offset by another fifth of the card width, and sizes the whole view from the first child's image
 * size. Selection swaps the background between a selected colour and the last other background
 * colour, and dispose detaches the click listener and disposes each card view.
 */
package com.ixnetro.cassino.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CardContainer;
import com.ixnetro.cassino.model.Player;

import java.util.ArrayList;

public class CardContainerView extends RelativeLayout {

    /**
     * Indexed by rank, so rank 1 maps to "Aces" and 13 to "Kings"; index 0 is unused, and a rank
     * outside 0–13 throws ArrayIndexOutOfBoundsException in addRestOfCards.
     */
    private final static String[] BUILD_NAMES = new String[] { "", "Aces", "Twos", "Threes", "Fours", "Fives",
            "Sixes", "Sevens", "Eights", "Nines", "Tens", "Jacks", "Queens", "Kings" };

    private boolean selected = false;
    private int selectedColor;
    private int bgColor;

    private ArrayList<CardImageView> cardViews = new ArrayList<CardImageView>();

    /**
     * Space left on every side of the cards, in pixels; card images are requested at maxWidth and
     * maxHeight minus twice this, so the margins fit inside the limits.
     */
    private int margin = AnimatedView.convertDpToPx(8);
    private int maxHeight;
    private int maxWidth;
    private int rank;

    public CardContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardContainerView(Context context) {
        super(context);
    }

    public CardContainerView(Context context, Card card, int maxWidth, int maxHeight) {
        super(context);

        this.init(context, card, maxWidth, maxHeight);
    }

    public CardContainerView(Context context, CardContainer cardContainer, int maxWidth, int maxHeight) {
        super(context);

        this.init(context, cardContainer, maxWidth, maxHeight);
    }

    public void init(Context context, Card card, int maxWidth, int maxHeight) {
        // Recreating the list and removing all children before initLayout makes the first card
        // view child 0, which updateLayoutParams and getScaledWidth read.
        cardViews = new ArrayList<CardImageView>();
        this.removeAllViews();

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        rank = card.getRank();

        initLayout(this.getContext(), card);
        updateLayoutParams();
    }

    public void init(Context context, CardContainer cardContainer, int maxWidth, int maxHeight) {
        cardViews = new ArrayList<CardImageView>();
        this.removeAllViews();

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        rank = cardContainer.getRank();

        // Only the first card is placed here, with no offset; addRestOfCards adds the others and
        // then sets this view's size.
        this.initLayout(this.getContext(), cardContainer.getCards().get(0));

        addRestOfCards(cardContainer);
    }

    private void addRestOfCards(CardContainer cardContainer) {
        for (int i = 1; i < cardContainer.getCards().size(); i++) {
            this.addCard(this.getContext(), cardContainer.getCards().get(i));
        }

        // if it has more than one card, then add text view with name of cardContainer
        if (cardContainer.getCards().size() > 1) {
            TextView textView = new TextView(this.getContext());

            if (cardContainer.getCards().size() > 1) {
                // Builds owned by Player.PLAYER are labelled and highlighted in yellow, any other
                // owner's in cyan; the same colour becomes the selection colour.
                if (cardContainer.getOwner() == Player.PLAYER) {
                    textView.setBackgroundColor(Color.YELLOW);
                    setSelectedColor(Color.YELLOW);
                }
                else {
                    textView.setBackgroundColor(Color.CYAN);
                    setSelectedColor(Color.CYAN);
                }
            }

            textView.setText(" " + BUILD_NAMES[cardContainer.getRank()] + " ");
            textView.setSingleLine();
            textView.setTypeface(null, Typeface.BOLD_ITALIC);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The label is added after all cards, so it does not change the child count used for
            // card offsets, and it is drawn on top of them.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setLayoutParams(layoutParams);

            this.addView(textView);
        }

        updateLayoutParams();
    }

    private void updateLayoutParams() {
        CardImageView firstCardView = (CardImageView) this.getChildAt(0);

        // Width is the first image's width plus one fifth of it per extra card, plus both margins,
        // using integer division: a 100-pixel-wide card in a 3-card build gives 100 + 200/5 +
        // 2*margin = 140 + 2*margin.
        this.setLayoutParams(new RelativeLayout.LayoutParams(
                firstCardView.getImageWidth() + (getCards().size() - 1) * firstCardView.getImageWidth() / 5 + 2
                        * margin, firstCardView.getImageHeight() + 2 * margin));
    }

    public int getScaledWidth() {
        CardImageView firstCardView = (CardImageView) this.getChildAt(0);

        int width = firstCardView.getImageWidth();
        // Float rounding here can differ by one pixel from the integer division in
        // updateLayoutParams: width 104 with 3 cards adds 42 here (41.6 rounded) but 41 there.
        width += Math.round((getCards().size() - 1F) * width / 5F);
        width += 2 * margin;

        return width;
    }

    private void initLayout(Context context, Card card) {
        CardImageView cardView = new CardImageView(context, card, maxWidth - 2 * margin, maxHeight - 2 * margin);
        this.addView(cardView);
        cardViews.add(cardView);

        LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardView.getImageWidth(), cardView.getImageHeight());
        layoutParams.setMargins(margin, margin, margin, margin);
        cardView.setLayoutParams(layoutParams);
    }

    private void addCard(Context context, Card card) {
        CardImageView cardView = new CardImageView(context, card, maxWidth - 2 * margin, maxHeight - 2 * margin);
        this.addView(cardView);
        cardViews.add(cardView);
        cardView.setShowing(true);

        LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardView.getImageWidth(), cardView.getImageHeight());
        // getChildCount already includes this card, so the second card is offset by one fifth of
        // the image width, the third by two fifths, and so on.
        layoutParams.setMargins(margin + ((this.getChildCount() - 1) * cardView.getImageWidth() / 5), margin, margin,
                margin);
        cardView.setLayoutParams(layoutParams);
    }

    public void setShowing(boolean showing) {
        for (CardImageView cardView : cardViews) {
            cardView.setShowing(showing);
        }
    }

    public int getRank() {
        return rank;
    }

    public ArrayList<CardImageView> getCardImageViews() {
        return cardViews;
    }

    public Card getCard(int index) {
        return cardViews.get(index).getCard();
    }

    public ArrayList<Card> getCards() {
        // Builds a new list on each call, in the order the card views were added, so changing the
        // returned list does not change this view.
        ArrayList<Card> cards = new ArrayList<Card>(cardViews.size());

        for (CardImageView cardView : cardViews) {
            cards.add(cardView.getCard());
        }

        return cards;
    }

    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        if (selected) {
            // Painting selectedColor goes through the overridden setBackgroundColor, which does
            // not record it, so bgColor still holds the colour restored on deselection.
            this.setBackgroundColor(selectedColor);
        }
        else {
            this.setBackgroundColor(bgColor);
        }
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        // make sure selectedColor is not overwritten
        if (color != selectedColor) {
            bgColor = color;
        }
    }

    public boolean containsAnyCardIn(ArrayList<Card> cardsToFind) {
        ArrayList<Card> cardsIHave = this.getCards();

        for (Card card : cardsToFind) {
            // Matching uses Card's equals through ArrayList.contains; an empty cardsToFind returns
            // false.
            if (cardsIHave.contains(card)) {
                return true;
            }
        }

        return false;
    }

    public void dispose() {
        this.setOnClickListener(null);

        for (CardImageView cardView : cardViews) {
            cardView.dispose();
        }
    }
}
