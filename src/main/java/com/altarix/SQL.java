/*
 * Creates and migrates the app's local SQLite schema and hands out one shared writable connection.
 * Callers get the single helper from getInstance and then the connection from getDB, which caches
 * it in a static field and reopens it once it is closed; close() shuts both the helper and that
 * cached handle. The framework helper runs onCreate for a file with no stored version and
 * onUpgrade when the stored version is below DATABASE_VERSION, so a fresh install never runs any
 * step of onUpgrade. Many statements are wrapped so that a failing one is logged and the rest of
 * the schema work still runs.
 */
package com.altarix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extends the framework open helper, which compares the file's stored version with
 * DATABASE_VERSION when the database is first opened and calls onCreate or onUpgrade inside a
 * transaction before returning it.
 */
public class SQL extends SQLiteOpenHelper {
    /**
     * Raising this number makes every installed database with a lower stored version run onUpgrade
     * on its next open, while new installs run only onCreate and are stamped with it. A schema
     * change must therefore be written both in onCreate and in onUpgrade.
     */
    private static final int DATABASE_VERSION = 38;
    /**
     * Static, so one cached connection is shared by all instances; getDB fills it lazily and
     * close() clears it.
     */
    private static SQLiteDatabase db;
    /**
     * Set on the first getInstance call; close() leaves it in place, so the same helper keeps
     * being returned.
     */
    private static SQL mInstance = null;
    private final Context myContext;

    SQL(Context context) {
        // The database file is "altaRix.db". A null cursor factory means cursors use the default
        // type.
        super(context, "altaRix.db", null, DATABASE_VERSION);
        this.myContext = context;
    }

    /**
     * Builds the helper only when none exists; every later call returns that same object and
     * ignores the context it passes.
     */
    public static SQL getInstance(Context ctx) {
        if (mInstance == null)
            mInstance = new SQL(ctx);

        return mInstance;
    }

    /**
     * Asks the helper for a writable connection when none is cached or the cached one was closed,
     * and that first request is where onCreate or onUpgrade runs. Example: after
     * close(SQLiteDatabase) shuts the handle, isOpen() is false and the next call opens a fresh
     * one.
     */
    public SQLiteDatabase getDB() {
        if (db == null || !db.isOpen())
            db = this.getWritableDatabase();
        return db;
    }

    @Override
    public void close() {
        // Closes the helper's own database first, then the cached handle; nulling db makes the
        // next getDB open a new connection instead of returning a closed object.
        super.close();
        if (db != null) {
            db.close();
            db = null;
        }

    }

    /**
     * Builds every table on a new file. The statements up to formsendlog are unguarded, so a
     * failure there escapes onCreate and the helper's transaction is rolled back; the later ones
     * each sit in their own try, so one failing table is printed and skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // onUpgrade rebuilds custom_data in this same shape.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_data ([ID] INTEGER PRIMARY KEY,apptID varchar(40) NOT NULL,tag nvarchar(200),fieldType varchar(20), control varchar(15),title varchar(75),pid integer not null default 0, rowid  integer not null default 0,data TEXT)");
        // Two rows may share apptID and tag only if pid or rowid differ, e.g. (A, t, 0, 0) and (A,
        // t, 0, 1) coexist while a second (A, t, 0, 0) breaks the constraint. Because the table
        // declares its own rowid column, that name refers to the column and not to SQLite's
        // built-in row id, which stays reachable as ID.
        db.execSQL("CREATE UNIQUE INDEX if not exists idx_custom_data_apptID_tag ON custom_data (apptID,tag, pid, rowid);");
        // datestamp and lastSaved default to CURRENT_TIMESTAMP, which SQLite fills in UTC as
        // 'YYYY-MM-DD HH:MM:SS'.
        db.execSQL("CREATE TABLE IF NOT EXISTS formSaves ([ID] INTEGER PRIMARY KEY,datestamp DATE NOT NULL DEFAULT CURRENT_TIMESTAMP,lastSaved DATE NOT NULL DEFAULT CURRENT_TIMESTAMP,formID INTEGER NOT NULL,title nvarchar(75),jobID integer, projectNo integer,subProjectNo integer,plotNo NVARCHAR(20),formName nvarchar(75) NOT NULL DEFAULT '', data TEXT, appt blob, formData text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS lookups (lookupID nvarchar(10),data TEXT)");
        // reqOrder and retryCnt start at 0 and datestamp at the UTC insert time; onUpgrade adds
        // reqOrder, retryCnt and extraData to older files.
        db.execSQL("CREATE TABLE IF NOT EXISTS requests (id INTEGER PRIMARY KEY,url NVARCHAR(250), method NVARCHAR(4),data TEXT,title NVARCHAR(75),store INTEGER,reqOrder integer default 0, datestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, retryCnt integer default 0, extraData blob)");
        db.execSQL("CREATE TABLE IF NOT EXISTS  cfg ([ID] nvarchar(25) PRIMARY KEY,data nvarchar(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS forms ([ID] INTEGER PRIMARY KEY,formID INTEGER, projectID INTEGER, formName NVARCHAR(200), projectName NVARCHAR(200), data text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS projects ([ID] INTEGER PRIMARY KEY,projectID INTEGER, projectName NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS project_forms (projectID INTEGER, formID INTEGER)");
        // dateTaken defaults to local time through datetime('now','localtime'), unlike the UTC
        // CURRENT_TIMESTAMP defaults of the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS formImgs(formID INTEGER, quID integer, dateTaken DATE DEFAULT (datetime('now','localtime')), caption NVARCHAR(200), imgData BLOB, receivedDate DATE, lat decimal, lng decimal)");
        db.execSQL("CREATE TABLE IF NOT EXISTS formImgs_tags(imgID INTEGER, tag NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS formSaves_auto ([ID] INTEGER PRIMARY KEY,datestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,formID INTEGER NOT NULL,projectID INTEGER NOT NULL,data TEXT)");
        // custName through apptTime are also added by case 4 of onUpgrade, so a new column here
        // needs a matching step there.
        db.execSQL("CREATE TABLE IF NOT EXISTS appointments([ID] INTEGER PRIMARY KEY,apptID integer,apptDateID integer,fromDate date,jobID  NVARCHAR(20),dwelling NVARCHAR(200),notes text,jobStatus integer,porder integer,pcode NVARCHAR(20),pcodecolour NVARCHAR(20),dateRaised date,reqCompDate date,contactName NVARCHAR(50),contactPhone NVARCHAR(20),custName  NVARCHAR(50), accountNo  NVARCHAR(20), customerAddr  NVARCHAR(200), orderNo  NVARCHAR(20), apptTime nvarchar(5))");
        // sentToServer starts at 0; most other columns of this table are added to older files one
        // by one after the switch in onUpgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS appt_forms([ID] INTEGER PRIMARY KEY,apptDateID integer,formID integer,completed integer,jobStatus integer,listorder integer,opCompletion integer,multiple integer,visibility text,formData text,saveData text,formTempID nvarchar(45),formSubmitData text, sentToServer integer default 0,summaryTxt varchar (200)  )");
        db.execSQL("CREATE TABLE IF NOT EXISTS appt_docs([ID] INTEGER PRIMARY KEY,jobNo nvarchar(15),documentNo integer,filename nvarchar(30),title nvarchar(30),queued integer,downloaded integer,read integer )");
        db.execSQL("CREATE TABLE default_apptvals (jobID int, pgIdx int, quIdx int, val nvarchar(250) )");
        db.execSQL("CREATE TABLE IF NOT EXISTS formsendlog ([ID] INTEGER PRIMARY KEY,formName nvarchar(50) NOT NULL,dateadded DATE NOT NULL DEFAULT CURRENT_TIMESTAMP,datereceived DATE,formID INTEGER NOT NULL,jobID integer, projectNo integer,subProjectNo integer,plotNo NVARCHAR(20),data TEXT, appt blob, summary nvarchar(200))");

        // Each guarded statement catches SQLiteException first and prints it; any other exception
        // falls to the second catch and is dropped without output.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS appt_ops([ID] INTEGER PRIMARY KEY,apptDateID integer,opID integer,isLeadWorker integer,name nvarchar(60) )");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS appt_notes([ID] INTEGER PRIMARY KEY,apptID integer,notes text )");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            // Text defaults such as '-1' and '0' on INTEGER columns are stored as integers through
            // SQLite's type affinity. If this CREATE throws, the two index statements after it in
            // the same try are skipped.
            db.execSQL("CREATE TABLE assets (   id  INTEGER PRIMARY KEY, `externalID`\tINTEGER,  assetCode nvarchar(45) DEFAULT NULL,  assetName nvarchar(45) DEFAULT NULL,  assetDescription varchar(45) DEFAULT NULL,  serialNo nvarchar(45) DEFAULT NULL,  make nvarchar(85) DEFAULT NULL,  model nvarchar(100) DEFAULT NULL,  barcode nvarchar(2000) DEFAULT NULL,  locationID nvarchar(32) not null DEFAULT '',  location nvarchar(45) DEFAULT NULL,  datePurchased date DEFAULT NULL ,  customerID INTEGER DEFAULT NULL ,  siteID nvarchar(45) DEFAULT NULL ,  createdBy nvarchar(45) NOT NULL ,  createdOn datetime DEFAULT NULL  ,  lastModifiedOn datetime DEFAULT NULL,  lastModifiedBy INTEGER NOT NULL DEFAULT '-1',  parentAssetID INTEGER DEFAULT '-1',  categoryID INTEGER NOT NULL DEFAULT '0' ,  installDate date DEFAULT NULL  ,  decommissionDate date DEFAULT NULL,  warrantyStartDate date DEFAULT NULL,  warrantyEndDate date DEFAULT NULL ,  labourWarrantyStartDate date DEFAULT NULL,  labourWarrantyEndDate date DEFAULT NULL,  statusID INTEGER DEFAULT NULL,  assetQuantity INTEGER DEFAULT '0',  archived INTEGER DEFAULT '0',  price nvarchar(15) DEFAULT NULL,  allowDepreciation INTEGER DEFAULT NULL,  tags text,  tmpID TEXT,  isCheckedOut integer NOT NULL DEFAULT '0',  checkoutDateTime datetime DEFAULT NULL,  dueDate date DEFAULT NULL,  personResponsible nvarchar(100) DEFAULT NULL,  conditionID integer DEFAULT NULL,  comments text DEFAULT NULL,  lastServiceDate date default null,  servicePeriodType nvarchar(15) default null,  servicePeriod int default null,  decommissionPrice nvarchar(15) default null,  jobsJSON text default null)");
            db.execSQL("CREATE INDEX if not exists idx_asset_tmpID ON assets (tmpID);");
            db.execSQL("CREATE INDEX if not exists idx_asset_barcode ON assets (barcode);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE custom_fields ( id INTEGER PRIMARY KEY, customFieldType nvarchar(20), label nvarchar(200), tag nvarchar(45), jobTypeID integer default '0' , controlType integer, defaultVal nvarchar(150), items TEXT, shortName nvarchar(10))");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            // id is not a key here, so several status rows may share one id, and the index on (id,
            // assetTypeID) is not unique either.
            db.execSQL("CREATE TABLE asset_status ( id INTEGER, assetTypeID integer, name nvarchar(50), listIndex integer, colour nvarchar(45))");
            db.execSQL("CREATE INDEX if not exists idx_asset_status_assetTypeID ON asset_status (id, assetTypeID);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS asset_forms([ID] INTEGER PRIMARY KEY,assetTypeID integer,formID integer)");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            // accountNo is indexed for lookups but not unique, so rows with the same account
            // number are stored side by side.
            db.execSQL("CREATE TABLE IF NOT EXISTS customers([ID] INTEGER PRIMARY KEY,accountNo nvarchar(15),name nvarchar(150),addr1 nvarchar(70),addr2 nvarchar(70),addr3 nvarchar(70),addr4 nvarchar(70),postcode nvarchar(9), contactName nvarchar(70), contactPhone nvarchar(70), contactEmail  nvarchar(200))");
            db.execSQL("CREATE INDEX if not exists idx_customer_accountNo ON customers (accountNo);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS sites([ID] INTEGER PRIMARY KEY,accountNo nvarchar(15),custID nvarchar(15),hrn nvarchar(15),siteName nvarchar(70),addr1 nvarchar(70),addr2 nvarchar(70),addr3 nvarchar(70),addr4 nvarchar(70),postcode nvarchar(9), contactName nvarchar(70), contactPhone nvarchar(70), contactEmail  nvarchar(200))");
            db.execSQL("CREATE INDEX if not exists idx_site_accountNo ON sites (accountNo);");
            db.execSQL("CREATE INDEX if not exists idx_site_hrn ON sites (hrn);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS asset_types([ID] INTEGER PRIMARY KEY,name nvarchar(200))");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            db.execSQL("CREATE TABLE asset_locations ( id INTEGER PRIMARY KEY, siteID varchar(20), name nvarchar(100), lat decimal, lng decimal,barcode varchar(30),`externalID` INTEGER,`tmpID` TEXT)");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_siteID ON asset_locations (siteID);");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_barcode ON asset_locations (barcode);");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_tmpID ON asset_locations (tmpID);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            // AUTOINCREMENT keeps quID values from being reused after rows are deleted.
            db.execSQL("CREATE TABLE `inlineImgs` (`quID` INTEGER PRIMARY KEY AUTOINCREMENT,`imgData` TEXT);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            // msgID is the row id alias, so inserting a msgID that already exists fails instead of
            // adding a second row.
            db.execSQL("CREATE TABLE `messages` (`msgID` INTEGER PRIMARY KEY,`message` TEXT,`uidFrom` int,`fromName` varchar(50),`uidTo` int,`toName` varchar(50),`datestamp` datetime,`uuid` varchar(50));");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            db.execSQL("CREATE TABLE `asset_labels` (`fieldID` TEXT,`label` TEXT,`defaultVal` TEXT);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
    }

    /**
     * Closes only the passed handle and leaves the static cache set; getDB still reopens
     * afterwards because it checks isOpen().
     */
    public void close(SQLiteDatabase db) {
        db.close();
    }

    // Upgrading
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case applies its own step and falls through to the next, so an old install takes
        // every later step in order.
        switch (oldVersion) {
            // Example: a file at version 3 runs the reqOrder step, then case 4's five appointments
            // columns, then case 5's jobStatus, and breaks. A file at version 6 or above matches
            // no case and goes straight to the steps after the switch.
            case 1:
                // With DATABASE_VERSION at 38, this guard, like the one in case 3, holds whenever
                // the helper calls onUpgrade.
                if (newVersion >= 2) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS formSaves_auto ([ID] INTEGER PRIMARY KEY,datestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,formID INTEGER NOT NULL,projectID INTEGER NOT NULL,data TEXT)");
                }
            case 2:
                // This older formsendlog lacks jobID, projectNo, subProjectNo, plotNo, appt and
                // summary; the steps after the switch add them.
                db.execSQL("CREATE TABLE IF NOT EXISTS formsendlog ([ID] INTEGER PRIMARY KEY,formName  nvarchar(50) NOT NULL,dateadded DATE NOT NULL DEFAULT CURRENT_TIMESTAMP,datereceived DATE,formID INTEGER NOT NULL,data TEXT)");
                db.execSQL("ALTER TABLE formImgs ADD COLUMN receivedDate DATE");
            case 3:
                if (newVersion >= 4)
                    db.execSQL("ALTER TABLE requests ADD COLUMN reqOrder integer default 0");
            case 4:
                db.execSQL("ALTER TABLE appointments ADD COLUMN custName  NVARCHAR(50)");
                db.execSQL("ALTER TABLE appointments ADD COLUMN accountNo  NVARCHAR(20) ");
                db.execSQL("ALTER TABLE appointments ADD COLUMN customerAddr  NVARCHAR(200) ");
                db.execSQL("ALTER TABLE appointments ADD COLUMN orderNo  NVARCHAR(20) ");
                db.execSQL("ALTER TABLE appointments ADD COLUMN apptTime nvarchar(5)");

            case 5:
                // The break ends the chain, so everything below runs for every old version.
                db.execSQL("ALTER TABLE appt_forms ADD COLUMN jobStatus integer");
                break;
        }
        // Runs on every upgrade, so custom_data rows stored before the upgrade are discarded and
        // the table starts empty.
        db.execSQL("DROP TABLE IF EXISTS custom_data ");
        // The same shape as onCreate's: one apptID and tag pair may repeat when pid or rowid differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_data ([ID] INTEGER PRIMARY KEY,apptID varchar(40) NOT NULL,tag nvarchar(200),fieldType varchar(20), control varchar(15),title varchar(75),pid integer not null default 0, rowid  integer not null default 0,data TEXT)");

        try {
            // Dropping the table already removed its indexes, so this drop finds nothing and the
            // index is rebuilt on the empty table.
            db.execSQL("DROP INDEX if  exists idx_custom_data_apptID_tag;");

            db.execSQL("CREATE UNIQUE INDEX if not exists idx_custom_data_apptID_tag ON custom_data (apptID,tag, pid, rowid);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        // IF NOT EXISTS turns these into no-ops on files that already have the tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS appt_docs([ID] INTEGER PRIMARY KEY,jobNo nvarchar(15),documentNo integer,filename nvarchar(30),title nvarchar(30),queued integer,downloaded integer,read integer )");
        db.execSQL("CREATE TABLE IF NOT EXISTS default_apptvals (jobID int, pgIdx int, quIdx int, val nvarchar(250) )");
        // ADD COLUMN raises SQLiteException when the column already exists, as on a file created
        // after the column was added; the catch lets the upgrade go on.
        try {
            db.execSQL("ALTER TABLE requests ADD COLUMN extraData blob");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("ALTER TABLE formsendlog ADD COLUMN summary nvarchar(200)");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        // Each call stands alone: a duplicate or failing column is logged and the next one is
        // still tried. Together they bring an old formsendlog, appt_forms and requests up to the
        // onCreate shape.
        addColumn(db, "formsendlog", "jobID integer");
        addColumn(db, "formsendlog", "projectNo integer");
        addColumn(db, "formsendlog", "subProjectNo integer");
        addColumn(db, "formsendlog", "plotNo NVARCHAR(20)");
        addColumn(db, "formsendlog", "appt blob");
        addColumn(db, "appt_forms", "listorder integer");
        addColumn(db, "appt_forms", "visibility text");
        addColumn(db, "appt_forms", "formData text");
        addColumn(db, "appt_forms", "saveData text");
        addColumn(db, "appt_forms", "formTempID nvarchar(45)");
        addColumn(db, "appt_forms", "formSubmitData text");
        addColumn(db, "appt_forms", "sentToServer integer default 0");
        addColumn(db, "appt_forms", "summaryTxt varchar (200)");
        addColumn(db, "appt_forms", "opCompletion integer");
        addColumn(db, "appt_forms", "multiple integer");
        addColumn(db, "requests", "retryCnt integer default 0");

        // From here the upgrade repeats onCreate's guarded tables: a missing table is created,
        // while an existing one is left as is, either skipped by IF NOT EXISTS or, for a plain
        // CREATE, thrown and caught.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS appt_ops([ID] INTEGER PRIMARY KEY,apptDateID integer,opID integer,isLeadWorker integer,name nvarchar(60) )");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS appt_notes([ID] INTEGER PRIMARY KEY,apptID integer,notes text )");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS projects ([ID] INTEGER PRIMARY KEY,projectID INTEGER, projectName NVARCHAR(200))");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS project_forms (projectID INTEGER, formID INTEGER)");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            // This assets shape lacks make and model. If the table already exists the CREATE
            // throws and the two index statements below it are skipped; the addColumn calls that
            // follow add the columns in both cases.
            db.execSQL("CREATE TABLE assets (   id  INTEGER PRIMARY KEY, `externalID` INTEGER,  assetCode nvarchar(45) DEFAULT NULL,  assetName nvarchar(45) DEFAULT NULL,  assetDescription varchar(45) DEFAULT NULL,  serialNo nvarchar(45) DEFAULT NULL,  barcode nvarchar(2000) DEFAULT NULL,  locationID nvarchar(32) not null DEFAULT '',  location nvarchar(45) DEFAULT NULL,  datePurchased date DEFAULT NULL ,  customerID INTEGER DEFAULT NULL ,  siteID nvarchar(45) DEFAULT NULL ,  createdBy nvarchar(45) NOT NULL ,  createdOn datetime DEFAULT NULL  ,  lastModifiedOn datetime DEFAULT NULL,  lastModifiedBy INTEGER NOT NULL DEFAULT '-1',  parentAssetID INTEGER DEFAULT '-1',  categoryID INTEGER NOT NULL DEFAULT '0' ,  installDate date DEFAULT NULL  ,  decommissionDate date DEFAULT NULL,  warrantyStartDate date DEFAULT NULL,  warrantyEndDate date DEFAULT NULL ,  labourWarrantyStartDate date DEFAULT NULL,  labourWarrantyEndDate date DEFAULT NULL,  statusID INTEGER DEFAULT NULL,  assetQuantity INTEGER DEFAULT '0',  archived INTEGER DEFAULT '0',  price nvarchar(15) DEFAULT NULL,  allowDepreciation INTEGER DEFAULT NULL,  tags text,  tmpID TEXT,  isCheckedOut integer NOT NULL DEFAULT '0',  checkoutDateTime datetime DEFAULT NULL,  dueDate date DEFAULT NULL,  personResponsible nvarchar(100) DEFAULT NULL,  conditionID integer DEFAULT NULL,  comments text DEFAULT NULL,  lastServiceDate date default null,  servicePeriodType nvarchar(15) default null,  servicePeriod int default null,  decommissionPrice nvarchar(15) default null,  jobsJSON text default null)");
            db.execSQL("CREATE INDEX if not exists idx_asset_tmpID ON assets (tmpID);");
            db.execSQL("CREATE INDEX if not exists idx_asset_barcode ON assets (barcode);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        addColumn(db, "assets", "jobsJSON text default null");
        // varchar and nvarchar both contain CHAR, so this column gets TEXT affinity just as
        // onCreate's nvarchar(85) does.
        addColumn(db, "assets", "make varchar(85) ");
        addColumn(db, "assets", "model varchar(100) ");

        try {
            db.execSQL("CREATE TABLE custom_fields ( id INTEGER PRIMARY KEY, customFieldType nvarchar(20), label nvarchar(200), tag nvarchar(45), jobTypeID integer default '0' , controlType integer, defaultVal nvarchar(150), items TEXT, shortName nvarchar(10))");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE asset_status ( id INTEGER, assetTypeID integer, name nvarchar(50), listIndex integer, colour nvarchar(45))");
            db.execSQL("CREATE INDEX if not exists idx_asset_status_assetTypeID ON asset_status (id, assetTypeID);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            db.execSQL("CREATE TABLE asset_locations ( id INTEGER PRIMARY KEY, siteID varchar(20), name nvarchar(100), lat decimal, lng decimal,barcode varchar(30),`externalID` INTEGER,`tmpID` TEXT)");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_siteID ON asset_locations (siteID);");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_barcode ON asset_locations (barcode);");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_tmpID ON asset_locations (tmpID);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS asset_forms([ID] INTEGER PRIMARY KEY,assetTypeID integer,formID integer)");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS customers([ID] INTEGER PRIMARY KEY,accountNo nvarchar(15),name nvarchar(150),addr1 nvarchar(70),addr2 nvarchar(70),addr3 nvarchar(70),addr4 nvarchar(70),postcode nvarchar(9), contactName nvarchar(70), contactPhone nvarchar(70), contactEmail  nvarchar(200))");
            db.execSQL("CREATE INDEX if not exists idx_customer_accountNo ON customers (accountNo);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            // Unlike onCreate's sites, this shape has no custID; the addColumn call below adds it,
            // and on a file that already has custID it is logged as a duplicate.
            db.execSQL("CREATE TABLE IF NOT EXISTS sites([ID] INTEGER PRIMARY KEY,accountNo nvarchar(15),hrn nvarchar(15),siteName nvarchar(70),addr1 nvarchar(70),addr2 nvarchar(70),addr3 nvarchar(70),addr4 nvarchar(70),postcode nvarchar(9), contactName nvarchar(70), contactPhone nvarchar(70), contactEmail  nvarchar(200))");
            db.execSQL("CREATE INDEX if not exists idx_site_accountNo ON sites (accountNo);");
            db.execSQL("CREATE INDEX if not exists idx_site_hrn ON sites (hrn);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        addColumn(db, "sites", "custID nvarchar(15)");
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS asset_types([ID] INTEGER PRIMARY KEY,name nvarchar(200))");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            db.execSQL("CREATE TABLE `assets_locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`siteID` TEXT,`name` TEXT,`barcode` TEXT,`lat` decimal,`lng` decimal);");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_siteID ON asset_locations (siteID);");
            db.execSQL("CREATE INDEX if not exists idx_asset_location_barcode ON asset_locations (barcode);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            // No key or index, so several rows may hold the same fieldID.
            db.execSQL("CREATE TABLE `asset_labels` (`fieldID` TEXT,`label` TEXT,`defaultVal` TEXT);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }

        try {
            db.execSQL("CREATE TABLE `inlineImgs` (`quID` INTEGER PRIMARY KEY AUTOINCREMENT,`imgData` TEXT);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        try {
            db.execSQL("CREATE TABLE `messages` (`msgID` INTEGER PRIMARY KEY,`message` TEXT,`uidFrom` int,`fromName` varchar(50),`uidTo` int,`toName` varchar(50),`datestamp` datetime,`uuid` varchar(50));");
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception err) {
        }
        // onCreate declares lastSaved NOT NULL with a CURRENT_TIMESTAMP default, but here it is
        // added bare, so rows already in an upgraded formSaves hold NULL in it.
        addColumn(db, "formSaves", "lastSaved DATE");
        addColumn(db, "formSaves", "formData text");
        // decimal gives these columns NUMERIC affinity, matching the lat and lng of a freshly
        // created formImgs.
        addColumn(db, "formImgs", "lat decimal");
        addColumn(db, "formImgs", "lng decimal");


    }

    /**
     * Builds 'ALTER TABLE <tbl> ADD COLUMN <colstr>' by plain substitution, so colstr carries
     * name, type and default together, e.g. ('requests', 'retryCnt integer default 0'). Every
     * exception is printed and swallowed, so a column that already exists leaves the schema
     * unchanged and the caller goes on.
     */
    private void addColumn(SQLiteDatabase db, String tbl, String colstr) {
        try {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s", tbl, colstr));
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
