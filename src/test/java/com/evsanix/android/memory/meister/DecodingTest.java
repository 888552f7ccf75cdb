/*
 * Round-trips objects through SerializationUtil and checks what survives: a CampaignResult's
 * scores, and a GameDataFlagEvent holding a GameState of cards, players, label, profile and phase.
 * The event's constructor is not public, so it is reached by reflection, and private fields are
 * read through the field helper that searches superclasses. The rest checks number padding and
 * scaled decoding of a drawable twice as wide as it is high, which fixes the expected sizes.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.campaign.GameState;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.decoding.SerializationUtil;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.images.LoadedImage;
import com.evsanix.android.memory.meister.nearby.NearbyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Issue 4's decoding package: the serializer that carries campaign results and nearby events,
 * number padding and scaled resource decoding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodingTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void serializerRoundTripsCampaignResultAndGameStateEvent() throws Exception {
        // GameActivity -> CampaignActivity in the "campaign" extra
        Object result = SerializationUtil.deserialize(SerializationUtil.serialize(new CampaignActivity.CampaignResult(new int[]{120, 125})));
        assertArrayEquals(new int[]{120, 125}, ((CampaignActivity.CampaignResult) result).scores);

        // the nearby host's board as a GameDataFlagEvent carries it
        GameState state = new GameState();
        // The first card is lazy and flipped; the second shares its bitmap but is neither, so each
        // flag is checked both ways.
        LoadedImage card = new LoadedImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "animals_01.jpg", true);
        card.flipped = true;
        state.states = new LoadedImage[]{card, new LoadedImage(card.bitmap, "nature_06.jpg", false)};
        PlayerScore player = new PlayerScore("Anna", true);
        player.setScore(3);
        // A listener is set only so the test can show it is not carried over: the copy's listener
        // is null.
        player.setListener((score, old) -> { });
        state.players = new PlayerScore[]{player};
        state.label = "Anna";
        state.profile = new PlayerProfile(AppSettings.BoardSize.L34, AppSettings.CounterMode.timer, AppSettings.AiLevel.AI_none, "Anna", 7);
        state.phase = AppSettings.ImageSource.stock;
        // getDeclaredConstructor finds the non-public constructor, and setAccessible lets
        // newInstance call it.
        Constructor<NearbyEvent.GameDataFlagEvent> make = NearbyEvent.GameDataFlagEvent.class.getDeclaredConstructor(GameState.class, boolean.class);
        make.setAccessible(true);

        // Serializing then deserializing yields a new object graph; every check below reads the
        // copy.
        Object event = SerializationUtil.deserialize(SerializationUtil.serialize(make.newInstance(state, true)));

        assertEquals(NearbyEvent.GameDataFlagEvent.class, event.getClass());
        assertEquals(true, field(event, "flag"));
        GameState copy = (GameState) field(event, "gameData");
        assertEquals(2, copy.states.length);
        assertEquals("animals_01.jpg", copy.states[0].path);
        assertTrue(copy.states[0].lazy && copy.states[0].flipped);
        assertEquals("nature_06.jpg", copy.states[1].path);
        assertTrue(!copy.states[1].lazy && !copy.states[1].flipped);
        // The bitmap is not carried: the copy keeps path and flags but its bitmap is null.
        assertNull(copy.states[0].bitmap);
        assertEquals("Anna", copy.players[0].getName());
        assertEquals(3, copy.players[0].getScore());
        assertNull(field(copy.players[0], "listener"));
        assertEquals("Anna", copy.label);
        assertEquals(AppSettings.BoardSize.L34, copy.profile.rank);
        assertEquals(7, copy.profile.slot);
        assertEquals(AppSettings.ImageSource.stock, copy.phase);
    }

    /**
     * getDeclaredField only sees fields declared by that exact class, so the loop climbs from the
     * runtime class through each superclass and returns the first match; when none declares the
     * name it throws NoSuchFieldException naming it.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void padNumberAddsLeadingZeros() {
        // Numbers shorter than the width get leading zeros; 110 is wider than 2 and comes back
        // whole.
        assertEquals("07", TextViewStyler.padNumber(7, 2));
        assertEquals("050", TextViewStyler.padNumber(50, 3));
        assertEquals("110", TextViewStyler.padNumber(110, 2));
    }

    @Test
    public void decodeResourceScaledKeepsAspectForMissingSide() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // With both sides null the drawable decodes at natural size, twice as wide as high, which
        // the two scaled cases rely on.
        Bitmap original = BitmapUtil.decodeResourceScaled(resources, R.drawable.msg_winner, null, null);
        assertEquals(2 * original.getHeight(), original.getWidth());

        // Width 64 alone gives height 64 / 2 = 32; height 50 alone below gives width 50 * 2 = 100.
        Bitmap byWidth = BitmapUtil.decodeResourceScaled(resources, R.drawable.msg_winner, 64, null);
        assertEquals(64, byWidth.getWidth());
        assertEquals(32, byWidth.getHeight());

        Bitmap byHeight = BitmapUtil.decodeResourceScaled(resources, R.drawable.msg_winner, null, 50);
        assertEquals(100, byHeight.getWidth());
        assertEquals(50, byHeight.getHeight());
    }
}
