package jp.renranex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class RoomTalkDatabaseHelper extends OrmLiteSqliteOpenHelper {
    static final String DATABASE_NAME = "udtalk22.db";
    /**
     * Raising this triggers onUpgrade, which only handles 1 to 2. Any new version needs its own
     * branch there.
     */
    static final int DATABASE_VERSION = 2;

    public RoomTalkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // A failure is thrown on, so the framework rolls the creation back and sets no
            // version; the next open creates the tables again.
            TableUtils.createTable(connectionSource, UtteranceContainerObject.class);
            TableUtils.createTable(connectionSource, UtteranceObject.class);
            TableUtils.createTable(connectionSource, ConnectionObject.class);
            TableUtils.createTable(connectionSource, BackgoundImageObject.class);
            TableUtils.createTable(connectionSource, AppNotificationObject.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            try {
                // With IfNotExists this is a no-op if the table is already present.
                TableUtils.createTableIfNotExists(connectionSource, AppNotificationObject.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Thrown on, so the upgrade is not committed and runs again at the next open.
                throw new RuntimeException(e);
            }
        }
    }
}
