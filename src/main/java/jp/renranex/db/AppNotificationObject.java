/*
 * Maps rows of the appNotification table through ORMLite: a notification's number, title, body,
 * timestamps and a qualify value, with the row id generated by the database when a row is created.
 */
package jp.renranex.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "appNotification")
public class AppNotificationObject {
    @DatabaseField(generatedId = true)
    Integer id;
    @DatabaseField
    public Integer notificationId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String body;
    @DatabaseField
    public Date timestamp;
    @DatabaseField
    public Date openDate;
    @DatabaseField
    public Date closeDate;

    @DatabaseField
    public Integer qualify;
}
