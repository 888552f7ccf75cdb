/*
 * Shows the game options, loads them from shared preferences into spinners and on/off buttons, and
 * writes them back when the player saves. onCreate parses the stored profile string, player list
 * and toggle values, and setupSpinner fills each spinner and preselects the stored entry. Choosing
 * an image source refills the category spinner and asks for storage permission for the photo
 * source. The opponents dialog and the difficulty spinner both edit the shared PlayerList. doSave
 * serializes that list with all other values once a spin animation ends, then closes the screen.
 */
package com.evsanix.android.memory.meister;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.audio.SoundEffectManager;
import com.evsanix.android.memory.meister.campaign.PlayerList;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.images.assets.AssetImageLoader;
import com.evsanix.android.memory.meister.images.gallery.PhotoLoader;
import com.evsanix.android.memory.meister.images.web.WebImageSearch;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.ImageButton;
import com.evsanix.android.memory.meister.view.ImageOnOffButton;
import com.evsanix.android.memory.meister.view.MySpinner;
import com.evsanix.android.memory.meister.view.TintedArrayAdapter;

import java.util.Arrays;

public class SettingActivity extends AppCompatActivity {

    /**
     * Intent extra key; when the extra is true, onResume opens the source picker once.
     */
    public static String showSrcKey = "showSrc";

    MySpinner sourceSpinner;
    MySpinner selectionSpinner;
    MySpinner counterSpinner;
    MySpinner splitSpinner;
    MySpinner diffSpinner;
    ImageOnOffButton musicButton;
    ImageOnOffButton sfxButton;
    ImageOnOffButton cardsButton;
    ImageOnOffButton autoRestartButton;

    /**
     * Copy of the values behind selectionSpinner, index-aligned with its positions; doSave reads
     * the chosen category from it.
     */
    String[] selectionValues;
    BackgroundLoop backgroundAnimation;
    View logoView;
    ImageView backgroundImage;
    TextView summaryText;
    boolean autoOpenSourcePicker;
    /**
     * Parsed in onCreate, changed by the difficulty listener and the opponents dialog, and written
     * back as a string by doSave.
     */
    PlayerList players = null;

    /**
     * Finds preSelected by equals in a linear scan and selects its index, or index 0 when it is
     * null or absent. For values {"a","b","c"} and preSelected "c" the scan stops with cnt 2. The
     * adapter gets the passed array and the caller gets a copy, so later changes to the caller's
     * array do not touch the adapter.
     */
    private String[] setupSpinner(MySpinner spinner, String[] values, String preSelected) {
        String[] valueCopy = Arrays.copyOf(values, values.length);
        spinner.setEnabled(true);
        int selection = 0;
        if ( preSelected != null) {
            int cnt=0;
            boolean found = false;
            for (String s : valueCopy) {
                if (preSelected.equals(s)) {
                    found = true;
                    break;
                }
                // The increment follows the break, so cnt equals the number of entries before the
                // match.
                ++cnt;
            }
            if( ! found ){
                Log.i("SettingActivity", "did not find \"" + preSelected + "\" in " + Arrays.toString(values) );
            }
            else{
                Log.i("SettingActivity", "found \"" + preSelected + "\" at " + cnt );
                selection = cnt;
            }
        }
        spinner.setAdapter(new TintedArrayAdapter( this, R.layout.custom_list_layout, values ));

        spinner.setSelection( selection );
        return valueCopy;
    }

    /**
     * The click sound plays only when sound effects are switched on. Saving waits for the spin
     * animation to end, so every widget value is read after the animation and just before the
     * screen closes.
     */
    public void doSave(View view){
        if( !sfxButton.isOffState() ) {
            SoundEffectManager.getInstance(this).playClick();
        }
        final Context context = this;
        AnimationManager.getInstance(this).spinRandom(view, new AnimationManager.EmptyAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                SharedPreferences prefs = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt( AppSettings.imageSourceKey, sourceSpinner.getSelectedItemPosition() );
                // An empty category list, such as the one the default source branch sets, leaves
                // no selected item; the empty string is stored then.
                String selectionVal = selectionSpinner.getSelectedItem() == null? "" : selectionValues[ selectionSpinner.getSelectedItemPosition() ];
                editor.putString(AppSettings.imageCategoryKey, selectionVal);
                // Each toggle is stored as the ordinal of Toggle.off or Toggle.on, the same
                // encoding onCreate compares against.
                editor.putInt(AppSettings.musicKey, (musicButton.isOffState() ? AppSettings.Toggle.off : AppSettings.Toggle.on).ordinal());
                editor.putInt(AppSettings.sfxKey, (sfxButton.isOffState() ? AppSettings.Toggle.off : AppSettings.Toggle.on).ordinal());
                editor.putInt(AppSettings.showCardsKey, (cardsButton.isOffState() ? AppSettings.Toggle.off : AppSettings.Toggle.on).ordinal());
                editor.putInt(AppSettings.autoRestartKey, (autoRestartButton.isOffState() ? AppSettings.Toggle.off : AppSettings.Toggle.on).ordinal());
                // Spinner positions are used directly as enum indexes. This depends on each
                // toStringArray listing the names in values() order, because onCreate filled the
                // spinners from those arrays.
                AppSettings.BoardSize boardSize = AppSettings.BoardSize.values()[splitSpinner.getSelectedItemPosition()];
                AppSettings.CounterMode counterMode = AppSettings.CounterMode.values()[counterSpinner.getSelectedItemPosition()];
                AppSettings.AiLevel aiLevel = AppSettings.AiLevel.values()[diffSpinner.getSelectedItemPosition()];
                // The profile string is built from the board size, counter mode, AI level, the
                // first player's name and 0. onCreate passes it back to the PlayerProfile string
                // constructor.
                editor.putString(AppSettings.playModeKey, (new PlayerProfile(boardSize, counterMode, aiLevel, players.players[0].getName(), 0)).toString());
                editor.putString(AppSettings.playPlayersKey, players.toString());
                editor.apply();
                // The sound manager is released and then created again after apply(), so the new
                // instance is built once the edited values are already in the in-memory
                // preferences.
                SoundEffectManager.release();
                SoundEffectManager.getInstance(context);
                Log.i("SettingActivity", "saving : t:" + AppSettings.ImageSource.values()[ sourceSpinner.getSelectedItemPosition() ] +
                        " s:" + selectionVal + "  split:" + boardSize + "  count:" + counterMode + " dif:" + aiLevel + "\nplayers: " + players.toString()
                        );
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(67114117);
        setContentView(R.layout.activity_setting);
        AppSettings.loadFont(this);
        // Defaults to false when the extra is missing, so the picker opens on its own only when
        // the caller asks for it.
        autoOpenSourcePicker = getIntent().getBooleanExtra(showSrcKey, false);

        SharedPreferences prefs = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_split_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_counter_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_sourceType_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_diff_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_opp_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_music_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_sfx_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_selection_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_cards_txt));
        TextViewStyler.applyDefaultStyle((TextView) findViewById(R.id.setting_autorst_txt));
        summaryText = ((TextView)findViewById(R.id.setting_opp_summary_txt));
        TextViewStyler.applyShadowedStyle(summaryText);
        splitSpinner = (MySpinner) findViewById(R.id.setting_split);
        counterSpinner = (MySpinner) findViewById(R.id.setting_counter);
        diffSpinner = (MySpinner) findViewById(R.id.setting_diff);
        musicButton = (ImageOnOffButton)findViewById(R.id.setting_music);
        sfxButton = (ImageOnOffButton)findViewById(R.id.setting_sfx);
        cardsButton = (ImageOnOffButton)findViewById(R.id.setting_show_cards);
        autoRestartButton = (ImageOnOffButton)findViewById(R.id.setting_autorst);
        // An empty string is passed when nothing has been saved yet. The three enum fields give
        // the spinner start positions: suit for the counter spinner, mode for the difficulty
        // spinner and rank for the board-size spinner.
        PlayerProfile playerProfile = new PlayerProfile(prefs.getString(AppSettings.playModeKey, ""));
        int counterVal = playerProfile.suit.ordinal();
        int aiChoice = playerProfile.mode.ordinal();
        int splitVal = playerProfile.rank.ordinal();
        players = new PlayerList(prefs.getString( AppSettings.playPlayersKey, "" ) );
        // The summary shows how many players are active, and it is refreshed each time the player
        // list changes.
        summaryText.setText( players.countActive() + " players" );
        // Every toggle defaults to on, and a button starts off only when the stored value equals
        // the off ordinal.
        int musicVal = prefs.getInt(AppSettings.musicKey, AppSettings.Toggle.on.ordinal() );
        int sfxVal = prefs.getInt(AppSettings.sfxKey, AppSettings.Toggle.on.ordinal() );
        int cardsVal = prefs.getInt(AppSettings.showCardsKey, AppSettings.Toggle.on.ordinal() );
        int autoVal = prefs.getInt(AppSettings.autoRestartKey, AppSettings.Toggle.on.ordinal() );
        musicButton.setOff( musicVal == AppSettings.Toggle.off.ordinal() );
        sfxButton.setOff( sfxVal == AppSettings.Toggle.off.ordinal() );
        cardsButton.setOff( cardsVal == AppSettings.Toggle.off.ordinal() );
        autoRestartButton.setOff( autoVal == AppSettings.Toggle.off.ordinal() );

        // Each spinner preselects its stored value by looking up that enum constant's string in
        // the list from toStringArray.
        setupSpinner( counterSpinner, AppSettings.CounterMode.toStringArray(), AppSettings.CounterMode.values()[counterVal].toString() );
        setupSpinner( splitSpinner, AppSettings.BoardSize.toStringArray(), AppSettings.BoardSize.values()[splitVal].toString() );
        setupSpinner( diffSpinner, AppSettings.AiLevel.toStringArray(), AppSettings.AiLevel.values()[aiChoice].toString() );

        // AI_none switches the AI player off. Any other level switches it on with the matching
        // difficulty. If four players are already active, players[3] is switched off first so the
        // count stays at four. Example: with humans 0 to 3 active, choosing the clever level turns
        // off player 3 and turns on the AI, and the count is still 4.
        diffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppSettings.AiLevel level = AppSettings.AiLevel.values()[position];
                switch (level){
                    case AI_none:
                        players.getAiPlayer().setActive(false);
                        break;
                    case AI_clever:
                        if( players.countActive() == 4 ){
                            players.players[3].setActive(false );
                        }
                        players.getAiPlayer().setActive(true);
                        players.getAiPlayer().setDifficulty( ComputerPlayer.Difficulty.CLEVER_GUY );
                        break;
                    default:
                        if( players.countActive() == 4 ){
                            players.players[3].setActive(false );
                        }
                        players.getAiPlayer().setActive(true);
                        players.getAiPlayer().setDifficulty( ComputerPlayer.Difficulty.ALMOST_UNBEATABLE );
                }
                summaryText.setText( players.countActive() + " players" );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no saved values, the source defaults to stock and the category to the name of the
        // "all" image category.
        int sourceVal = prefs.getInt( AppSettings.imageSourceKey, AppSettings.ImageSource.stock.ordinal() );
        final String storedCategory = prefs.getString( AppSettings.imageCategoryKey, AssetImageLoader.ImageCategory.all.name() );

        sourceSpinner = (MySpinner) findViewById(R.id.setting_sourceType);
        selectionSpinner = (MySpinner) findViewById(R.id.setting_selection);
        // Attached before the source spinner is filled below, so the selection made by
        // setupSpinner there can fill the category list from the stored source.
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each source fills the selection spinner with its own list and tries to preselect
                // the stored category. A name missing from that list falls back to index 0.
                AppSettings.ImageSource source = AppSettings.ImageSource.values()[position];
                switch( source ){
                    case my_photos:
                        // On Android M and later without storage read permission, the list is not
                        // filled here. Request code 99 sends the outcome to
                        // onRequestPermissionsResult. Older versions have no runtime permissions
                        // and list photos straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                SettingActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Permission is not granted
                            SettingActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                            // Request code 99 must match the case in onRequestPermissionsResult.
                            SettingActivity.this.requestPermissions( new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99
                            );
                        } else {
                            // Permission has already been granted
                            selectionValues = setupSpinner( selectionSpinner, PhotoLoader.listPhotos(SettingActivity.this), storedCategory );
                        }
                        break;
                    case stock:
                        // Stock and web categories are fixed name arrays, so the stored category
                        // is preselected when it is one of those names.
                        selectionValues = setupSpinner( selectionSpinner, AssetImageLoader.ImageCategory.names(), storedCategory );
                        break;
                    case WWW:
                        selectionValues = setupSpinner( selectionSpinner, WebImageSearch.categories, storedCategory );
                        break;
                    default:
                        // Any other source gets an empty, disabled list, which makes doSave store
                        // an empty category.
                        selectionValues = setupSpinner( selectionSpinner, new String[0], null );
                        selectionSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The returned copy is dropped here; only the category spinner's copy is kept, in
        // selectionValues.
        setupSpinner( sourceSpinner, AppSettings.ImageSource.toStringArray(), AppSettings.ImageSource.values()[sourceVal].toString() );


        backgroundImage = (ImageView) findViewById(R.id.backgroundView );
        logoView = findViewById(R.id.main_btn_logo);
        // Check Permissions

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                SettingActivity.this.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            SettingActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The switch in onRequestPermissionsResult has no case for request code 88, so its
            // result is not acted on.
            SettingActivity.this.requestPermissions( new String[]{Manifest.permission.WAKE_LOCK}, 88
            );
        }
    }

    /**
     * Stops the background loop and drops the reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( this.backgroundAnimation != null ) {
            this.backgroundAnimation.stopLoop();
            this.backgroundAnimation = null;
        }

    }

    /**
     * The reference is cleared even when no loop was running, so onResume always builds a fresh
     * one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if( this.backgroundAnimation != null ) {
            this.backgroundAnimation.stopLoop();
        }
        this.backgroundAnimation = null;
    }

    /**
     * Only request code 99, storage read, is handled. A cancelled request delivers empty arrays
     * and is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Main", "Permission READ_EXT_STORAG granted!");

                    // null means no preselection, so the first photo entry is selected.
                    selectionValues = setupSpinner( selectionSpinner, PhotoLoader.listPhotos(SettingActivity.this), null );
                } else {
                    // Selecting stock again goes through the source listener, which fills the
                    // category list with the stock names.
                    sourceSpinner.setSelection( AppSettings.ImageSource.stock.ordinal() );
                }
                return;
            }

        }
    }

    /**
     * Any leftover loop is stopped before a new card animation replaces it, so only one runs at a
     * time.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnimationManager.getInstance(this).playSpinXIn( logoView );
        if( this.backgroundAnimation != null){
            this.backgroundAnimation.stopLoop();
        }
        this.backgroundAnimation = AnimationManager.getInstance(this).animateCard(backgroundImage);
        if( this.autoOpenSourcePicker ){
            sourceSpinner.performClick();
        }
        // Cleared after the first resume so returning to this screen, for example after the
        // permission dialog, does not open the picker again.
        this.autoOpenSourcePicker = false;
    }

    /**
     * Builds a dialog of five slots, humans at indexes 0 to 3 and the AI player at index 4, each
     * with a name field and an on/off toggle. Toggles change only the buttons; the player list
     * changes only when OK is pressed, so dismissing the dialog any other way discards the edits.
     */
    public void showOpponentsView( View anchor ) {

        final AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setTitle("Choose your opponents");

        new DialogUtils.StateFlag();

        LayoutInflater inflater = LayoutInflater.from(this);
        final ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.opponent_view_layout, null, false);
        dialog.setView(layout);
        dialog.show();

        dialog.getWindow().setBackgroundDrawableResource( R.drawable.gradient_green_white );
        final int[] nameIds = new int[] {R.id.opponent_view_player0_name,R.id.opponent_view_player1_name,R.id.opponent_view_player2_name,R.id.opponent_view_player3_name,R.id.opponent_view_aiplayer_name };
        final TextView [] views = new TextView[nameIds.length];
        for( int i=0;i < nameIds.length; ++i ){
            views[i] = (TextView) layout.findViewById( nameIds[i] );
            views[i].setText( this.players.getPlayer(i).getName() );
            TextViewStyler.applyDefaultStyle( views[i] );
            views[i].setBackgroundColor( 0xffffffff );
            // Each name field keeps its current name as the value to fall back on when the field
            // is emptied; see FixedTextFilter.
            views[i].setFilters( new InputFilter[]{new FixedTextFilter(views[i].getText().toString())} );
        }
        TextViewStyler.applyDefaultStyle((TextView)layout.findViewById( R.id.opponent_view_player0_tag ) );
        TextViewStyler.applyDefaultStyle((TextView)layout.findViewById( R.id.opponent_view_player1_tag ) );
        TextViewStyler.applyDefaultStyle((TextView)layout.findViewById( R.id.opponent_view_player2_tag ) );
        TextViewStyler.applyDefaultStyle((TextView)layout.findViewById( R.id.opponent_view_player3_tag ) );
        TextViewStyler.applyDefaultStyle((TextView)layout.findViewById( R.id.opponent_view_aiplayer_tag ) );

        final int[] toggleIds = new int[] {R.id.opponent_view_player0_toggle,R.id.opponent_view_player1_toggle,R.id.opponent_view_player2_toggle,R.id.opponent_view_player3_toggle,R.id.opponent_view_aiplayer_toggle };
        final ImageButton[] toggles = new ImageButton[toggleIds .length];
        // Flips the clicked button. After a switch to on, it counts active toggles, including the
        // fixed first player. At five, it switches the other candidate off: clicking the AI toggle
        // turns off toggles[3], and any other click turns off the AI toggle. Example: humans 0 to
        // 3 on, the AI clicked on gives 5, so toggle 3 goes off.
        final View.OnClickListener toggledClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton)v;
                btn.applyOffState( ! btn.isOff() );
                boolean toggleVal = ! btn.isOff();
                Log.i("SettingActivity","toggle click: " + ! toggleVal );
                if( toggleVal ) {
                    // at most four of the five players may be active
                    int cnt = 0;
                    for ( ImageButton b : toggles ){
                        cnt += b.isOff()? 0 : 1;
                    }
                    if( cnt == 5 ){
                        // all five are active: switch off the last human or the AI player
                        if( v.equals( toggles[4] ) ) {
                            toggles[3].applyOffState( true );
                            Log.i("SettingActivity", "toggle last human outgrayed ");
                        }
                        else{
                            toggles[4].applyOffState( true );
                            Log.i("SettingActivity", "toggle AI outgrayed ");
                        }

                    }
                }
            }
        };
        for( int i=0;i < toggleIds.length; ++i ){
            toggles[i] = (ImageButton) layout.findViewById( toggleIds[i] );
            Log.i("SettingActivity","set toggle btn["+i+"]=" + ! players.getPlayer( i ).isActive() );
            // The button's off state is set to !isActive(); the OK handler reads !isOff() back
            // as the active flag.
            toggles[i].applyOffState( ! players.getPlayer( i ).isActive() );
            if( i != 0 ) {
                // the first player cannot be toggled
                toggles[i].setOnClickListener(toggledClick);
            }
        }
        MySpinner aiSelection = (MySpinner)layout.findViewById( R.id.opponent_view_aiplayer_name );

        // Preselects the AI player's current difficulty label in the dialog's spinner.
        setupSpinner( aiSelection, ComputerPlayer.Difficulty.labels(), players.getAiPlayer().getDifficulty().toString() );
        ImageButton btnOk = (ImageButton)layout.findViewById( R.id.btn_ok );
        btnOk.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < views.length; ++i) {
                    // The first player is always written as active whatever its toggle shows; the
                    // others take !isOff() from their toggles.
                    players.updatePlayer("" + views[i].getText(), (i == 0 || !toggles[i].isOff()), i);
                }
                summaryText.setText(players.countActive() + " players");
                dialog.dismiss();
            }
        });
    }

    /**
     * These switch handlers only flip the button; nothing is stored until doSave.
     */
    public void switchCards( View v ) {
        cardsButton.setOff( ! cardsButton.isOffState() );
    }

    public void switchAutoRestart( View v ) {
        autoRestartButton.setOff( ! autoRestartButton.isOffState() );
    }

    public void switchMusic( View v ) {
        musicButton.setOff( !  musicButton.isOffState() );
    }

    public void switchSfx( View v ) {
        sfxButton.setOff( ! sfxButton.isOffState() );
        // The sound is checked after the flip, so it plays only when effects have just been
        // switched on.
        if( !sfxButton.isOffState() ) {
            SoundEffectManager.getInstance(this).playClick();
        }
    }

    /**
     * Keeps a name field from being emptied. When the text before the edit has at most one
     * non-blank character and the incoming text is blank, it returns the stored name, which
     * replaces the edited range. Example: name "Ann", with the field at "A", deleting again turns
     * the field back to "Ann". Returning null accepts the edit unchanged.
     */
    class FixedTextFilter implements InputFilter {

        private String text;
        public FixedTextFilter(String text) {
            this.text = text;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (dest.toString().trim().length() <= 1
                    && (source == null || source.toString().trim().length() == 0)) {
                return text;
            }

            return null;
        }
    }
}
