/*
 * Runs at process start to set up shared services: the ArcGIS runtime client ID and license, the
 * folder at Constants.rootPath, a database opened through DBManager, and a private
 * SharedPreferences file named "STP". These are held in static fields so other code can fetch them
 * without a Context, but they stay null until onCreate has run.
 */
package com.norrinor.database;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;

import com.esri.android.runtime.ArcGISRuntime;
import com.norrinor.utils.Constants;

import java.io.File;

public class BaseApplication extends Application
{
    private static SQLiteDatabase db;
    private DBManager dbHelper;
    private static SharedPreferences sharedPreferences;
    private static BaseApplication mInstance;

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (mInstance == null) {
            mInstance = this;
        }
        ArcGISRuntime.setClientId("YOUR_CLIENT_ID");
        // 获取序列号授权
        String license = "runtimestandard,101,rux00000,none,XXXXXXX";
        ArcGISRuntime.License.setLicense(license);

        // 创建文件夹
        createFile();

        // 连接数据库
        dbHelper = new DBManager(this);
        // Must run before getDatabase, since it copies or upgrades the file and sets the handle
        // that getDatabase returns.
        dbHelper.openDatabase();
        db = dbHelper.getDatabase();

        // SharedPreferences实例化
        sharedPreferences = getSharedPreferences("STP", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    private void createFile() {
        // 创建文件
        File rootFolder = new File(Constants.rootPath);
        if(!rootFolder.exists()){
            rootFolder.mkdirs();
        }
    }

    //供其他地方获取db这个实例
    public static SQLiteDatabase getDb() {
        return db;
    }

    public static BaseApplication getmInstance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files can be loaded during startup.
        MultiDex.install(this);
    }

}
