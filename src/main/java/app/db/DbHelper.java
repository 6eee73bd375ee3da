/*
 * Keeps one process-wide helper that owns the current greenDAO session and the name of the
 * database it opened. initialize must run once with a Context before getInstance, which throws
 * otherwise. initDatabase closes any previous session's database, records the name and opens a new
 * session through UpgradeHelper, whose onUpgrade hands MigrationHelper a list of DAO tables chosen
 * by the stored schema version. getDaoSession reopens the last recorded name when no session is
 * held.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoMaster;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.dao.RecoResultDao;
import com.calnefen.rydrawing.dao.SearchHistoryItemDao;
import com.calnefen.rydrawing.dao.StampListInfoDao;
import com.calnefen.rydrawing.dao.UserInfoDao;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.Md5Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import javax.annotation.Nullable;

import org.greenrobot.greendao.database.Database;

/**
 * Manages the greenDAO database session
 */
public final class DbHelper {

    private static final String TAG = "DbHelper";
    /**
     * Volatile so the unlocked read in initialize sees a fully constructed helper once another
     * thread has published it.
     */
    private static volatile DbHelper instance;
    public static final String DB_NAME = "note-db";
    private String currentDbName;
    private DaoSession daoSession;
    private Context appContext;

    private DbHelper(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static DbHelper getInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    /**
     * get hash db file name
     *
     * @param originalName original name
     * @return hashed name
     */
    public static String getDatabaseName(String originalName) {
        if (TextUtils.isEmpty(originalName)) {
            return originalName;
        }
        // Hashes the decimal String.hashCode followed by the name itself, then adds .db; for "a"
        // the hashed text is "97a". The same input always yields the same file name, and null or
        // empty input is returned unchanged.
        return Md5Utils.md5Hex(String.valueOf(originalName.hashCode()) + originalName) + ".db";
    }

    public static DbHelper initialize(Context applicationContext) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two helpers; later calls ignore their context and return the existing
                // one.
                if (instance == null) {
                    instance = new DbHelper(applicationContext);
                }
            }
        }
        return instance;
    }

    /**
     * whether database exists
     */
    public static boolean databaseExists(Context context, String dbName) {
        if (context == null || TextUtils.isEmpty(dbName)) {
            return false;
        }
        String[] databaseList = context.databaseList();
        if (databaseList == null) {
            return false;
        }
        for (String tempDbName : databaseList) {
            // Exact, case-sensitive match against file names in the app's database directory, so a
            // hashed name matches only the hashed file.
            if (tempDbName.equals(dbName)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public DaoSession getDaoSession() {
        // Reopens the last recorded database when no session is held; returns null only when no
        // database name has been recorded yet.
        if (daoSession == null && !TextUtils.isEmpty(currentDbName)) {
            return initDatabase(appContext, currentDbName);
        }
        return daoSession;
    }

    /**
     * Builds a session without touching daoSession or currentDbName; initDatabase is what stores
     * the result.
     */
    public DaoSession createSession(Context context, String dbName) {
        UpgradeHelper helper = new UpgradeHelper(context, dbName);
        // Opening for writing creates the file, or runs onUpgrade when the stored schema version
        // is older, before DaoMaster wraps the connection.
        SQLiteDatabase db = helper.getWritableDatabase();

        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    /**
     * init database
     *
     * @param dbName database file's name
     * @return DaoSession
     */
    public DaoSession initDatabase(Context context, String dbName) {
        // Rejected before the old session is closed, so a bad name leaves the current session and
        // name untouched.
        if (TextUtils.isEmpty(dbName)) {
            LogUtils.debug(TAG, "initDatabase throw new RuntimeException");
            throw new RuntimeException("currentDb is null!!! Can not be!! OMG!");
        }
        if (daoSession != null) {
            // Closes the previous connection before replacing the session, so switching databases
            // does not leave the old file open.
            daoSession.getDatabase().close();
        }
        currentDbName = dbName;
        daoSession = createSession(context, currentDbName);
        return daoSession;
    }

    public void reportDbError(String type, String message) {
        HashMap<String, String> errorMap = new HashMap<>(4);
        errorMap.put("type", type);
        errorMap.put("msg", message);
        // Sends a db_error analytics event carrying the type and msg parameters through the
        // application context.
        MobclickAgent.onEvent(appContext, "db_error", errorMap);
    }

    public static class UpgradeHelper extends DaoMaster.OpenHelper {

        public UpgradeHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            LogUtils.debug(TAG, "onUpgrade oldVersion -> " + oldVersion + " newVersion" + newVersion);
            if (oldVersion == newVersion) {
                return;
            }
            // Runs one migration keyed on the version being left; for example, leaving 4 keeps
            // rows of the note, drawing path, user info and category tables. migrate drops and
            // recreates every table, so tables missing from the chosen list come back empty;
            // versions outside 1 to 18 change nothing.
            switch (oldVersion) {
                case 1:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class);
                    break;
                case 2:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class);
                    break;
                case 3:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class);
                    break;
                case 4:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class, CategoryDao.class);
                    break;
                case 5:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class, CategoryDao.class);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class, CategoryDao.class, RecoResultDao.class);
                    break;
                case 11:
                case 12:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class, CategoryDao.class, RecoResultDao.class, SearchHistoryItemDao.class);
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    MigrationHelper.getInstance().migrate(db,
                            NoteDao.class, DrawingPathDao.class, UserInfoDao.class, CategoryDao.class, RecoResultDao.class, SearchHistoryItemDao.class
                            , StampListInfoDao.class);
                    break;
                default:
                    break;
            }
        }
    }

}
