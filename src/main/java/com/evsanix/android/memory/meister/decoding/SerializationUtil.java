package com.evsanix.android.memory.meister.decoding;

import android.graphics.Bitmap;

import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Objects as JSON text that carries their class name, so deserialize gives back an instance of
 * the same class with the same field values. Bitmaps and score listeners are left behind: a
 * LoadedImage travels as its path and flags, and the image loaders decode the picture again from
 * that path.
 */
public class SerializationUtil {

    private static final String CLASS_KEY = "class";
    private static final String DATA_KEY = "data";

    private static final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    Class<?> type = field.getDeclaredClass();
                    return Bitmap.class.isAssignableFrom(type) || PlayerScore.ScoreListener.class.isAssignableFrom(type);
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    public static String serialize(Object object) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty(CLASS_KEY, object.getClass().getName());
        wrapper.add(DATA_KEY, gson.toJsonTree(object));
        return gson.toJson(wrapper);
    }

    public static Object deserialize(String text) throws ClassNotFoundException {
        JsonObject wrapper = JsonParser.parseString(text).getAsJsonObject();
        Class<?> type = Class.forName(wrapper.get(CLASS_KEY).getAsString());
        return gson.fromJson(wrapper.get(DATA_KEY), type);
    }
}
