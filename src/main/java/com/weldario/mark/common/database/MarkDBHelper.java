/*
 * Creates and migrates one SQLite database file per account, where each account name becomes part
 * of the file name. The helper reports schema version 23 to Android's SQLiteOpenHelper. The
 * framework calls onCreate when the file is new and onUpgrade when the stored version is lower.
 * onCreate builds every table in its current shape at once. onUpgrade instead runs a chain of
 * independent "oldVersion < N" blocks in ascending order, so an old file passes through every
 * later block. The public table-name constants let other classes share the same names, but
 * onUpgrade mostly spells its table names as literals.
 */
package com.weldario.mark.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Fresh installs only ever see onCreate's schema and existing installs only ever see onUpgrade's
 * statements, so every schema change has to be written in both places.
 */
public class MarkDBHelper extends SQLiteOpenHelper {
    /**
     * Passed to the superclass at construction. When the stored version is below it, onUpgrade
     * runs. Raising it needs a matching "oldVersion < newValue" block in onUpgrade and the same
     * change in onCreate.
     */
    private static int versionCode = 23;
    /**
     * Prefix of the per-account file name. With the constructor's rewrite, an account name of
     * "a@b" gives the file "mark_a._b.db".
     */
    private static String DB_NAME = "mark_";

    /**
     * Table names used by onCreate and by other classes. The literal names in onUpgrade do not
     * read these constants, so renaming a constant leaves the upgrade statements pointing at the
     * old name.
     */
    public static String TB_DATA = "Data";
    public static String TB_USER = "User";
    public static String TB_Profile = "Profile";
    /**
     * The sync queue lives in a table named SyncNew, while older databases used a table named
     * Sync. The version-23 upgrade copies rows from Sync into this table. onCreate creates only
     * SyncNew.
     */
    public static String TB_SYNC = "SyncNew";
    public static String TB_Pull = "Pull";
    public static String TB_REMIND = "Remind";
    public static String TB_FRIEND = "Friend";
    /**
     * onCreate has no statement for this table. Only databases upgraded from below version 7 get a
     * Publish table, from onUpgrade.
     */
    public static String TB_PUBLISH = "Publish";
    public static String TB_TAG = "Tag";
    public static String TB_FRIENDDATA = "FriendData";
    public static String TB_DATATAG = "DataTag";
    public static String TB_USERTAG = "UserTag";
    public static String TB_SETTING = "Setting";
    public static String TB_HINT = "Hint";
    /**
     * Like Publish, this table is created only by the version-11 upgrade block and not by
     * onCreate.
     */
    public static String TB_PUBLISH_PULL = "PublishPull";
    public static String TB_DRAFT_DATA = "DraftData";
    public static String TB_TRASH_DATA = "TrashData";
    public static String TB_NOTEBOOK = "Notebook";
    public static String TB_NEWUSER = "NewUser";
    public static String TB_NEWPROFILE = "NewProfile";
    public static String TB_MARK_DATA = "MarkData";

    /**
     * name must not be null, because replace is called on it. The superclass only records the file
     * name and version here. The file is opened, created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call. The null factory selects the default cursor
     * factory.
     */
    public MarkDBHelper(Context context, String name) {
        // Every "@" becomes "._" before the prefix and the ".db" suffix are added. "a@b" becomes
        // "mark_a._b.db", and a name with no "@" is used unchanged between them.
        super(context, DB_NAME.concat(name.replace("@", "._")).concat(".db"),
                null, versionCode);
    }

    /**
     * Called by SQLiteOpenHelper only when the file has no stored version, and it runs inside the
     * framework's transaction. Each statement uses "if not exists", so running it against a file
     * that already holds some tables keeps those tables' current columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Main note table, one row per data_id. SQLite allows NULL in a TEXT primary key, so the
        // key alone does not rule out a NULL data_id. An insert that omits a text column stores ''
        // instead of NULL, and one that omits isDeleted stores 0.
        db.execSQL("CREATE TABLE if not exists " + TB_DATA + " ("
                + "data_id TEXT ," + "data_title TEXT NOT NULL DEFAULT '',"
                + "data_content TEXT NOT NULL DEFAULT '',"
                + "create_time INT," + "edit_time INT," + "next_time INT,"
                + "data_tag TEXT NOT NULL DEFAULT '',"
                + "mail_path TEXT NOT NULL DEFAULT '',"
                + "pic_path TEXT NOT NULL DEFAULT '',"
                + "album_path TEXT NOT NULL DEFAULT ''," + "share_url TEXT NOT NULL DEFAULT ''," + "data_category TEXT NOT NULL DEFAULT '',"                + "sub_meta_data TEXT NOT NULL DEFAULT ''," + "full_content TEXT NOT NULL DEFAULT ''," + "sub_other_data TEXT NOT NULL DEFAULT ''," + "dataFrom TEXT NOT NULL DEFAULT ''," + "dataTo TEXT NOT NULL DEFAULT ''," + "shareType TEXT NOT NULL DEFAULT ''," +
                "notebookId TEXT NOT NULL DEFAULT ''," + "isDeleted INT DEFAULT (0)," +
                "primary key (data_id)" + ")");
        // Same columns as Data except isDeleted. Rows share the data_id key space only by
        // convention, because no constraint links this table to Data.
        db.execSQL("CREATE TABLE  if not exists "+TB_DRAFT_DATA+" (" +
                "data_id TEXT," +
                "data_title TEXT NOT NULL DEFAULT ''," +
                "data_content TEXT NOT NULL DEFAULT ''," +
                "create_time INT," +
                "edit_time INT," +
                "next_time INT," +
                "data_tag TEXT NOT NULL DEFAULT ''," +
                "mail_path TEXT NOT NULL DEFAULT ''," +
                "pic_path TEXT NOT NULL DEFAULT ''," +
                "album_path TEXT NOT NULL DEFAULT ''," +
                "share_url TEXT NOT NULL DEFAULT ''," +
                "data_category TEXT NOT NULL DEFAULT ''," +
                "sub_meta_data TEXT NOT NULL DEFAULT ''," +
                "full_content TEXT NOT NULL DEFAULT ''," +
                "sub_other_data TEXT NOT NULL DEFAULT ''," +
                "dataFrom TEXT NOT NULL DEFAULT ''," +
                "dataTo TEXT NOT NULL DEFAULT ''," +
                "shareType TEXT NOT NULL DEFAULT ''," +
                "notebookId TEXT NOT NULL DEFAULT ''," +
                "primary key (data_id)" +
                ")");
        // Has neither notebookId nor isDeleted, and next_time sits after data_category rather than
        // after edit_time. Copying rows between this table and Data must therefore name the
        // columns instead of relying on position.
        db.execSQL("CREATE TABLE  if not exists "+TB_TRASH_DATA+" (" +
                "data_id TEXT," +
                "data_title TEXT NOT NULL DEFAULT ''," +
                "data_content TEXT NOT NULL DEFAULT ''," +
                "create_time INT," +
                "edit_time INT," +
                "data_tag TEXT NOT NULL DEFAULT ''," +
                "mail_path TEXT NOT NULL DEFAULT ''," +
                "pic_path TEXT NOT NULL DEFAULT ''," +
                "album_path TEXT NOT NULL DEFAULT ''," +
                "share_url TEXT NOT NULL DEFAULT ''," +
                "data_category TEXT NOT NULL DEFAULT ''," +
                "next_time INT," +
                "sub_meta_data TEXT NOT NULL DEFAULT ''," +
                "full_content TEXT NOT NULL DEFAULT ''," +
                "sub_other_data TEXT NOT NULL DEFAULT ''," +
                "dataFrom TEXT NOT NULL DEFAULT ''," +
                "dataTo TEXT NOT NULL DEFAULT ''," +
                "shareType TEXT NOT NULL DEFAULT ''," +
                "primary key (data_id)" +
                ")");
        // Account table keyed by username. gesture_error and the version columns have no default,
        // so they stay NULL unless written.
        db.execSQL("CREATE TABLE  if not exists "
                + TB_USER + " ("
                + "username TEXT,"
                + "nickname TEXT NOT NULL DEFAULT '',"
                + "pwd TEXT NOT NULL DEFAULT '',"
                + "seckey TEXT NOT NULL DEFAULT '',"
                + "icon TEXT NOT NULL DEFAULT '',"
                + "intro TEXT NOT NULL DEFAULT '',"
                + "email TEXT NOT NULL DEFAULT '',"
                + "sync_time TEXT NOT NULL DEFAULT '',"
                + "min_version INT," + "max_version INT," + "friendUpdateTime INT,"
                + "gesture TEXT NOT NULL DEFAULT ''," + "gesture_error INT," +
                "phoneNumber TEXT NOT NULL DEFAULT ''," + "useremail TEXT NOT NULL DEFAULT ''," + "userwx TEXT NOT NULL DEFAULT ''," +
                "regType INT,"+
                "primary key (username)"
                + ")");

        // Account table keyed by userid rather than username. It adds loginname, gesture_type and
        // userqq to the User columns.
        db.execSQL("CREATE TABLE if not exists " + TB_NEWUSER + " ("
                + "userid TEXT," + "username TEXT NOT NULL DEFAULT ''," +
                "loginname TEXT NOT NULL DEFAULT ''," +
                "nickname TEXT NOT NULL DEFAULT ''," +
                "pwd TEXT NOT NULL DEFAULT ''," +
                "seckey TEXT NOT NULL DEFAULT ''," +
                "icon TEXT NOT NULL DEFAULT ''," +
                "intro TEXT NOT NULL DEFAULT ''," +
                "email TEXT NOT NULL DEFAULT ''," +
                "sync_time TEXT NOT NULL DEFAULT ''," +
                "min_version INT," + "max_version INT," +
                "friendUpdateTime INT," +
                "gesture TEXT NOT NULL DEFAULT ''," +
                "gesture_type TEXT NOT NULL DEFAULT ''," +
                "gesture_error INT," +
                "phoneNumber TEXT NOT NULL DEFAULT ''," +
                "useremail TEXT NOT NULL DEFAULT ''," +
                "userwx TEXT NOT NULL DEFAULT ''," +
                "userqq TEXT NOT NULL DEFAULT ''," +
                "regType INT," +
                "primary key (userid)" +
                ")");

        // Profile keyed by userName. Every other column defaults to '', so a row inserted with
        // only userName reads back as empty strings.
        db.execSQL("CREATE TABLE if not exists "
                + TB_Profile + " ("
                + "userName TEXT," + "nickName TEXT NOT NULL DEFAULT ''," + "intro TEXT NOT NULL DEFAULT ''," + "email TEXT NOT NULL DEFAULT ''," + "headImg TEXT NOT NULL DEFAULT ''," + "phoneNumber TEXT NOT NULL DEFAULT ''," + "gender TEXT NOT NULL DEFAULT ''," + "star TEXT NOT NULL DEFAULT ''," + "profession TEXT NOT NULL DEFAULT ''," + "templateId TEXT NOT NULL DEFAULT ''," + "notebookOrder TEXT NOT NULL DEFAULT ''," + "extData TEXT NOT NULL DEFAULT ''," +
                "primary key (userName)"  + ")");

        // Profile keyed by userid. favoritebookOrder has a '' default but no NOT NULL, so an
        // explicit NULL is stored as NULL.
        db.execSQL("CREATE TABLE  if not exists "
                + TB_NEWPROFILE + " ("
                + "userid TEXT," + "intro TEXT NOT NULL DEFAULT ''," + "headImg TEXT NOT NULL DEFAULT ''," + "gender TEXT NOT NULL DEFAULT ''," + "star TEXT NOT NULL DEFAULT ''," + "profession TEXT NOT NULL DEFAULT ''," + "templateId TEXT NOT NULL DEFAULT ''," + "notebookOrder TEXT NOT NULL DEFAULT ''," +"favoritebookOrder TEXT DEFAULT ''," + "extData TEXT NOT NULL DEFAULT ''," +
                "primary key (userid)"  + ")");

        // The AUTOINCREMENT _id records insertion order. data_id is neither unique nor a key, so
        // several pending operations for the same item can queue up here.
        db.execSQL("CREATE TABLE if not exists "+TB_SYNC+" ("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"data_id TEXT,"
                +"operate TEXT NOT NULL DEFAULT ''," +
                "sync_flag TEXT NOT NULL DEFAULT ''," +
                "error INT DEFAULT (0)" + ")");

        // One pull record per data_id. A second insert for the same id fails unless the caller
        // uses a conflict clause such as REPLACE.
        db.execSQL("CREATE TABLE  if not exists "
                + TB_Pull + " ("
                + "data_id TEXT,"
                + "version INT NOT NULL DEFAULT ''," + "operate TEXT NOT NULL DEFAULT ''," + "folder TEXT NOT NULL DEFAULT ''," + "error INT DEFAULT (0)," + "email TEXT NOT NULL DEFAULT ''," +
                "primary key (data_id)"  + ")");

        // One row per tag_name, with tag_count and create_time left NULL when omitted.
        db.execSQL("CREATE TABLE if not exists " + TB_TAG + " ("
                + "tag_name TEXT," + "create_time INT," + "tag_count INT,"
                + "primary key (tag_name)" + ")");

        // Mirrors the Data columns without the path, notebook and sub_other_data fields.
        db.execSQL("CREATE TABLE  if not exists "
                + TB_REMIND + " ("
                + "data_id TEXT,"
                + "data_title TEXT NOT NULL DEFAULT '',"
                + "data_content TEXT NOT NULL DEFAULT '',"
                + "full_content TEXT NOT NULL DEFAULT ''," + "data_tag TEXT NOT NULL DEFAULT ''," + "mail_path TEXT NOT NULL DEFAULT ''," + "share_url TEXT NOT NULL DEFAULT ''," + "data_category TEXT NOT NULL DEFAULT ''," + "sub_meta_data TEXT NOT NULL DEFAULT ''," + "create_time INT," + "edit_time INT,"
                + "next_time INT," + "dataFrom TEXT NOT NULL DEFAULT ''," + "dataTo TEXT NOT NULL DEFAULT ''," + "shareType TEXT NOT NULL DEFAULT ''," + "isDeleted INT DEFAULT (0)," +
                "primary key (data_id)"
                + ")");

        // Uses the literal name Friend, which equals TB_FRIEND. userName is both UNIQUE and the
        // primary key, so each user appears at most once.
        db.execSQL("CREATE TABLE  if not exists  Friend ("
                + "userName TEXT UNIQUE," + "nickName TEXT," + "intro TEXT," + "email TEXT," + "phoneNumber TEXT," + "gender TEXT," + "star TEXT," + "profession TEXT," + "tags TEXT," + "headImg TEXT," + "headImgLocal TEXT," + "remarkname TEXT,"
                + "countersign TEXT," + "status TEXT," + "countersignfrom TEXT," + "addstatus TEXT," + "create_time INT,"
                + "primary key (userName)" + ")");

        // The literal name matches TB_FRIENDDATA. Unlike Data, no column has a default, so omitted
        // fields stay NULL.
        db.execSQL("CREATE TABLE  if not exists  FriendData (" + "data_id TEXT," + "data_title TEXT," + "data_content TEXT," + "create_time INT," + "edit_time INT," + "data_tag TEXT," + "mail_path TEXT,"
                + "share_url TEXT," + "data_category TEXT," + "next_time INT," + "sub_meta_data TEXT," + "full_content TEXT," + "dataFrom TEXT," + "dataTo TEXT," + "shareType TEXT," +
                "primary key (data_id)" + ")");

        // The composite key allows one row per item and tag pair. The same tag may appear on many
        // items and one item may carry many tags.
        db.execSQL("CREATE TABLE if not exists " + TB_DATATAG + " (" + "data_id TEXT ," + "tag_name TEXT NOT NULL DEFAULT ''," + "status TEXT NOT NULL DEFAULT ''," + "create_time INT ," +
                "primary key (data_id,tag_name)" +
                " )");
        // One row per user and tag pair, with the same uniqueness rule as DataTag.
        db.execSQL("CREATE TABLE if not exists " + TB_USERTAG + "(" + "user_name TEXT ," + "tag_name TEXT NOT NULL DEFAULT ''," + "tag_from TEXT NOT NULL DEFAULT ''," + "email TEXT NOT NULL DEFAULT ''," + "status TEXT NOT NULL DEFAULT ''," + "create_time INT ," +
                "primary key (user_name,tag_name)" +
                " )");
        // Key-value store with one row per key. Writing an existing key needs an update or
        // REPLACE, not a plain insert.
        db.execSQL("CREATE TABLE  if not exists "
                + TB_SETTING + " ("
                + "key TEXT,"
                + "value TEXT NOT NULL DEFAULT ''," + "status TEXT NOT NULL DEFAULT ''," + "modify_time INT ," + "create_time INT ," +
                "primary key (key)"  + ")");
        // Each hint gets a new hintid from AUTOINCREMENT, so duplicate hints are not rejected.
        db.execSQL("CREATE TABLE  if not exists "
                + TB_HINT + " ("
                + "hintid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "hintType TEXT NOT NULL DEFAULT ''," + "status TEXT NOT NULL DEFAULT ''," + "hintContent TEXT NOT NULL DEFAULT ''," + "create_time INT " +")");

        //add notebook info
        db.execSQL("CREATE TABLE if not exists "
                + TB_NOTEBOOK + " ("
                + "data_id text,"
                + "bookname text NOT NULL DEFAULT ''," + "isMain INT DEFAULT (0)," +
                "seckey TEXT NOT NULL DEFAULT ''," +
                "coverInfo text NOT NULL DEFAULT ''," +
                "ntype text NOTE NULL DEFAULT ''," +
                "primary key (data_id)" + ")");

        //add MarkData
        db.execSQL("CREATE TABLE if not exists " + TB_MARK_DATA + " (" +
                "data_id TEXT ," +
                "data_category TEXT NOT NULL DEFAULT ''," +
                "data_title TEXT NOT NULL DEFAULT ''," +
                "data_content TEXT NOT NULL DEFAULT ''," +
                "full_content TEXT NOT NULL DEFAULT ''," +
                "create_time INT," +
                "edit_time INT," +
                "mail_path TEXT NOT NULL DEFAULT ''," +
                "sub_meta_data TEXT NOT NULL DEFAULT ''," +
                "sub_other_data TEXT NOT NULL DEFAULT ''," +
                "data_tag TEXT NOT NULL DEFAULT ''," +
                "dataFrom TEXT NOT NULL DEFAULT ''," +
                "dataTo TEXT NOT NULL DEFAULT ''," +
                "shareType TEXT NOT NULL DEFAULT ''," +
                "isDeleted INT DEFAULT (0)," +
                "contentId TEXT NOT NULL DEFAULT ''," +
                "originId TEXT NOT NULL DEFAULT ''," +
                "primary key (data_id)" + ")");
    }

    /**
     * Runs inside the framework's transaction when the stored version is below versionCode. The
     * blocks have no else, so a file at version 20 runs the 21, 22 and 23 blocks in that order,
     * and one at version 5 runs them all. newVersion is not read. There are no blocks for 12 or
     * 20. SQLite rejects ADD COLUMN for a column that already exists, and any exception rolls back
     * every block, leaving the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds seckey to User and builds Remind, with its own _id, from existing Data rows.
        if (oldVersion < 6) {
            db.execSQL("alter table User ADD COLUMN seckey TEXT;");
            // This Remind shape differs from onCreate's: it has an _id column and no primary key
            // on data_id. Later blocks extend it with ALTER TABLE.
            db.execSQL("CREATE TABLE  if not exists  Remind (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "data_id TEXT," + "data_title TEXT," + "data_content TEXT," + "full_content TEXT," + "data_tag TEXT," + "mail_path TEXT," + "share_url TEXT," + "data_category TEXT," + "sub_meta_data TEXT," + "create_time INT,"
                    + "edit_time INT," + "next_time INT" + ")");
            // Copies positionally into the 13 Remind columns, so the select list must keep
            // Remind's column order. It reads _id from Data, so it depends on Data having that
            // column at this version. Only rows whose data_category equals '1002' are copied.
            db.execSQL("insert into Remind select _id,data_id,data_title,data_content,full_content,data_tag,mail_path,share_url,data_category,sub_meta_data,create_time,edit_time,next_time from Data where data_category = '1002';");
        }
        // Creates the upgrade-path Friend and Publish tables, both with an _id key, and adds email
        // to Pull and friendUpdateTime to User.
        if (oldVersion < 7) {
            // Upgraded files keep this Friend shape, with _id as the key and no constraint on
            // userName. onCreate's version makes userName the key instead.
            db.execSQL("CREATE TABLE  if not exists  Friend (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "userName TEXT," + "nickName TEXT," + "intro TEXT," + "email TEXT," + "phoneNumber TEXT," + "gender TEXT," + "star TEXT," + "profession TEXT,"
                    + "tags TEXT," + "headImg TEXT," + "headImgLocal TEXT," + "remarkname TEXT," + "countersign TEXT," + "status TEXT," + "create_time INT" + ")");
            db.execSQL("CREATE TABLE  if not exists  Publish (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "username TEXT," + "nickname TEXT," + "pwd TEXT," + "seckey TEXT," + "icon TEXT," + "intro TEXT," + "email TEXT,"
                    + "sync_time TEXT," + "min_version INT," + "max_version INT," + "gesture TEXT," + "gesture_error INT" + ")");
            db.execSQL("alter table Pull ADD COLUMN email TEXT;");
            db.execSQL("alter table User ADD COLUMN friendUpdateTime INT;");
        }
        // Adds FriendData and the two tag tables, and new columns on Profile, Data, Remind and
        // Friend. It must run after the 6 and 7 blocks, which create Remind and Friend.
        if(oldVersion < 8){
            // "DataTo" matches the dataTo used elsewhere, because SQLite column names are
            // case-insensitive.
            db.execSQL("CREATE TABLE  if not exists  FriendData (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," +"data_id TEXT UNIQUE," + "data_title TEXT," + "data_content TEXT," + "create_time INT," + "edit_time INT," + "data_tag TEXT," + "mail_path TEXT," +
                    "share_url TEXT," + "data_category TEXT," + "next_time INT," + "sub_meta_data TEXT," + "full_content TEXT," + "dataFrom TEXT," + "DataTo TEXT," + "shareType TEXT" + ")");
            db.execSQL("CREATE TABLE if not exists DataTag("+"data_id TEXT ," + "tag_name TEXT ," + "status TEXT ," + "create_time INT ," +
                    "primary key (data_id,tag_name)" +
                    " )");
            db.execSQL("CREATE TABLE if not exists UserTag("+"user_name TEXT ," + "tag_name TEXT ," + "tag_from TEXT ," + "email TEXT ," + "status TEXT ," + "create_time INT ," +
                    "primary key (user_name,tag_name)" +
                    " )");
            // Added columns have no default, so existing rows read NULL here, while onCreate's
            // tables would give ''.
            db.execSQL("alter table Profile ADD COLUMN templateId TEXT;");
            db.execSQL("alter table Data ADD COLUMN shareType TEXT;");
            db.execSQL("alter table Data ADD COLUMN dataFrom TEXT;");
            db.execSQL("alter table Data ADD COLUMN dataTo TEXT;");
            db.execSQL("alter table Remind ADD COLUMN shareType TEXT;");
            db.execSQL("alter table Remind ADD COLUMN dataFrom TEXT;");
            db.execSQL("alter table Remind ADD COLUMN dataTo TEXT;");
            db.execSQL("alter table Friend ADD COLUMN countersignfrom TEXT;");
            db.execSQL("alter table Friend ADD COLUMN addstatus TEXT;");
        }
        // Setting for upgraded files, without the NOT NULL defaults that onCreate gives it.
        if(oldVersion < 9){
            db.execSQL("CREATE TABLE  if not exists  Setting ("
                    + "key TEXT,"
                    + "value TEXT," + "status TEXT," + "modify_time INT ," + "create_time INT ," +
                    "primary key (key)"  + ")");
        }
        if(oldVersion < 10){
            db.execSQL("CREATE TABLE  if not exists  Hint ("
                    + "hintid INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "hintType TEXT," + "status TEXT," + "hintContent TEXT," + "create_time INT " +")");
        }
        // Adds the PublishPull table and then empties the old Sync queue.
        if(oldVersion < 11){
            db.execSQL("CREATE TABLE  if not exists  PublishPull ("
                    + "data_id TEXT," + "version INT,"
                    + "operate TEXT," + "folder TEXT," + "error INT DEFAULT (0)," + "email TEXT," +
                    "primary key (data_id)"  + ")");
            // Deletes every pending row in the table named Sync, which must exist when this runs.
            db.execSQL("delete from Sync ;");
        }
        // Removes duplicate data_id rows by rebuilding Data with data_id as its primary key. Rows
        // go into a staging table, Data is dropped and recreated, and the rows are copied back.
        // Columns outside the 18 listed, such as any _id, are lost.
        if(oldVersion < 13){
            //删除Data表中data_id 相同的记录
            db.execSQL("CREATE TABLE  if not exists  DumpData ("
                + "data_id TEXT," + "data_title TEXT," + "data_content TEXT," + "create_time INT," + "edit_time INT," + "data_tag TEXT," + "mail_path TEXT,"
                + "pic_path TEXT," + "album_path TEXT," + "share_url TEXT," + "data_category TEXT," + "next_time INT," + "sub_meta_data TEXT," + "full_content TEXT," + "sub_other_data TEXT," + "dataFrom TEXT," + "dataTo TEXT," + "shareType TEXT,"+
                    "primary key (data_id)" + ")");

            // DISTINCT drops only rows that are identical in every column, and OR IGNORE then
            // keeps the first row inserted for each data_id. For example, rows (A,"x"), (A,"x")
            // and (A,"y") give two distinct rows, and only one A row survives.
            db.execSQL("INSERT OR IGNORE INTO DumpData (data_id,data_title,data_content,create_time,edit_time,data_tag,mail_path,pic_path,album_path," +
                    "share_url,data_category,next_time,sub_meta_data,full_content,sub_other_data,dataFrom,dataTo,shareType) SELECT DISTINCT data_id,data_title,data_content,create_time,edit_time,data_tag,mail_path,pic_path,album_path,"+
                    "share_url,data_category,next_time,sub_meta_data,full_content,sub_other_data,dataFrom,dataTo,shareType FROM Data ;");

            // Dropping Data is safe at this point only because DumpData already holds one copy of
            // each data_id.
            db.execSQL("drop table Data ;");

            // Recreated without the isDeleted and notebookId columns, which the 15 block adds
            // later.
            db.execSQL("CREATE TABLE  if not exists  Data ("
                + "data_id TEXT," + "data_title TEXT," + "data_content TEXT," + "create_time INT," + "edit_time INT," + "data_tag TEXT," + "mail_path TEXT,"
                + "pic_path TEXT," + "album_path TEXT," + "share_url TEXT," + "data_category TEXT," + "next_time INT," + "sub_meta_data TEXT," + "full_content TEXT," + "sub_other_data TEXT," + "dataFrom TEXT," + "dataTo TEXT," + "shareType TEXT,"+
                    "primary key (data_id)" + ")");

            // A plain INSERT is enough, because DumpData's primary key already guarantees a single
            // row per data_id.
            db.execSQL("INSERT INTO Data (data_id,data_title,data_content,create_time,edit_time,data_tag,mail_path,pic_path,album_path," +
                    "share_url,data_category,next_time,sub_meta_data,full_content,sub_other_data,dataFrom,dataTo,shareType) SELECT DISTINCT data_id,data_title,data_content,create_time,edit_time,data_tag,mail_path,pic_path,album_path,"+
                    "share_url,data_category,next_time,sub_meta_data,full_content,sub_other_data,dataFrom,dataTo,shareType FROM DumpData ;");

            // Removes the staging table, so a later upgrade can create it again with "if not
            // exists" and get a fresh table.
            db.execSQL("drop table DumpData ;");
        }
        // Creates DraftData and TrashData with the same 18 columns as the rebuilt Data.
        if(oldVersion < 14){
            db.execSQL("CREATE TABLE  if not exists  DraftData ("
                    + "data_id TEXT," + "data_title TEXT," + "data_content TEXT," + "create_time INT," + "edit_time INT," + "data_tag TEXT," + "mail_path TEXT,"
                    + "pic_path TEXT," + "album_path TEXT," + "share_url TEXT," + "data_category TEXT," + "next_time INT," + "sub_meta_data TEXT," + "full_content TEXT," + "sub_other_data TEXT," + "dataFrom TEXT," + "dataTo TEXT," + "shareType TEXT,"+
                    "primary key (data_id)" + ")");
            db.execSQL("CREATE TABLE  if not exists  TrashData ("
                    + "data_id TEXT," + "data_title TEXT," + "data_content TEXT," + "create_time INT," + "edit_time INT," + "data_tag TEXT," + "mail_path TEXT,"
                    + "pic_path TEXT," + "album_path TEXT," + "share_url TEXT," + "data_category TEXT," + "next_time INT," + "sub_meta_data TEXT," + "full_content TEXT," + "sub_other_data TEXT," + "dataFrom TEXT," + "dataTo TEXT," + "shareType TEXT,"+
                    "primary key (data_id)" + ")");
        }
        // Adds account, deletion and notebook fields, and creates the Notebook table.
        if(oldVersion < 15){
            db.execSQL("ALTER TABLE User Add COLUMN phoneNumber TEXT;");
            db.execSQL("ALTER TABLE User Add COLUMN regType INT;");
            // Existing rows get the default 0 for isDeleted.
            db.execSQL("ALTER TABLE Data Add COLUMN isDeleted INT DEFAULT (0);");
            db.execSQL("ALTER TABLE Remind Add COLUMN isDeleted INT DEFAULT (0);");
            // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given.
            // Existing rows receive ''.
            db.execSQL("ALTER TABLE Data Add COLUMN notebookId TEXT NOT NULL DEFAULT '';");
            // Created without ntype, which the 19 block adds, so that block must run after this
            // one.
            db.execSQL("CREATE TABLE If not exists "
                    + TB_NOTEBOOK + " ("
                    + "data_id text,"
                    + "bookname text," + "isMain INT DEFAULT (0)," +
                    "seckey TEXT," +
                    "coverInfo text," +
                    "primary key (data_id)" + ")");
        }
        // Existing profiles read NULL for notebookOrder.
        if(oldVersion < 16){
            db.execSQL("ALTER TABLE Profile ADD COLUMN notebookOrder TEXT ;");
        }
        // Adds the email and wx contact columns to User, with NULL for existing rows.
        if(oldVersion < 17){
           db.execSQL("ALTER TABLE User ADD COLUMN useremail TEXT ;");
            db.execSQL("ALTER TABLE User ADD COLUMN userwx TEXT ;");
        }
        // Creates NewUser without userqq, and NewProfile below it without favoritebookOrder. Both
        // columns are added by the 19 block.
        if(oldVersion < 18){
            db.execSQL("CREATE TABLE  if not exists  NewUser ("
                    + "userid TEXT," + "username TEXT," +
                    "loginname TEXT," +
                    "nickname TEXT," +
                    "pwd TEXT," +
                    "seckey TEXT," +
                    "icon TEXT," +
                    "intro TEXT," +
                    "email TEXT," +
                    "sync_time TEXT," +
                    "min_version INT," + "max_version INT," +
                    "friendUpdateTime INT," +
                    "gesture TEXT," +
                    "gesture_type TEXT," +
                    "gesture_error INT," +
                    "phoneNumber TEXT," +
                    "useremail TEXT," +
                    "userwx TEXT," +
                    "regType INT," +
                    "primary key (userid)" +
                    ")");
            // This NewProfile lacks favoritebookOrder until the next block adds it.
            db.execSQL("CREATE TABLE if not exists " + TB_NEWPROFILE + " ("
                    + "userid TEXT," + "intro TEXT," + "headImg TEXT," + "gender TEXT," + "star TEXT," + "profession TEXT," + "templateId TEXT," + "notebookOrder TEXT ," + "extData TEXT," +
                    "primary key (userid)"  + ")");
        }
        // Depends on NewUser, Notebook and NewProfile already existing, which the 15 and 18 blocks
        // ensure. Existing rows receive ''.
        if(oldVersion < 19){
            db.execSQL("ALTER TABLE " + TB_NEWUSER + " ADD COLUMN userqq TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE " + TB_NOTEBOOK + " ADD COLUMN ntype TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE " + TB_NEWPROFILE + " ADD COLUMN favoritebookOrder TEXT DEFAULT '';");
        }
        // Gives drafts the notebookId column that Data received at 15, with '' for existing
        // drafts.
        if(oldVersion < 21){
            db.execSQL("ALTER TABLE " + TB_DRAFT_DATA + " ADD COLUMN notebookId TEXT NOT NULL DEFAULT '';");
        }
        // Creates MarkData in the same shape onCreate uses. Because of "if not exists", it leaves
        // an existing MarkData untouched.
        if (oldVersion < 22) {
            db.execSQL("CREATE TABLE if not exists " + TB_MARK_DATA + " (" +
                    "data_id TEXT ," +
                    "data_category TEXT NOT NULL DEFAULT ''," +
                    "data_title TEXT NOT NULL DEFAULT ''," +
                    "data_content TEXT NOT NULL DEFAULT ''," +
                    "full_content TEXT NOT NULL DEFAULT ''," +
                    "create_time INT," +
                    "edit_time INT," +
                    "mail_path TEXT NOT NULL DEFAULT ''," +
                    "sub_meta_data TEXT NOT NULL DEFAULT ''," +
                    "sub_other_data TEXT NOT NULL DEFAULT ''," +
                    "data_tag TEXT NOT NULL DEFAULT ''," +
                    "dataFrom TEXT NOT NULL DEFAULT ''," +
                    "dataTo TEXT NOT NULL DEFAULT ''," +
                    "shareType TEXT NOT NULL DEFAULT ''," +
                    "isDeleted INT DEFAULT (0)," +
                    "contentId TEXT NOT NULL DEFAULT ''," +
                    "originId TEXT NOT NULL DEFAULT ''," +
                    "primary key (data_id)" + ")");
        }
        // Moves the old queue into SyncNew. It requires a table named Sync in the file being
        // upgraded.
        if (oldVersion < 23) {
            // copy the old sync records into the new sync table
            db.execSQL("CREATE TABLE if not exists " + TB_SYNC + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "data_id TEXT,"
                    + "operate TEXT NOT NULL DEFAULT ''," + "sync_flag TEXT NOT NULL DEFAULT ''," + "error INT DEFAULT (0)" + ")");
            // Must run before the copy: sync_flag in SyncNew is NOT NULL, and an explicit NULL in
            // the copied values would fail the constraint instead of taking the default.
            db.execSQL("Update Sync set sync_flag='' where sync_flag is null");
            // "sync" names the same table as Sync, because SQLite table names are
            // case-insensitive. Each copied row gets a new _id in SyncNew, and error values that
            // are NULL stay NULL because that column allows them.
            db.execSQL("INSERT into " + TB_SYNC + " (data_id,operate,sync_flag,error) select data_id,operate,sync_flag,error from sync");

        }
    }
}
