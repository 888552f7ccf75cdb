/*
 * Stores Score records in a SQLite table named ScoreTable through one shared SQLiteOpenHelper
 * instance. The table is not made in onCreate: each operation checks sqlite_master first, and
 * insertAll creates the table on demand from getColumnDefinitions. toContentValues and readAll
 * must match that column list name for name. Operations run synchronously, or through the Async
 * methods, which wrap them in an Operation run by a QueryTask whose result reaches a
 * ResultListener on the main thread. insertAll, deleteByType and readAll close the helper when
 * they finish; updateAll leaves it open.
 */
package com.evsanix.android.memory.meister.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.evsanix.android.memory.meister.score.Score;

import java.util.ArrayList;
import java.util.List;

public class ScoreDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Private, so getInstance is the only way to get one; the file name and version 1 are fixed
     * here.
     */
    private ScoreDatabaseHelper(Context context) {
        super(context, "DatabaseHelper.db", null, 1);
    }
    /**
     * Maps Score fields to columns, with timestamp as the primary key id. isCurrent and sourceName
     * are turned into text by string concatenation, so a null sourceName is stored as the text
     * null.
     */
    private ContentValues toContentValues(Score data) {
        ContentValues cv = new ContentValues();

       cv.put("id", (data.timestamp));

       cv.put("name", (data.submitters));
       cv.put("date", (data.dateText));
       cv.put("points", (data.points));
       cv.put("level", (data.difficulty));
       cv.put("wwRank", (data.rank));
       cv.put("flagWWRankHighScore", (""+data.isCurrent));
       cv.put("sourceType", (""+data.sourceName));
        return cv;
    }

    /**
     * Singleton pattern
     * Use ScoreDatabaseHelper.getInstance(<YourActivity>) to get the ScoreDatabaseHelper instance
     */
    private static ScoreDatabaseHelper instance;
    /**
     * Only the first call creates the helper, so the application context of the context passed then
     * is the one kept; later contexts are ignored.
     */
    public static ScoreDatabaseHelper getInstance(Context context) {
        if (ScoreDatabaseHelper.instance == null) {
            ScoreDatabaseHelper.instance = new
                    ScoreDatabaseHelper(context.getApplicationContext());
        }
        return ScoreDatabaseHelper.instance;
    }

    /**
     * Left empty; the table is created on demand by insertAll, and the other methods check for it
     * before use.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Counts sqlite_master entries of type table with this name. Returns false for a null name, a
     * null or closed database, or an empty cursor, and closes the cursor on both paths.
     */
    private boolean tableExists (SQLiteDatabase db, String tableName) {
        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new
                        String[] { "table", tableName });
        if (!cursor.moveToFirst()) {
            cursor.close ();
            return false;
        }
        int count = cursor.getInt (0);
        cursor.close ();
        return count > 0;
    }

    /**
     * Two parallel arrays, names and SQL types, matched by index; readAll queries the names and
     * createTable pairs each name with its type.
     */
    private String[][] getColumnDefinitions () {
        return new String[][] {
            {
                 "id"
                ,"name"
                ,"date"
                ,"points"
                ,"level"
                ,"wwRank"
                ,"flagWWRankHighScore"
                ,"sourceType"
            }
            ,
            {
                  "TEXT PRIMARY KEY"
                , "TEXT"
                , "TEXT"
                , "INTEGER"
                , "INTEGER"
                , "TEXT"
                , "TEXT"
                ,"TEXT"
            }
        };
    }

    /**
     * Builds one CREATE TABLE statement with a comma after every column and then cuts the last
     * comma. There is no IF NOT EXISTS clause, so callers check tableExists first.
     */
    public void createTable (SQLiteDatabase db) {
        String [][] coldef = getColumnDefinitions();
        String sql = "CREATE TABLE ScoreTable (";
        for (int i = 0; i < coldef[0].length; i++) {
            String colName = coldef[0][i];
            String colType = coldef[1][i];

            sql += colName + " " + colType + ",";
        }

        sql = sql.substring(0, sql.length() - 1) + ")";
        Log.i("DatabaseHelper", "createTable: "+sql);

        db.execSQL (sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The version is fixed at 1 and onUpgrade does nothing, so a downgrade changes nothing either.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * The table is created even when there is nothing to insert, and empty input returns null
     * before close is reached. A failed row insert, such as a duplicate id, returns -1 and is only
     * logged.
     */
    public Score[] insertAll(Score... scores) {
        SQLiteDatabase db = null;
        db = this.getWritableDatabase();
        if (!tableExists (db, "ScoreTable")) {
            createTable (db);
        }

        if (scores == null || scores.length == 0) {
            return null;
        }

        long id;

        for (int i = 0; i < scores.length; i++) {
            id = db.insert("ScoreTable", null, toContentValues (scores[i]));
            Log.i("DatabaseHelper", "insert: data "+scores [i].timestamp+" in row " + id);
        }
        close();
        return scores;
    }

    /**
     * Without the table, this hands off to insertAll. Empty input returns an empty array here,
     * whereas insertAll returns null.
     */
    public Score[] updateAll(Score... scores) {
        SQLiteDatabase db = null;
        db = this.getWritableDatabase();
        if (!tableExists (db, "ScoreTable")) {
            return insertAll (scores);
        }

        int i;

        if (scores == null || scores.length == 0) {
            return new Score[0];
        }
        for (i = 0; i < scores.length; i++) {
            ContentValues values = toContentValues (scores [i]);
            // LIKE makes the id match case-insensitive for ASCII and treats percent and underscore
            // in the timestamp as wildcards.
            int updateCount = db.update("ScoreTable", values, "id LIKE ?", new String[]
                    { ""+scores [i].timestamp });
            // Zero rows updated means a new score, so it is inserted. More than one row returns
            // null, but the scores before this one have already been written.
            if (updateCount == 0) {
                db.insert("ScoreTable", null, values);
            } else if (updateCount != 1){
                Log.e("DatabaseHelper", "update: found more than 1 entry for ScoreTable id =" +
                        " "+scores [i].timestamp+" --> "+updateCount);
                return null;
            } else {
                Log.i("DatabaseHelper", "update: data "+scores [i].timestamp);
            }
        }

        return scores;
    }

    /**
     * With no types the whole table is dropped; otherwise only the first type is used, and the
     * rows with that sourceType are deleted.
     */
    public void deleteByType (String... types) {
        SQLiteDatabase db = null;
        db = this.getWritableDatabase();

        if (types == null || types.length == 0) {
            db.execSQL ("DROP TABLE IF EXISTS ScoreTable");
        } else if (tableExists(db, "ScoreTable")){
            db.delete("ScoreTable", "sourceType = ?", new String[]{ types [0] });
        }
        close ();
    }

    public Score [] readAll(String... orderBy) {
        final SQLiteDatabase db;
        db = this.getReadableDatabase();
        if (!tableExists (db, "ScoreTable")) {
            close ();
            return null;
        }

        String [][] coldef = getColumnDefinitions();
        // Only the first argument is used, as a raw ORDER BY clause; the default sorts the text id
        // in descending text order.
        String order = (orderBy == null || orderBy.length == 0) ? "id DESC" : orderBy [0];
        Cursor c = db.query (
            "ScoreTable", coldef[0], null, null, null, null, order
        );

        List<Score> results = new ArrayList<Score>();

        while (c.moveToNext()) {
            Score data;
            // A row that fails to convert is logged and skipped, so the result can be shorter than
            // the row count.
            try {
                data = new Score ();

                data.timestamp = c.getString(c.getColumnIndexOrThrow("id"));

                data.submitters = c.getString(c.getColumnIndexOrThrow("name"));
                data.dateText = c.getString(c.getColumnIndexOrThrow("date"));
                data.points = c.getInt(c.getColumnIndexOrThrow("points"));
                data.difficulty = c.getInt(c.getColumnIndexOrThrow("level"));
                data.rank = c.getString(c.getColumnIndexOrThrow("wwRank"));
                // Boolean.valueOf yields true only for the text true, ignoring case; any other
                // stored value reads as false.
                data.isCurrent = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("flagWWRankHighScore")));
                data.sourceName = c.getString(c.getColumnIndexOrThrow("sourceType"));
                results.add(data);
            } catch (Exception ex) {
                Log.e("DatabaseHelper", "readAll", ex);
            }
        }
        c.close ();
        close();
        Log.i("DatabaseHelper", "readAll: found "+results.size()+" of " +
                "type ScoreTable");
        return results.toArray(new Score [0]);
    }

    /**
     * The operation returns null, so the listener always receives null.
     */
    public void deleteAllAsync(ResultListener listener, final String... types) {
        new QueryTask().execute (new TaskRequest (listener, new Operation () {
            @Override
            public Score[] call() {
                Log.i("DatabaseHelper", "deleteAll: ScoreTable");
                deleteByType (types);
                return null;
            }
        }));
    }

    public void updateAsync(ResultListener listener, final Score... scores) {
        new QueryTask().execute (new TaskRequest (listener, new Operation () {
            @Override
            public Score[] call() {
                Log.i("DatabaseHelper", "updateBG: #:" + scores.length);
                return updateAll (scores);
            }
        }));
    }

    public void readAllAsync(ResultListener listener, final String... orderBy) {
        new QueryTask().execute (new TaskRequest (listener, new Operation () {
            @Override
            public Score[] call() {
                Log.i("DatabaseHelper", "readAllBG: ScoreTable");
                return readAll(orderBy);
            }
        }));
}

    /**
     * Runs one Operation off the main thread and hands its result to the request's listener in
     * onPostExecute; only the first request passed to execute is used.
     */
    class QueryTask extends AsyncTask<TaskRequest, Void, Score[]> {

        TaskRequest request;
        @Override
        protected Score[] doInBackground(TaskRequest... taskRequests) {
            return runInBackground(taskRequests);
        }

        protected Score[] runInBackground(TaskRequest... taskRequests) {
            // The request is kept in a field so that onPostExecute, which only receives the
            // result, can still reach its listener.
            request = taskRequests[0];
            return request.operation.call ();
        }


        @Override
        protected void onPostExecute(Score[] result) {
            deliverResult (result);
        }

        protected void deliverResult(Score[] data) {
            // A null listener means the result is dropped.
            if (request.listener != null) {
                request.listener.onResult (data);
            }
        }
    }

    class TaskRequest {
        Operation operation;
        ResultListener listener;
        TaskRequest(ResultListener listener, Operation operation) {
            this.operation = operation;
            this.listener  = listener;
        }
    }

    interface Operation {
        public Score[] call();
    }

    /**
     * deliverResult passes only the data, so extraInfo arrives empty.
     */
    public interface ResultListener {
        void onResult(Score [] data, String... extraInfo);
    }
}
