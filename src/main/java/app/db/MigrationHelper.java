/*
 * Rebuilds every greenDAO table for the current schema while keeping rows of the tables named by
 * the given DAO classes. migrate copies each listed table into a table with a _TEMP suffix holding
 * only the columns shared by the old table and the current entity, drops and recreates all tables,
 * then copies the rows back and drops each temp table. The copy must come first, since the drop
 * removes the originals. Column lists come from getColumns and column types from getTypeByClass.
 */
package app.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.calnefen.rydrawing.dao.DaoMaster;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public final class MigrationHelper {

    /**
     * Lazily created without locking; the helper has no fields of its own, so any instance behaves
     * the same.
     */
    private static MigrationHelper instance;

    private final static String TAG = "MigrationHelper";

    public static MigrationHelper getInstance() {
        if (instance == null) {
            instance = new MigrationHelper();
        }
        return instance;
    }

    public void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        generateTempTables(db, daoClasses);
        // true adds IF EXISTS to each drop; false makes createAllTables issue plain CREATE TABLE,
        // which works because every table was just dropped.
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);
        restoreData(db, daoClasses);
    }

    private void generateTempTables(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (int i = 0; i < daoClasses.length; i++) {
            // DaoConfig reads the table name and property list from the DAO class, which describe
            // the current schema.
            DaoConfig daoConfig = new DaoConfig(db, daoClasses[i]);
            String divider = "";
            String tempTableName = daoConfig.tablename.concat("_TEMP");
            ArrayList<String> properties = new ArrayList<>();
            StringBuilder createTableStatement = new StringBuilder(512);

            createTableStatement.append("CREATE TABLE ").append(tempTableName).append(" (");

            for (int j = 0; j < daoConfig.properties.length; j++) {
                String columnName = daoConfig.properties[j].columnName;

                // Keeps only entity columns that already exist in the old table; new columns are
                // left for restoreData to fill. The old table is queried again for each property.
                if (getColumns(db, daoConfig.tablename).contains(columnName)) {
                    properties.add(columnName);

                    String type = null;

                    try {
                        // An unsupported type is logged and leaves type null, which StringBuilder
                        // appends as the text null.
                        type = getTypeByClass(daoConfig.properties[j].type);
                    } catch (Exception exception) {
                        LogUtils.info(TAG, "generateTempTables error = " + exception.getMessage());
                    }

                    createTableStatement.append(divider).append(columnName).append(' ').append(type);

                    if (daoConfig.properties[j].primaryKey) {
                        createTableStatement.append(" PRIMARY KEY");
                    }

                    // Empty before the first kept column and a comma after it, so the column list
                    // has no leading comma.
                    divider = ",";
                }
            }

            createTableStatement.append(");");
            db.execSQL(createTableStatement.toString());

            StringBuilder insertTableStatement = new StringBuilder(512);
            insertTableStatement.append("INSERT INTO ").append(tempTableName).append(" (");
            insertTableStatement.append(TextUtils.join(",", properties));
            insertTableStatement.append(") SELECT ");
            insertTableStatement.append(TextUtils.join(",", properties));
            insertTableStatement.append(" FROM ").append(daoConfig.tablename).append(';');
            // Copies every row using the same column list on both sides, so values match by name.
            db.execSQL(insertTableStatement.toString());
        }
    }

    private void restoreData(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (int i = 0; i < daoClasses.length; i++) {
            DaoConfig daoConfig = new DaoConfig(db, daoClasses[i]);

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");

            List<String> insertProperties = new ArrayList<>();
            List<String> selectProperties = new ArrayList<>();
            for (int j = 0; j < daoConfig.properties.length; j++) {
                String columnName = daoConfig.properties[j].columnName;

                // Columns present in the temp table are copied straight across.
                if (getColumns(db, tempTableName).contains(columnName)) {
                    insertProperties.add(columnName);
                    selectProperties.add(columnName);
                } else {
                    // New numeric and boolean columns are filled with 0
                    try {
                        if ("INTEGER".equals(
                                getTypeByClass(daoConfig.properties[j].type))) {
                            // A new INTEGER column, such as an int property X, is selected as "0
                            // as X" so old rows get 0; new TEXT or BLOB columns are left out of
                            // both lists and take the column default.
                            selectProperties.add(0 + " as " + columnName);

                            insertProperties.add(columnName);
                        } else if ("BOOLEAN".equals(
                                getTypeByClass(daoConfig.properties[j].type))) {
                            selectProperties.add(0 + " as " + columnName);

                            insertProperties.add(columnName);
                        }
                    } catch (Exception exception) {
                        LogUtils.info(TAG, "restoreData error = " + exception.getMessage());
                    }

                }
            }

            StringBuilder insertTableStatement = new StringBuilder(512);
            insertTableStatement.append("INSERT INTO ").append(tableName).append(" (");
            insertTableStatement.append(TextUtils.join(",", insertProperties));
            insertTableStatement.append(") SELECT ");
            insertTableStatement.append(TextUtils.join(",", selectProperties));
            insertTableStatement.append(" FROM ").append(tempTableName).append(';');
            db.execSQL(insertTableStatement.toString());

            // The temp table is dropped only after its rows are back in the rebuilt table.
            db.execSQL("DROP TABLE " + tempTableName);
        }
    }

    private String getTypeByClass(Class<?> type) throws Exception {
        if (type.equals(String.class)) {
            return "TEXT";
        }
        // float is mapped to INTEGER as well; types not listed, such as Double, throw after
        // logging.
        if (type.equals(Long.class) || type.equals(Integer.class) || type.equals(long.class)
                || type.equals(int.class) || type.equals(float.class)) {
            return "INTEGER";
        }
        if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return "BOOLEAN";
        }
        if (type.equals(byte[].class)) {
            return "BLOB";
        }

        Exception e = new Exception(CLASS_MISMATCH_MESSAGE.concat(" - Class: ").concat(type.toString()));
        LogUtils.info(TAG, "getTypeByClass: error = " + e.getMessage());
        throw e;
    }

    private static final String CLASS_MISMATCH_MESSAGE = "MIGRATION HELPER - CLASS DOESN'T MATCH WITH THE CURRENT PARAMETERS";

    private static List<String> getColumns(Database db, String tableName) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = null;
        try {
            // limit 1 reads at most one row, since only column names are needed, and these are
            // present even when the table is empty. Any error, such as a missing table, is logged
            // and yields an empty list.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " limit 1", null);
            if (cursor != null) {
                columns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception exception) {
            LogUtils.info(TAG, "getColumns: error = " + exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }
}
