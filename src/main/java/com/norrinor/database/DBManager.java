/*
 * Provides the app's SQLite database from a file in its private data directory. On first use the
 * file is absent, so a bundled raw resource is copied there and stamped with the current version;
 * later runs open the existing file. openDatabase must be called first: it opens the file and
 * brings its schema forward from the stored version to DATABASE_VERSION, and only then are
 * getDatabase and closeDatabase usable.
 */
package com.norrinor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.norrinor.ui.R;
import com.norrinor.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
    // 数据库文件放在res\raw目录中，首次使用时拷贝到存放数据库的目录中
    public static final String DB_NAME = Constants.DB_NAME;
    public static final String PACKAGE_NAME = Constants.PACKAGE_NAME;
    /**
     * Resolves to the data directory followed by "/data/" and the package name.
     */
    public static final String DB_PATH = Environment.getDataDirectory().getAbsolutePath() + "/data/" + PACKAGE_NAME;
    private SQLiteDatabase database;
    private Context context;
    private final int DATABASE_VERSION = 2;
    private final int BUFFER_SIZE = 400000;  //缓冲区大小

    public DBManager(Context context){
        this.context = context;
    }

    public void openDatabase(){
        this.database=this.openDatabase(DB_PATH+"/"+DB_NAME);
        updateDatabase(this.database.getVersion(),DATABASE_VERSION);//数据库版本控制
    }

    public SQLiteDatabase getDatabase(){
        return this.database;
    }

    private SQLiteDatabase openDatabase(String dbFile){
        try {
            if (!(new File(dbFile).exists())) { // 装入文件
                InputStream is = this.context.getResources().openRawResource(R.raw.fas);
                FileOutputStream fos = new FileOutputStream(dbFile);
                byte []buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at end of stream, ending the loop; only count bytes are written,
                // so a short final chunk is not padded.
                while ((count=is.read(buffer)) > 0) {
                    fos.write(buffer,0,count);
                }
                fos.close();
                is.close();
                SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                // A freshly copied file gets DATABASE_VERSION, so updateDatabase then sees equal
                // versions and runs no migration on it.
                db.setVersion(DATABASE_VERSION);
                return db;
            }
            //如果数据库文件已存在，直接打开
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        }
        catch (FileNotFoundException e) {
            Log.e("Database","File not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("Database","IO exception");
            e.printStackTrace();
        }
        // Reached only after a FileNotFoundException or IOException has been logged.
        return null;
    }

    public void closeDatabase(){
        this.database.close();
    }

    //数据库版本更新
    private void updateDatabase(int oldVersion,int newVersion){
        if(oldVersion<newVersion){
            // One step per version from oldVersion up to newVersion minus one; for example, stored
            // version 1 runs case 1 once and ends at 2, while version 0 runs i=0 (no change) and
            // then case 1.
            for(int i=oldVersion;i<newVersion;i++){
                switch (i){
                    case 1:
                        // Renames the old table first so the new one can take its name; rows are
                        // copied across before the old table is dropped.
                        database.execSQL("ALTER TABLE \"poorInfo\" RENAME TO \"_poorInfo\";");
                        database.execSQL(
                                "CREATE TABLE \"poorInfo\" (\n" +
                                        "  \"poorId\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                                        "  \"name\" TEXT(200) NOT NULL,\n" +
                                        "  \"idcard\" TEXT(200) NOT NULL,\n" +
                                        "  \"status\" INTEGER NOT NULL DEFAULT 0,\n" +
                                        "  \"regionId\" TEXT(200) NOT NULL,\n" +
                                        "  \"upload\" INTEGER NOT NULL,\n" +
                                        "  \"relocate\" INTEGER NOT NULL DEFAULT 0,\n" +
                                        "  \"tip\" TEXT(255)\n" +
                                        ");");
                        // tip is not listed, so every copied row gets NULL there; poorId is copied
                        // so existing ids stay the same.
                        database.execSQL(
                                "INSERT INTO \"poorInfo\" (\"poorId\", \"name\", \"idcard\", \"status\", \"regionId\", \"upload\", \"relocate\") "+
                                        "SELECT \"poorId\", \"name\", \"idcard\", \"status\", \"regionId\", \"upload\", \"relocate\" FROM \"_poorInfo\";");
                        database.execSQL("drop table \"_poorInfo\";");
                        break;
                    default:
                        break;
                }
            }
            // Written only after every step has run, so a step that throws leaves the stored
            // version unchanged.
            database.setVersion(newVersion);
        }
    }
}
