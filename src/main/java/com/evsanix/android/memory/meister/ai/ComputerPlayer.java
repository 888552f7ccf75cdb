/*
 * Drives a computer opponent in the memory game. It learns card positions and views through
 * GridImageAdapter callbacks and remembers which image each clicked card showed. On its turn it
 * picks two cards by the chosen difficulty and clicks them the way a user would. setCardCount must
 * run before any onCardBound, because it creates the slots array that binding fills;
 * onCardSelected then records the image for a bound view. canPlay picks a strategy on each call:
 * DumbStrategy clicks two random cards, while CleverStrategy and AlmostUnbeatableStrategy look for
 * two seen cards with the same image path and only sometimes stray from that pick.
 */
package com.evsanix.android.memory.meister.ai;

import android.util.Log;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.images.LoadedImage;
import com.evsanix.android.memory.meister.view.CardImageView;
import com.evsanix.android.memory.meister.view.GridImageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComputerPlayer extends PlayerScore implements GridImageAdapter.CardBindListener {

  /**
   * Per-position record of the bound view and, once the card has been turned, the image it showed;
   * image stays null for a card never seen.
   */
  class CardSlot {
    int position;
    ImageView view;
    LoadedImage image;

    CardSlot(int position, ImageView view) {
      this.position = position;
      this.view = view;
    }
  }

  /**
   * Lookup from a view back to its slot, filled alongside slots in onCardBound; setCardCount
   * replaces both together.
   */
  Map<ImageView, CardSlot> slotsByView;
  CardSlot[] slots;
  Difficulty difficulty;

  /**
   * The player name comes from the difficulty, e.g. CLEVER_GUY becomes "clever guy". The last flag
   * is passed on to PlayerScore as active.
   */
  public ComputerPlayer(Difficulty difficulty, int playerCount, boolean active) {
    super(difficulty.name().replace("_", " ").toLowerCase(), active);
    // Strict mode applies only when playerCount is at most 1. In strict mode the clever fallback
    // picks only cards whose image has never been seen.
    strictMode = playerCount <= 1;
    this.difficulty = difficulty;
  }

  boolean strictMode;

  public enum Difficulty {
    AS_THICK_AS_A_BRICK,
    CLEVER_GUY,
    ALMOST_UNBEATABLE;

    /**
     * Accepts both constant names and labels() output, e.g. "clever guy" becomes CLEVER_GUY;
     * valueOf throws IllegalArgumentException for any other text.
     */
    public static Difficulty fromLabel(String label) {
      if (label.contains(" ")) {
        label = label.replaceAll(" ", "_");
      }
      return Difficulty.valueOf(label.toUpperCase());
    }

    /**
     * Labels come from toString, so they keep upper case with spaces, e.g. "CLEVER GUY", and
     * follow declaration order.
     */
    public static String[] labels() {
      String[] labels = new String[Difficulty.values().length];
      int i = 0;
      for (Difficulty diff : Difficulty.values()) {
        labels[i++] = diff.toString();
      }
      return labels;
    }

    @Override
    public String toString() {
      return name().replaceAll("_", " ");
    }
  }

  /**
   * The click is posted to the view's message queue so it runs on the UI thread even when called
   * from elsewhere; postInvalidate asks for a redraw the same way.
   */
  private void clickCard(final ImageView card) {
    card.post(new Runnable() {
      public void run() {
        card.performClick();
      }
    });
    card.postInvalidate();
  }

  /**
   * A card counts as playable only when it is bound, still has a click listener, and is not
   * showing its image face up.
   */
  private List<ImageView> getClickableViews() {
    final List<ImageView> clickableViews = new ArrayList<>();
    for (CardSlot slot : slots) {
      if (slot != null && slot.view.hasOnClickListeners() && (slot.image == null || !slot.image.flipped)) {
        clickableViews.add(slot.view);
      }
    }
    return clickableViews;
  }

  public Difficulty getDifficulty() {
    return difficulty;
  }

  public void setCardCount(int numCards) {
    slots = new CardSlot[numCards];
    slotsByView = new HashMap<>();
  }

  /**
   * Only the first binding per position is kept, so binding the same position again leaves the
   * original view in place; position must be below the count given to setCardCount.
   */
  @Override
  public void onCardBound(int position, ImageView view) {
    if (slots[position] != null) return;
    slots[position] = new CardSlot(position, view);
    slotsByView.put(view, slots[position]);
  }

  @Override
  public void onCardSelected(ImageView parentView, LoadedImage card) {
    // The view must have been bound before; for an unknown view get returns null and the
    // assignment throws NullPointerException.
    slotsByView.get(parentView).image = card;
    Log.i("AI", " received image on clicked card " + slotsByView.get(parentView).position);
  }

  public void setDifficulty(Difficulty difficulty) {
    this.difficulty = difficulty;
    setName(difficulty.name().replace("_", " ").toLowerCase());
  }

  @Override
  public boolean canPlay() {
    // Returns false before any card is bound. Otherwise it runs one move right away and returns
    // true, even when the strategy found fewer than two cards and clicked nothing.
    if (slotsByView == null || slotsByView.size() == 0) return false;

    switch (difficulty) {

      case CLEVER_GUY:
        new CleverStrategy().run();
        break;
      case ALMOST_UNBEATABLE:
        new AlmostUnbeatableStrategy().run();
        break;
      case AS_THICK_AS_A_BRICK:
      default:
        new DumbStrategy().run();
    }
    return true;
  }

  class AlmostUnbeatableStrategy extends CleverStrategy {

    AlmostUnbeatableStrategy() {
      // Strays from the chosen pair in about one move in ten instead of one in four.
      super(0.9f);
    }
  }

  class CleverStrategy implements Runnable {
    float threshold;

    CleverStrategy() {
      this(0.75f);
    }

    CleverStrategy(float threshold) {
      this.threshold = threshold;
    }

    public void run() {
      List<ImageView> clickableViews = getClickableViews();
      ImageView first;
      ImageView second = null;

      // With fewer than two playable cards there is nothing to pair, so no click happens.
      if (clickableViews.size() < 2) {
        Log.i("AI.CleverStrat", "too few views (not clicked yet): " + clickableViews.size() + "  position[0]: "
                + (clickableViews.size() > 0 ? ((CardImageView) clickableViews.get(0)).position : "-"));
        return;
      } else if (clickableViews.size() > 2) {
        Log.i("AI.CleverStrat", "check " + clickableViews.size() + " revealed views!");
        List<ImageView> allViews = getClickableViews();
        // The two lists are shuffled separately, so the card tried first and the partner checked
        // first differ from move to move.
        Collections.shuffle(clickableViews);
        Collections.shuffle(allViews);

        first = null;
        ImageView match = null;
        // stop at the first card whose seen image equals another seen card's image
        search:
        for (final ImageView pickedView : clickableViews) {
          first = pickedView;
          CardSlot firstSlot = slotsByView.get(first);
          if (firstSlot.image != null) {
            //has seen img
            for (ImageView seenView : allViews) {
              if (!seenView.equals(first)) {
                CardSlot seenSlot = slotsByView.get(seenView);
                if (seenSlot.image != null) {
                  //has seen img
                  if (firstSlot.image.path.equals(seenSlot.image.path)) {
                    Log.i("AI.CleverStrat", "1. locked  on equal image " + slotsByView.get(first).position + "/" + slotsByView.get(seenView).position);
                    match = seenView;
                    break search;
                  }
                }
                match = seenView;
              }
            }
          }
        }

        // When the search gave no partner, any other playable card is taken; in strict mode it
        // must be a card whose image was never recorded.
        if (first.equals(match) || match == null) {
          //NO OPTION FOR SECOND THAN PICK ANY FOR STUPID MATCH
          Collections.shuffle(clickableViews);
          for (ImageView picked : clickableViews) {
            if (picked.equals(first)) continue;
            if (!strictMode || strictMode && slotsByView.get(picked).image == null) {
              match = picked;
              break;
            }
          }
        }
        second = match;
        // Math.random lies in [0,1), so with the default 0.75 about one move in four swaps the
        // second card for another playable card that is neither first nor match.
        if (Math.random() > threshold) {
          for (ImageView otherView : clickableViews) {
            if (otherView.equals(match)) continue;
            if (otherView.equals(first)) continue;
            second = otherView;
            break;
          }
        }
      } else {
        // With exactly two playable cards left there is no choice to make.
        first = clickableViews.get(0);
        second = clickableViews.get(1);
        Log.i("AI.CleverStrat", "only 2 remains : " + slotsByView.get(first).position + " & " + slotsByView.get(second).position);
      }

      // first is posted before second, so the UI thread runs the two clicks in that order.
      clickCard(first);
      Log.i("AI.CleverStrat", "1. click on card " + slotsByView.get(first).position);
      clickCard(second);
      Log.i("AI.CleverStrat", "2. click on card " + slotsByView.get(second).position);
    }
  }

  class DumbStrategy implements Runnable {
    @Override
    public void run() {
      Log.i("AI.DumbStrat", "start move...");
      if (slots == null) return;
      List<ImageView> clickableViews = getClickableViews();
      if (clickableViews.size() < 2) return;

      // Shuffling and then taking the first two entries gives two distinct random cards.
      Collections.shuffle(clickableViews);
      clickCard(clickableViews.get(0));

      Log.i("AI.DumbStrat", "1. click on " + slotsByView.get(clickableViews.get(0)).position);

      clickCard(clickableViews.get(1));
      Log.i("AI.DumbStrat", "2. click on " + slotsByView.get(clickableViews.get(1)).position);
    }
  }
}
