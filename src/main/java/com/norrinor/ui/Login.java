/*
 * Provides the sign-in screen of the app: on creation it starts a silent background data update,
 * binds the layout widgets into public static fields, and on Android 6.0 and later requests
 * whichever location, camera and storage permissions are still missing. The user picks a city,
 * county, town and village from four spinners and types a name; the login button validates them,
 * looks up the region id in the local Region table, saves the spinner positions and name to shared
 * preferences, turns leftover ".temp" photos in that village's folder into ".jpg", and opens
 * MainMapview with the selection as extras. A sync dialog takes a region code and either runs
 * DownloadData or fetches the region's collections from the upload server with OkHttp. The network
 * callback runs off the main thread, so it posts its result to mHandler, which opens PullData only
 * if the region already exists in the local database. The selected region and username stay in
 * static fields after this activity is gone.
 */
package com.norrinor.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norrinor.bean.PullItem;
import com.norrinor.database.BaseApplication;
import com.norrinor.net.DownloadData;
import com.norrinor.net.UpdateTask;
import com.norrinor.utils.Constants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;

public class Login extends AppCompatActivity{

    /**
     * Assigned in init from the current layout; being static, they always point at the views of
     * the most recently created Login.
     */
    public static Spinner login_spinner1, login_spinner2, login_spinner3, login_spinner4;
    public static EditText login_name;
    public static Button login_login;
    public static Button login_webdata;
    private TasksCompletedView mTasksView;
    public static Context login_context;
    public static String username;
    /**
     * Set to true in onCreate and never reset in this class.
     */
    public static boolean isFirstLogin = false;
    /**
     * Message codes for mHandler: FAILURE carries no payload, while SUCCESS carries the response
     * body string in Message.obj.
     */
    private final static int FAILURE = 0;
    private final static int SUCCESS = 1;
    /**
     * Filled from the selected spinner text only when login passes validation.
     */
    public static String city, county, town, village;
    /**
     * Overwritten only when the Region query finds a row; otherwise the previous value, null on
     * the first login, is what goes into the intent.
     */
    private String regionID;
    /**
     * Recreated empty in init before Constants.initAdapter runs.
     */
    public static ArrayList<String> cityList, countyList, townList, villageList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Constants.CurrentContext = this;
        //静默数据更新
        new UpdateTask(1).executeOnExecutor(Executors.newCachedThreadPool());
        isFirstLogin = true;

        init();

        // Runtime permissions exist only from API 23; below that they are granted at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Returns only the permissions not yet granted, so the request below asks for nothing
            // that is already allowed.
            String[] permission = checkSelfPermissionArray(this,new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            });
            //若6.0系统且允许申请的权限中有未通过的
            if(permission.length > 0)
            {
                // Request code 108 is the value matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,permission,108);
            }
        }
    }

    /**
     * 权限申请结果回调
     * @param requestCode 申请时的编码
     * @param permissions 申请的权限
     * @param grantResults 权限授予的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        switch(requestCode) {
            case 108:
                // Any denial only shows a warning toast; the screen keeps working.
                if (!verifyPermissions(grantResults))
                    Toast.makeText(this, "未通过所有权限，部分功能可能异常", Toast.LENGTH_SHORT).show();
                break;
            default:
                // Codes other than 108 are left to the superclass.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
    }

    /**
     * Returns the name stored at the last successful login, or null if nobody has logged in since
     * the class was loaded.
     */
    public static String getUsername(){
        return username;
    }

    /**
     * 检查权限申请结果是否通过
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array, as delivered when the request is interrupted, counts as not
        // granted and yields false.
        if (grantResults.length >= 1) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkSelfPermissionWrapper(Object cxt, String permission){
        if (cxt instanceof Activity){// 验证是否许可权限
            if(android.support.v4.app.ActivityCompat.checkSelfPermission((Activity)cxt, permission) == PackageManager.PERMISSION_GRANTED){
                return true;
            } else {
                return false;
            }
        }else if(cxt instanceof Fragment){
            if (((Fragment) cxt).getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }else {
            throw new RuntimeException("cxt is net a activity or fragment");
        }
    }

    /**
     * Keeps the input order; for example, if only CAMERA is denied the result is {CAMERA}, and if
     * everything is granted the empty array makes onCreate skip the request.
     */
    private static String[] checkSelfPermissionArray(Object cxt,String[] permission){
        ArrayList<String> permiList = new ArrayList<String>();
        for (String p :permission) {
            if (!checkSelfPermissionWrapper(cxt,p)){
                permiList.add(p);
            }
        }
        return permiList.toArray(new String[permiList.size()]);
    }

    /**
     * 初始化page
     */
    private void init() {
        mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);
        login_context = this;
        login_login = (Button) findViewById(R.id.login_login);
        login_name = (EditText) findViewById(R.id.login_name);
        login_webdata = (Button) findViewById(R.id.login_web);
        login_spinner1 = (Spinner) findViewById(R.id.login_spinner1);
        login_spinner2 = (Spinner) findViewById(R.id.login_spinner2);
        login_spinner3 = (Spinner) findViewById(R.id.login_spinner3);
        login_spinner4 = (Spinner) findViewById(R.id.login_spinner4);
        //下拉框部分
        cityList = new ArrayList<>();
        countyList = new ArrayList<>();
        townList = new ArrayList<>();
        villageList = new ArrayList<>();
        Constants.initAdapter(this);

        // Spinner setup failures are printed and swallowed so the screen still opens.
        try {
            Constants.initSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //点击网络数据更新按钮
        login_webdata.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog body is a layout holding one region code field, read by both action
                // buttons.
                View view = View.inflate(Login.this,R.layout.regioncode,null);
                final EditText regioncode = (EditText) view.findViewById(R.id.regioncode);
                final AlertDialog.Builder builder=new AlertDialog.Builder(Login.this);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setView(view);
                builder.setTitle("网络同步");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty code is ignored; the dialog still closes because the button
                        // dismisses it.
                        if(!regioncode.getText().toString().equals("")) {
                            // mTasksView is handed over so the download can show its progress on
                            // this screen.
                            new DownloadData(Login.this, mTasksView, regioncode.getText().toString()).execute();
                        }
                    }
                });
                builder.setNeutralButton("下载数据", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!regioncode.getText().toString().equals("")) {
                            // The neutral button fetches data already uploaded for this region
                            // instead of running the full sync.
                            pullData(regioncode.getText().toString());
                        }
                    }
                });
                builder.show();
            }
        });

        //点击登录按钮
        login_login.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // All four spinners need a non-null, non-empty selection; otherwise the "choose
                // location" toast is shown.
                if (login_spinner1.getSelectedItem()!=null&&login_spinner2.getSelectedItem()!=null&&login_spinner3.getSelectedItem()!=null&&
                        login_spinner4.getSelectedItem()!=null&&!login_spinner1.getSelectedItem().toString().equals("")&&!login_spinner2.getSelectedItem().toString().equals("")&&
                        !login_spinner3.getSelectedItem().toString().equals("")&&!login_spinner4.getSelectedItem().toString().equals("")) {
                    // Only the emptiness check and username use the trimmed name; the
                    // forbidden-character check and the saved preference use the raw text, so " Li
                    // " logs in as "Li" but is stored as " Li ".
                    if (login_name.getText().toString().trim().equals("")) {
                        Toast.makeText(Login.this, "请填入姓名！", Toast.LENGTH_LONG).show();
                    } else {
                        // Names containing '_' or '@@' are rejected.
                        if(login_name.getText().toString().contains("_")||login_name.getText().toString().contains("@@")){
                            Toast.makeText(Login.this, "姓名中不能存在'_'和'@@'字符", Toast.LENGTH_LONG).show();
                        }
                        else{
                            //记录登录信息
                            SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
                            username = login_name.getText().toString().trim();
                            city = login_spinner1.getSelectedItem().toString();
                            county = login_spinner2.getSelectedItem().toString();
                            town = login_spinner3.getSelectedItem().toString();
                            village = login_spinner4.getSelectedItem().toString();
                            try {
                                // Parameterized query matching all four names; the first row's
                                // regionId is taken, and any exception is printed while login goes
                                // on with the existing regionID.
                                Cursor cursor = BaseApplication.getDb()
                                        .rawQuery(
                                                "select * from Region where city=? and county=? and town=? and village=?",
                                                new String[] {
                                                        city,county,town,village});
                                if(cursor.moveToNext())
                                {
                                    regionID= cursor.getString(cursor.getColumnIndex("regionId"));
                                }
                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Spinner positions, not texts, are saved; commit writes synchronously
                            // before the next screen starts.
                            editor.putInt("city", login_spinner1.getSelectedItemPosition());
                            editor.putInt("county", login_spinner2.getSelectedItemPosition());
                            editor.putInt("town", login_spinner3.getSelectedItemPosition());
                            editor.putInt("village",login_spinner4.getSelectedItemPosition());
                            editor.putString("username",login_name.getText().toString());
                            editor.commit();
                            // For village "A" the folder is rootPath/city/county/town/A/A照片/; the
                            // trailing slash matters because renameAllTempToJpg builds each path
                            // as dir + filename.
                            renameAllTempToJpg(Constants.rootPath+"/"+city+"/"+county+"/"+town+"/"+village+"/"+village+"照片/");
                            // The "flag" extra tells MainMapview the call came from this screen;
                            // regionID may be null if no Region row matched.
                            Intent i = new Intent();
                            i.putExtra("flag", "LoginActivity");
                            i.putExtra("username", username);
                            i.putExtra("login_city", city);
                            i.putExtra("login_county", county);
                            i.putExtra("login_town", town);
                            i.putExtra("login_village", village);
                            i.putExtra("login_regionID",regionID);
                            i.setClass(Login.this, MainMapview.class);
                            startActivity(i);
                        }
                    }
                } else {
                    Toast.makeText(Login.this, "请先选择扶贫地点！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 拉取服务器上该区域已上传的数据，结果交给mHandler
     */
    private void pullData(String regionCode) {
        Request request = new Request.Builder().url("http://" + Constants.UPLOAD_IP + ":" + Constants.UPLOAD_PORT + "/FileManager/mobiledata/regions/" + regionCode + "/collections").method("GET", null).build();
        // enqueue runs the call and its callbacks on an OkHttp worker thread, so results are
        // handed to mHandler rather than touching the UI here.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mHandler.sendEmptyMessage(FAILURE);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Non-success HTTP statuses are treated like network failures; a successful body
                // is read fully to a string before posting.
                if (response.isSuccessful()) {
                    mHandler.obtainMessage(SUCCESS, response.body().string()).sendToTarget();
                } else {
                    mHandler.sendEmptyMessage(FAILURE);
                }
            }
        });
    }

    /**
     * 将temp文件转为jpg
     */
    public void renameAllTempToJpg(String dir){
        File file = new File(dir);
        // mkdir creates only the last directory; if a parent is missing nothing is made, list
        // returns null, and the null check skips renaming.
        if(!file.exists()){
            file.mkdir();
        }
        // Yields bare file names, not full paths, which is why each path is rebuilt from dir.
        String[] filenames = filterFileBySuffix(file, ".temp");

        if(filenames != null)
        {
            for(String filename : filenames)
            {
                String tempPath = dir + filename;
                // Only the ".temp" suffix is swapped for ".jpg", e.g. "a.temp" becomes "a.jpg";
                // the result of the rename is not checked.
                String jpgPath = tempPath.substring(0, tempPath.length() - ".temp".length()) + ".jpg";
                rename(tempPath,jpgPath);
            }
        }
    }

    /**
     * 收集文件夹中文件，通过过滤器（扩展名）
     */
    public String[] filterFileBySuffix(File file, final String suffix) {
        // File.list returns null when the file is not a directory or cannot be read, and callers
        // must check for that.
        String[] filenames = file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        });
        return filenames;
    }

    /**
     * Returns whether renameTo succeeded; an existing target or a cross-filesystem move can make
     * it false.
     */
    public boolean rename(String oldName, String newName) {
        File oldFile = new File(oldName);
        return oldFile != null ? oldFile.renameTo(new File(newName)) : false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnVar = false;
        // 按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(Login.this)
                    .setTitle("提示")
                    .setMessage("是否退出本系统")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    // Confirming finishes this activity only.
                                    Login.this.finish();
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing; the dialog dismisses itself.
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                }
                            });
            AlertDialog alert = dialog.create();
            alert.show();
            // Returning true consumes the key so the default back handling does not close the
            // screen before the user answers.
            returnVar=true;
        } else {
            returnVar = super.onKeyDown(keyCode, event);
        }
        return returnVar;
    }

    /**
     * Created during construction on the main thread, so the Handler binds to the main Looper and
     * handleMessage may show toasts and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILURE:
                    Toast.makeText(Login.login_context, "拉取数据失败", Toast.LENGTH_SHORT).show();
                    break;
                case SUCCESS:
                    // The body is parsed into PullItem with fastjson, and its region id must match
                    // a row in the local region table.
                    PullItem p = JSON.parseObject(msg.obj.toString(),
                            PullItem.class);
                    Cursor cursor = BaseApplication.getDb()
                            .rawQuery(
                                    "select * from region where regionId = ?",
                                    new String[] {
                                            p.getRegion().getId() });
                    // With a local match, PullData receives the raw JSON string; without one the
                    // user is told to run the network sync first.
                    if (cursor.moveToNext()) {
                        Intent intent = new Intent(Login.this, PullData.class);
                        intent.putExtra("result", msg.obj.toString());
                        startActivity(intent);
                    } else {
                        Toast.makeText(Login.login_context, "请先数据同步再下载数据", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
}
