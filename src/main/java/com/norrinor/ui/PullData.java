/*
 * Lists records from a JSON result passed in the launching intent and marks each one as already
 * present or not by comparing it with local SQLite rows. onCreate parses the "result" extra into a
 * PullItem and runs checkDetail on every detail to pick its PullbackItem state. It then hands the
 * list to the expandable list view, which runs UploadAll after the user confirms, and shows a
 * toast when there is no network or only mobile data. checkDetail joins three local tables on
 * name, id card and house order, then compares relocate, mark and the media entries. checkMediaDTO
 * compares two media entries field by field.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norrinor.ProgressButton.MyExpandableListView;
import com.norrinor.ProgressButton.ProgressObject;
import com.norrinor.ProgressButton.PullbackItem;
import com.norrinor.bean.DetailDTO;
import com.norrinor.bean.MediaDTO;
import com.norrinor.bean.PullItem;
import com.norrinor.bean.Region;
import com.norrinor.database.BaseApplication;
import com.norrinor.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地已有数据查询界面
 */

public class PullData extends AppCompatActivity {

    /**
     * Shared database taken from BaseApplication and used by checkDetail for its queries.
     */
    SQLiteDatabase db;
    MyExpandableListView expandableListView;
    Button pullbackAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_data);

        db = BaseApplication.getDb();
        expandableListView = (MyExpandableListView) findViewById(R.id.elv);
        pullbackAll = (Button) findViewById(R.id.pullbackall);

        // The intent must carry extras holding a "result" JSON string that can be parsed as a
        // PullItem.
        String jsonString = getIntent().getExtras().getString("result");
        PullItem pullItem = JSON.parseObject(jsonString, PullItem.class);
        Region region = pullItem.getRegion();
        List<DetailDTO> detailses = pullItem.getDetails();
        PullbackItem pullbackItem;
        List<ProgressObject> items = new ArrayList<>();
        for (DetailDTO detail : detailses) {
            // A detail that matches local data gets SUCCESS_UPLOAD, any other gets NOT_UPLOAD.
            if (this.checkDetail(detail)) {
                //无需下载
                pullbackItem = new PullbackItem(this, detail, region, PullbackItem.SUCCESS_UPLOAD);
            } else {
                pullbackItem = new PullbackItem(this, detail, region, PullbackItem.NOT_UPLOAD);
            }
            items.add(pullbackItem);
        }
        expandableListView.addData(items, false);

        pullbackAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(PullData.this);
                dialog.setTitle("警告");
                dialog.setMessage("是否一键下载");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming hands the whole batch to the list view; the negative button
                        // only closes the dialog.
                        expandableListView.UploadAll();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            }
        });
        // Network state is checked after the list is built, so the warning does not block
        // browsing.
        if (Tools.isWifi(PullData.this) == Tools.Statue.NO_NETWORK) {
            Toast.makeText(PullData.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
        } else if (Tools.isWifi(PullData.this) == Tools.Statue.MOBILE_CONNECTED) {
            Toast.makeText(PullData.this, "当前使用手机流量,可能产生高额流量费用", Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkDetail(DetailDTO detail) {
        Cursor cursor;
        String name = detail.getName();
        String idcard = detail.getIdCard();
        int order = detail.getHouseOrder();
        boolean matches = false;

        // The join yields one row per local multimedia entry of the household, so a record with
        // three media returns three rows; values are bound through placeholders.
        String sql1 = "select * from poorInfo A,statisticsInfo B,multimediaInfo C where A.poorId = B.poorId and B.statisticsId = C.statisticsId and name = ? and idcard = ? and houseOrder = ?";
        cursor = db.rawQuery(sql1, new String[]{name, idcard, String.valueOf(order)});
        List<MediaDTO> mediaDTOs = new ArrayList<>();
        int relocate = 0;
        String mark = "";
        while (cursor.moveToNext()) {
            MediaDTO mediaDTO = new MediaDTO();
            mediaDTO.setAzimuth(cursor.getString(cursor.getColumnIndex("Azimuth")));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            // The file name is the text after the last slash, so "a/b/c.jpg" gives "c.jpg"; with
            // no slash, -1 + 1 = 0 keeps the whole path.
            mediaDTO.setFileName(path.substring(path.lastIndexOf("/") + 1));
            mediaDTO.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
            mediaDTO.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
            mediaDTO.setSatellites(cursor.getString(cursor.getColumnIndex("satellites")));
            mediaDTOs.add(mediaDTO);
            // relocate and mark are overwritten on every row, so the last row's values are
            // compared; with no rows they stay 0 and "".
            relocate = cursor.getInt(cursor.getColumnIndex("relocate"));
            mark = cursor.getString(cursor.getColumnIndex("mark"));
        }
        cursor.close();

        // A relocate value of 1 with a mark outside the five listed values is rewritten in place
        // on the detail, which is later passed to PullbackItem.
        if (detail.getRelocate() == 1 && !detail.getMark().equals("2016已搬迁") && !detail.getMark().equals("2017已搬迁") && !detail.getMark().equals("未搬迁") && !detail.getMark().equals("非搬迁户") && !detail.getMark().equals("无房或由他人采集")) {
            detail.setMark("非搬迁户");
        }
        // A difference in relocate or mark leaves matches false without comparing media.
        if (relocate != detail.getRelocate() || !mark.equals(detail.getMark())) {//条件判断
        } else {
            List<MediaDTO> serverMedias = detail.getMedias();
            int k = 0;
            // Different media counts fail at once, before any pairing.
            if (serverMedias.size() != mediaDTOs.size()) {
                matches = false;
            } else {
                // Each server media is paired with one local row, which is then taken out, so k
                // counts distinct matches. The check passes only when every server media found one.
                for (MediaDTO m : serverMedias) {
                    for (MediaDTO t : mediaDTOs) {
                        if (checkMediaDTO(m, t)) { //调用两个mediaDTO是否相等的比较
                            k++;
                            mediaDTOs.remove(t);
                            break;
                        }
                    }
                }
                // For example, two server media and two local rows where only one pairs up give
                // k=1, so the result stays false.
                if (serverMedias.size() == k) {
                    matches = true;
                }
            }
        }
        return matches;
    }

    private boolean checkMediaDTO(MediaDTO media1, MediaDTO media2) {
        // Strings are compared with equals and coordinates with exact float equality, so any
        // difference in a single field counts as a mismatch.
        return media1.getAzimuth().equals(media2.getAzimuth()) && media1.getFileName().equals(media2.getFileName()) && media1.getLatitude() == media2.getLatitude() && media1.getLongitude() == media2.getLongitude() && media1.getSatellites().equals(media2.getSatellites());
    }
}
