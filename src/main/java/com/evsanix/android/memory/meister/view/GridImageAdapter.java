/*
 * Binds an array of LoadedImage cards to CardImageView cells of a grid and keeps each view it
 * builds in cardViews, keyed by position, so that hideAllCards, updateCards and stopAnimation can
 * reach the bound views later. Every card view gets the one shared ImageZoomer as its click
 * listener, and the zoomer runs the zoom and pair checking. setCards has to run before the grid
 * asks for views, because it drops the cached views and hands the same array to the zoomer, so
 * both read the same flipped flags. The visible flag decides whether revealed cards stay on screen
 * or are set GONE.
 */
package com.evsanix.android.memory.meister.view;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.GameActivity;
import com.evsanix.android.memory.meister.MainActivity;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.images.LoadedImage;

import java.util.HashMap;
import java.util.Map;

/**
 * This class acts as adapter for the gridview cards i.e. it takes an array of card images and binds them
 * to card views of a gridview.
 */
public class GridImageAdapter extends BaseAdapter {
    public interface CardBindListener extends ImageZoomer.CardClickListener {
        public void onCardBound(int idx, ImageView view);
    }
    CardBindListener listener;
	Map<Integer, CardImageView> cardViews;
	LoadedImage[] cards;
	PlayerProfile playerConfig;
	private Activity activity;
    ImageZoomer zoomer;
	boolean visible;
	CardImageView pendingCard;
	/**
	 * The static CardImageView cache is cleared so that no view from an earlier grid is reused.
	 * The zoomer is built with the same visible flag.
	 */
	public GridImageAdapter (Activity activity, PlayerProfile playerConfig, ImageZoomer.ZoomCallback callback, GameActivity.ExpandContainer leftExpand, GameActivity.ExpandContainer rightExpand, boolean visible) {
		this.activity = activity;
		this.visible = visible;
        zoomer = new ImageZoomer(activity, callback, leftExpand, rightExpand, visible);
		this.playerConfig = playerConfig;
		cardViews = new HashMap<Integer, CardImageView>();
		pendingCard = null;
		CardImageView.clearCache();
	}

	/**
	 * Sets the flipped flag of each cached card's image, resets the image and removes the click
	 * listener, so the zoomer gets no more clicks from these cards.
	 */
	public void hideAllCards () {

		for (CardImageView card : cardViews.values()) {
			if (card != null) {
				card.cardImage.flipped = true;
				card.setVisibility(visible ? View.VISIBLE : View.GONE);
				card.resetImage();
				card.setOnClickListener(null);
			}
		}
	}
    /**
     * The same listener goes to the zoomer, which calls onCardSelected on it for every accepted
     * click.
     */
    public void setCardListener(CardBindListener listener) {
        this.listener = listener;
        zoomer.setCardClickListener(listener);
    }

	/**
	 * Besides toggling clicks, this resets the zoomer's pair selection (the count and both slots'
	 * started flags), so the next click begins a new pair in slot 0.
	 */
	public void setClickable(boolean flag) {
        zoomer.setClickability(flag);
        for (CardImageView card : cardViews.values()) { }
        zoomer.selectedCount = 0;
        zoomer.slots[0].started = false;
        zoomer.slots[1].started = false;
	}

	/**
	 * Only applies when the new array has the same length as the current one. It copies the
	 * flipped flags into the current array, which the zoomer shares. It brings back alpha 1, which
	 * zoomCard sets to 0 during a zoom, and resets the views of flipped cards. pendingCard is
	 * cleared in every case.
	 */
	public void updateCards (LoadedImage[] updated) {
		if (cards != null && cards.length == updated.length) {
			for (int i=0; i< updated.length; i++) {
				CardImageView card = cardViews.get(i);
				if (card != null) {
					card.setAlpha(1);
					if (updated[i].flipped) {
						card.setVisibility(visible ?  View.VISIBLE : View.GONE);
						card.resetImage();
					}
				}
				if (cards[i] != null) {
					cards[i].flipped = updated[i].flipped;
				}
			}
		}
		pendingCard = null;
	}

	public void clear () {
		pendingCard = null;
	}

	/**
	 * Clicks are disabled before the card animations stop, so that no new zoom starts while they
	 * are being stopped.
	 */
	public void stopAnimation () {
		Log.i("GridImageAdapter", "stopAnimation");
		zoomer.setClickability(false);
		for (CardImageView card: cardViews.values()) {
			card.stopAnimation();
		}
	}

	/**
	 * Cached views are cleared because the positions now refer to the new images.
	 */
	public void setCards(LoadedImage cards[]) {
		cardViews.clear();
		CardImageView.clearCache();
		this.cards = cards;
        zoomer.setCards(cards);
	}

	@Override
	public int getCount() {
		return cards != null? cards.length : 0;
	}


	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// creates a new CardImageView if needed and returns it for the passed position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 CardImageView card= (CardImageView) convertView;
		 // With no view to reuse and no loaded bitmap for this position, a placeholder card is
		 // made. The activity, which must be a GameActivity, then finishes with RESULT_DATA_ERROR
		 // and the image source name as the "source" extra.
		 if (card == null && (cards == null || cards[position] == null || cards[position].bitmap == null)) {
			Log.i("GridImageAdapter", "getView() pos:"+position+" not ready yet");
			card = new CardImageView(activity, playerConfig, null, position);
			activity.setResult(MainActivity.RESULT_DATA_ERROR, new Intent().putExtra("source", ((GameActivity) activity).gameManager.imageSource.name()));
			activity.finish();
		 }
		 // && binds tighter than ||, so a card is built when there is none, when the reused one
		 // belongs to another position, or when it is empty and this position's bitmap is ready.
		 if (card  == null || card.position != position || card.isEmpty() && cards!=null && cards[position] != null && cards[position].bitmap != null) {
			Log.i("GridImageAdapter", "getView() pos:"+position+" new created !");
			// Each new view is registered in cardViews for later bulk updates, gets the zoomer as
			// its click handler and is reported to the bind listener.
			card = new CardImageView(activity, playerConfig, cards[position], position);
			card.setOnClickListener(zoomer);
            cardViews.put(position, card);
            if (listener != null)
                listener.onCardBound(position, card);
		 }

		 // A card already revealed gets its visibility from the visible flag and its image reset,
		 // even when the view was reused.
		 if (cards != null && (cards[position] != null) && cards[position].flipped) {
			 card.setVisibility(visible ? View.VISIBLE : View.GONE);
			 card.resetImage();
		 }

		 if (card.getAlpha() == 0)
			 Log.i("GridImageAdapter", "getView() pos:"+position+" alpha==0!");
		 return card;
	}
}
