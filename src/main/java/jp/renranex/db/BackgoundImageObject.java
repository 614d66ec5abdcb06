/*
 * Maps rows of the backgroundImage table through ORMLite, pairing an account with a timestamp kept
 * as text.
 */
package jp.renranex.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "backgroundImage")
public class BackgoundImageObject {
    @DatabaseField(generatedId = true)
    Integer id;
    @DatabaseField
    public String account;
    @DatabaseField
    public String timestamp;
}
