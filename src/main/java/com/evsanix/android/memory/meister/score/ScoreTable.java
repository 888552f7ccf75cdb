/*
 * Builds a swipeable, tabbed high-score screen with one page per ImageSource category, each page
 * holding a fixed header row above a scrollable table of scores. setup links a ViewPager and a
 * TabLayout in both directions and must run before any other method, because every other path
 * reads pager, tabs or activity. Each page fragment inflates its layout, tags its root view with
 * its page index and asks the owning ScoreTable to reload. reloadTable loads scores for the
 * selected tab's category through ScoreStore. In its callback it rebuilds the score rows of every
 * page whose view exists and then re-enables the activity's buttons.
 */
package com.evsanix.android.memory.meister.score;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.database.ScoreDatabaseHelper;
import com.evsanix.android.memory.meister.decoding.ScreenSize;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.MarqueeTextView;

public class ScoreTable {

    ScoreActivity activity;
    ViewPager pager;
    TabLayout tabs;

    /**
     * Builds one table cell whose width is colpercent[idx] percent of the larger screen side, so
     * header and score columns line up when they use the same percentages; e.g. a 1920 px side and
     * idx 1 (20) give 384 px. idx also picks the text color from colors, so both arrays need an
     * entry at idx.
     */
    static TextView createCell(Context context, String text, int idx, int[] colpercent, int[] colors, int textSize) {
        int maxScreenDimension = ScreenSize.getMaxScreenDimension(context);
        TextView tv = new MarqueeTextView(context);
        tv.setText(text);
        tv.setWidth((int) (colpercent[idx] * maxScreenDimension / 100.0f));
        TextViewStyler.applyStyleWithSize(tv, textSize);
        tv.setTextColor(colors[idx]);
        return tv;
    }

    public void setup(ScoreActivity appCompatActivity) {
        this.activity = appCompatActivity;

        // Setup Viewpager
        pager = (ViewPager) activity.findViewById(R.id.score_table_viewpager);
        // Keeps up to three pages on each side of the current one alive, so the other category
        // pages keep their views and reloadTable can still find them by tag.
        pager.setOffscreenPageLimit(3);
        FragmentPagerAdapter adapter =
                new ScorePagerAdapter(appCompatActivity.getSupportFragmentManager(), activity, this);
        pager.setAdapter(adapter);


        // Setup Tabs
        tabs = activity.findViewById(R.id.score_table_tab1);
        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle; the addTab
        // calls below rely on those tabs already existing.
        tabs.setupWithViewPager(pager);

        // add the touch listener on the tabs, so that the tab selection triggers a change of category
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        // Selecting a tab moves the pager to the same index; together with the page listener
        // above, this keeps tab and page in step whichever one the user touches.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Replaces the tab labels with styled TextViews showing each source's toString(); indices
        // 0 to 2 must follow the enum order, because selectCategory maps a category to a page by
        // its ordinal.
        addTab(tabs, 0, AppSettings.ImageSource.stock.toString());
        addTab(tabs, 1, AppSettings.ImageSource.WWW.toString());
        addTab(tabs, 2, AppSettings.ImageSource.my_photos.toString());
    }

    private void addTab(TabLayout tabs, int i, String name) {
        TextView defaultTabTV = new TextView(activity);
        defaultTabTV.setText(name);
        TextViewStyler.applyDefaultStyle(defaultTabTV);
        tabs.getTabAt(i).setCustomView(defaultTabTV);
    }

    public String getSelectedTabName() {
        // Reads the selected tab's text, which is the page title, and turns spaces into
        // underscores so callers can map it back with ImageSource.valueOf, which throws
        // IllegalArgumentException for text that is not a constant name.
        String category = "" + tabs.getTabAt(tabs.getSelectedTabPosition()).getText();
        return category.replace(" ", "_");
    }

    public void selectCategory(AppSettings.ImageSource category) {
        // The page index equals the enum ordinal, so this relies on pages being in ImageSource
        // declaration order, as getPageTitle lays them out.
        pager.setCurrentItem(category.ordinal());
    }


    /**
     * Creates one fragment per ImageSource constant; context and table are handed over as plain
     * fields, so only the page index, stored in the arguments bundle, survives fragment
     * recreation.
     */
    class ScorePagerAdapter extends FragmentPagerAdapter {
        ScoreTable table;
        private Context context;

        public ScorePagerAdapter(FragmentManager fm, Context context, ScoreTable table) {
            super(fm);
            this.context = context;
            this.table = table;
        }

        @Override
        public Fragment getItem(int position) {
            return new ScoreTableFragment().withArgs(context, table, position);
        }

        @Override
        public int getCount() {
            return AppSettings.ImageSource.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return AppSettings.ImageSource.values()[position].name();
        }
    }

    /**
     * One page of the score table: a fixed header row plus the scrollable_part TableLayout that
     * reloadTable fills.
     */
    @SuppressLint("ValidFragment")
    public static class ScoreTableFragment extends Fragment {

        private int page;
        ScoreTable table;
        Context context;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A fragment restored after rotation or process death was built without withArgs.
            if (table == null) {
                context = getActivity();
                table = ((ScoreActivity) context).scoreTable;
            }
            View rootView = inflater.inflate(
                    R.layout.activity_score_table, container, false);
            // The tag "viewpager:<page>" is the only link between this view and reloadTable, which
            // looks each page up with pager.findViewWithTag.
            rootView.setTag("viewpager:" + page);

            TableRow.LayoutParams row_lp = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT  // height
            );
            // Column widths in percent of the larger screen side; they sum to 100 and must stay
            // equal to the copy in reloadTable so header and score columns align.
            int colpercent[] = {10, 20, 15, 20, 15, 20};
            int[] fgColors = {
                    Color.BLACK,
                    Color.RED,
                    ContextCompat.getColor(context, R.color.orange),
                    ContextCompat.getColor(context, R.color.dkgreen),
                    Color.BLUE,
                    Color.MAGENTA};

            ///////////////////////////////////////////////////////
            // create the fixed part of the table
            ///////////////////////////////////////////////////////
            {
                TableRow row = new TableRow(context);
                TableLayout tableLayout = rootView.findViewById(R.id.table_header);
                row.setLayoutParams(row_lp);
                row.setGravity(Gravity.CENTER);
                row.setBackgroundColor(Color.WHITE);
                // Header cells use 1.5 times the score text size, e.g. 20 becomes 30 after the int
                // cast.
                row.addView(createCell(context, "rank", 0, colpercent, fgColors, (int) (AppSettings.textSize * 1.5f)));
                row.addView(createCell(context, "score", 1, colpercent, fgColors, (int) (AppSettings.textSize * 1.5f)));
                row.addView(createCell(context, "world wide rank", 2, colpercent, fgColors, (int) (AppSettings.textSize * 1.5f)));
                row.addView(createCell(context, "tag/name", 3, colpercent, fgColors, (int) (AppSettings.textSize * 1.5f)));
                row.addView(createCell(context, "level", 4, colpercent, fgColors, (int) (AppSettings.textSize * 1.5f)));
                row.addView(createCell(context, "date", 5, colpercent, fgColors, (int) (AppSettings.textSize * 1.5f)));
                tableLayout.addView(row);
            }
            // Requests a reload of the selected category; rows are built later in the load
            // callback, only for pages whose tagged view the pager contains at that time.
            table.reloadTable();
            return rootView;
        }

        public ScoreTableFragment withArgs(Context context, ScoreTable table, int page) {
            Bundle args = new Bundle();
            args.putInt("ARG_PAGE", page);
            this.setArguments(args);
            this.context = context;
            this.table = table;
            return this;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The page index comes from the arguments bundle, which the framework restores, unlike
            // the context and table fields.
            page = getArguments().getInt("ARG_PAGE");
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // Reloads when this page becomes the visible one in the pager, so switching pages
            // refreshes the table.
            if (isVisibleToUser) {
                table.reloadTable();
            }
        }
    }

    public void reloadTable() {
        // The category is fixed from the selected tab at call time and the same value is passed to
        // setButtonsEnabled when the result arrives.
        final AppSettings.ImageSource category = AppSettings.ImageSource.valueOf(getSelectedTabName());
        ScoreStore.getInstance(activity).loadScores(category, new ScoreDatabaseHelper.ResultListener() {
            @Override
            public void onResult(Score[] scores, String... otherParams) {
                Log.i("ScoreActivity", "reloadTable(): table reloaded with " + (scores != null ? scores.length : 0) + " values");
                TableRow.LayoutParams row_lp = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, // width
                        ViewGroup.LayoutParams.WRAP_CONTENT  // height
                );

                int colpercent[] = {10, 20, 15, 20, 15, 20};
                int[] fgColors = {
                        Color.BLACK,
                        Color.RED,
                        ContextCompat.getColor(activity, R.color.orange),
                        ContextCompat.getColor(activity, R.color.dkgreen),
                        Color.BLUE,
                        Color.MAGENTA};

                // The callback redraws every category page whose view exists, reading each
                // category's scores back from ScoreStore; the scores argument itself is only
                // logged.
                for (AppSettings.ImageSource source: AppSettings.ImageSource.values()) {
                    View rootView = pager.findViewWithTag("viewpager:" + source.ordinal());
                    if(rootView != null) {
                        TableLayout tableLayout = rootView.findViewById(R.id.scrollable_part);
                        // Old rows are removed first so a reload replaces the table instead of
                        // appending to it.
                        tableLayout.removeAllViews();
                        Score[] recScores = ScoreStore.getInstance(activity).getScores(source);
                        if(recScores != null&& recScores.length != 0)  {
                            // bksel flips between 0 and 1 each row to stripe the background: row 0
                            // gets table2, row 1 table1, row 2 table2 again; the rank column shows
                            // i+1, so array order is the ranking.
                            for (int i = 0, bksel = 0; i < recScores.length; bksel ^= 1, i++) {
                                TableRow row = new TableRow(activity);
                                row.setLayoutParams(row_lp);
                                row.setGravity(Gravity.CENTER);

                                row.addView(createCell(activity, "" + (i + 1), 0, colpercent, fgColors, AppSettings.textSize));
                                row.addView(createCell(activity, "" + recScores[i].points, 1, colpercent, fgColors, AppSettings.textSize));
                                row.addView(createCell(activity, "" + recScores[i].rank, 2, colpercent, fgColors, AppSettings.textSize));
                                row.addView(createCell(activity, "" + recScores[i].submitters, 3, colpercent, fgColors, AppSettings.textSize));
                                row.addView(createCell(activity, "" + recScores[i].difficulty, 4, colpercent, fgColors, AppSettings.textSize));
                                row.addView(createCell(activity, "" + recScores[i].dateText, 5, colpercent, fgColors, AppSettings.textSize));
                                tableLayout.addView(row);
                                row.setBackgroundColor(ContextCompat.getColor(activity, bksel != 0 ? R.color.table1 : R.color.table2));
                                // A score flagged isCurrent overrides the stripe with lightblue,
                                // which works only because this runs after the stripe color is
                                // set.
                                if (recScores[i].isCurrent) {
                                    row.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightblue));
                                }
                            }
                        }
                    }
                }
                // Buttons are re-enabled only here, once the load has answered.
                activity.setButtonsEnabled(true, category);
            }
        });
    }

    public void reloadCategory(AppSettings.ImageSource category) {
        // Changing the page fires the page listener, which selects the matching tab, so
        // reloadTable then reads the new category from the selected tab.
        selectCategory(category);
        reloadTable();
    }

    public int getEntryCount() {
        // Counts the rows stored for the selected category; a null array from ScoreStore counts as
        // 0.
        AppSettings.ImageSource category = AppSettings.ImageSource.valueOf(getSelectedTabName());
        Score[] scores = ScoreStore.getInstance(activity).getScores(category);
        return scores != null ? scores.length : 0;
    }
}
