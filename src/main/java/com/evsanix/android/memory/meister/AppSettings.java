/*
 * Holds app-wide configuration as public static fields that other classes read and write directly.
 * It defines enums for board size, counter mode, AI level and image source, and each enum's
 * toStringArray gives display labels in declaration order. It also holds preference keys, the
 * preferences file name, store and web links, default sizes, colours, the font and the list of
 * image categories. loadFont must run before font is used, because font is null until then.
 */
package com.evsanix.android.memory.meister;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.evsanix.android.memory.meister.images.ImageLoader;
import com.evsanix.android.memory.meister.images.assets.AssetImageLoader;
import com.evsanix.android.memory.meister.images.gallery.PhotoLoader;
import com.evsanix.android.memory.meister.images.web.WebImageSearch;

public class AppSettings {

  /**
   * campaignModeKey appends the image source name to this prefix, for example
   * "mode.campaign.stock".
   */
  private static String campaignModePrefix = "mode.campaign.";
    public static Typeface font;
    public enum BoardSize {
        L23(2,3),L24(2,4),L34(3,4),L36(3,6),L45(4,5),L46(4,6),L47(4,7),L56(5,6),L48(4,8),L58(5,8);
        public int columns;
        public int rows;
        /**
         * Rows come first, then columns: L36 is 3 rows by 6 columns, and its label is "3x6 cards".
         */
        BoardSize(int rows /* x */, int columns /* y */) { this.columns = columns; this.rows = rows; }
        public String toString() { return rows+"x"+columns+" cards"; }
        /**
         * Labels follow ordinal order, so an index picked from this array maps back to
         * values()[index].
         */
        public static String[] toStringArray() { 
            String[] result = new String[values().length];
            int index = 0;
            for (BoardSize value : values()) {
                result[index++] = value.toString();
            }
            return result;
        }
    }

    public enum Toggle {on,off}
    
    public enum CounterMode {
        none,counter,timer,timer_counter;
        /**
         * Underscores are shown as "&", so timer_counter is displayed as "timer&counter".
         */
        public String toString() { return name().replaceAll("_", "&"); } 
        public static String[] toStringArray() {
          String[] result = new String[values().length];
          int index = 0;
          for (CounterMode value: values()) {
              result[index++] = value.toString();
          }
          return result;
      }
    }
    
    /**
     * This enum has no toString override, so its labels are the raw constant names, such as
     * "AI_none".
     */
    public enum AiLevel {AI_none,AI_clever,AI_genius,outgray,rotating;
      public static String[] toStringArray() {
          String[] result = new String[values().length];
          int index = 0;
          for (AiLevel value: values()) {
              result[index++] = value.toString();
          }
          return result;
      }
}
    
    public enum ImageSource { 
        /**
         * Each constant builds its loader once, when the enum class is first initialised, and
         * keeps that single instance.
         */
        stock(new AssetImageLoader()),WWW(new WebImageSearch()),my_photos(new PhotoLoader());
        ImageLoader loader;
        ImageSource(ImageLoader loader) { this.loader = loader; }
        /**
         * Underscores become spaces, so my_photos is shown as "my photos".
         */
        public String toString() { return name().replaceAll("_", " "); }
        public static String[] toStringArray() {
            String[] result = new String[values().length];
            int index = 0;
            for (ImageSource value: values()) {
                result[index++] = value.toString();
            }
            return result;
        }
    };
    
    public static String gdprStateKey = "gdpr_state";

    public static boolean aiAllowed = false;
    public static int adInterval = 3;
    public static String preferencesFileName = "com.evsanix.android.memory.meister.prepfile";
    public static String imageSourceKey = "setting.image.source";
    public static String imageCategoryKey = "setting.image.category";
    public static String musicKey = "setting.music";
    public static String sfxKey = "setting.sfx";
    public static String showCardsKey = "setting.showCards";
    public static String autoRestartKey = "setting.autorestart";
    public static String playModeKey = "mode.play";
    public static String playPlayersKey = "mode.play.players";
    public static String fullStateKey = "app.fullstate";
    public static String fullStateCommentKey = "app.fullstate.comment";

    public static String privacyPolicyUrl= "http://memory-games.example/privacypolicy/";
    public static String moreAppsMarketUrl= "market://search?q=pub:Sample+Publisher";
    public static String developerPageUrl= "https://play.google.com/store/apps/developer?id=Sample+Publisher";
    public static String websiteUrl= "http://www.memory-games.example/apps/";
    public static String appMarketUrl= "market://details?id=com.evsanix.android.memory.meister";
    public static String appWebUrl= "https://play.google.com/store/apps/details?id=com.evsanix.android.memory.meister";
    public static String shareText = "Checkout MEMORY MEISTER on Google playstore\nhttps://play.google.com/store/apps/details?id=com.evsanix.android.memory.meister";         
    /**
     * Starts out as the same string as shareText. Assigning a new value to shareText later does
     * not change shareMessage.
     */
    public static String shareMessage = shareText; 
        
    public static int defaultSize = 3;
    public static float defaultScale = 0.09f;
    public static int textSize = 18;
    public static int darkTextColor = Color.rgb(50,50,50);
    public static int lightBackgroundColor = Color.rgb(220, 220, 220);
    public static String fontFileName = "Bauhaus_Hagen.TTF";
    public static AiLevel aiLevel = AiLevel.AI_none;
    /**
     * Evaluated once at class initialisation. With aiAllowed false and aiLevel AI_none the
     * condition is false, so aiDelay is 80. Changing either field later does not recompute it.
     */
    public static int aiDelay = !(aiAllowed == false || AppSettings.aiLevel.equals(AiLevel.AI_none)) ? 1000 : 80;
    public static String[] imageCategories = new String[] {
        "nature",
        "galaxy and universe",
        "animal",
        "autum",
        "ocean"
    }; 
    
    public static String campaignModeKey(ImageSource imageSource) {
       // Example: for ImageSource.my_photos this returns "mode.campaign.my_photos", because name()
       // keeps the underscore.
       return campaignModePrefix +imageSource.name(); 
      }

    
    /**
     * Replaces the shared font on each call, using the file named by fontFileName in the app
     * assets.
     */
    public static void loadFont(Context context) {
        font = Typeface.createFromAsset(context.getAssets(),fontFileName);
    }
}
