/*
 * Uploads one household's collected survey data for a region as a multipart POST, with an optional
 * zip archive, and reports progress and the outcome to a DetailsItem. execute builds the JSON part
 * from the local SQLite tables through getJSON, adds the zip through addFile, and enqueues the
 * request. The okhttp callbacks and the streaming request body run on background threads, so they
 * post messages to mHandler, which updates mItem on the thread that built the task. A reply whose
 * "success" is true also marks the poorInfo row as uploaded, and the local zip is deleted once any
 * final result arrives.
 */
package com.norrinor.ProgressButton;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.norrinor.bean.HouseItem;
import com.norrinor.bean.MediaItem;
import com.norrinor.bean.UploadDetailsItem;
import com.norrinor.database.BaseApplication;
import com.norrinor.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class UploadDetailsTask {
    /**
     * Base address only; execute appends the region ID, the twice URL-encoded region name and
     * "/collections".
     */
    private static String URL =
            "http://" + Constants.UPLOAD_IP + ":" + Constants.UPLOAD_PORT + "/FileManager/mobiledata/regions/";

    /**
     * Carries an Integer percentage, from 0 to 100, in msg.obj.
     */
    private static final int UPDATEPROGRESS = 901;
    /**
     * Carries a result code in msg.obj: 1 success, 0 failure, 2 region closed.
     */
    private static final int POSTEXECUTE = 902;

    private Handler mHandler;

    /**
     * Set in execute and read by the handler when the final result arrives; POSTEXECUTE is only
     * sent after execute has run.
     */
    private File mFile;
    private DetailsItem mItem;

    private int mPoorID;

    public UploadDetailsTask(DetailsItem item){
        mItem = item;
        // A Handler built without a Looper binds to the constructing thread, so the task must be
        // created on a thread that has a Looper.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATEPROGRESS:
                        // msg.obj holds a boxed int, so the toString and valueOf round trip yields
                        // the same percentage.
                        mItem.update(Integer.valueOf(msg.obj.toString()));
                        break;
                    case POSTEXECUTE:
                        // Code 1 and code 0 have their own branches; every other value, in
                        // practice 2, takes the third branch.
                        int result = Integer.valueOf(msg.obj.toString());
                        if(result==1) {
                            mItem.setStatue(DetailsItem.SUCCESS_UPLOAD);
                            Log.i("LBZ", "handleMessage: 1");
                        }else if(result==0) {
                            mItem.setStatue(DetailsItem.FAILED_UPLOAD);
                            Log.i("LBZ", "handleMessage: 2");
                        }else {
                            // The queue is cancelled first, so that this row's failure starts no
                            // waiting row.
                            mItem.dbClosed();
                            mItem.setStatue(DetailsItem.FAILED_UPLOAD);
                            Log.i("LBZ", "handleMessage: 3");
                        }
                        // The zip is removed whatever the result, including on failure.
                        if(mFile.exists()) {
                            mFile.delete();
                        }
                        break;
                }
            }
        };
    }

    /**
     * srcDir and zipPath are joined without a separator, so one of them must supply it. When
     * hasZIP is false, only the JSON part is sent, but mFile is still set and deleted later if it
     * exists.
     */
    public void execute(String srcDir, String zipPath, int poorID, String regionID, String regionName, boolean hasZIP) throws UnsupportedEncodingException {
        Log.i("LBZ", "handleMessage: execute");
        // Example: the region name "A B" encodes first to "A+B" and then to "A%2BB".
        String url = URL + regionID + "/" + URLEncoder.encode(URLEncoder.encode(regionName, "UTF-8"), "UTF-8") + "/collections";
        mFile = new File(srcDir+zipPath);
        mPoorID = poorID;

        // 1)创建OkHttpClient对象
        OkHttpClient client = new OkHttpClient();
        // 2)创建RequestBody[封装请求参数的对象，multipart/form-data]
        MultipartBuilder mb =  new MultipartBuilder().type(MultipartBuilder.FORM);
        // The JSON is read from the database synchronously on the caller's thread, before the
        // request is enqueued.
        addJSON(mb, getJSON(poorID, regionID));
        if(hasZIP) {
            addFile(mb, mFile);
        }
        RequestBody body = mb.build();
        // 3)创建Request对象
        Request request = new Request.Builder().url(url).post(body).build();
        /**
         *  设置超时
         */
        client.setConnectTimeout(60, TimeUnit.MINUTES);
        client.setWriteTimeout(60, TimeUnit.MINUTES);
        client.setReadTimeout(60, TimeUnit.MINUTES);
        // 4)创建Call对象
        // 5)获得返回结果
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Request request, IOException e) {
                // 回调方法是在子线程里面。需要handler
                Message message = new Message();
                message.what = POSTEXECUTE;
                // Code 0 marks this as a plain failure, so the handler sets FAILED_UPLOAD and
                // deletes the zip.
                message.obj = 0;
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Message message = new Message();
                message.what = POSTEXECUTE;
                try {
                    // A non-2xx status closes the body without reading it and reports code 0.
                    if(response.isSuccessful()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject = JSONObject.parseObject(response.body().string());
                        String ToastMessage = jsonObject.getString("message");
                        if (jsonObject.getBoolean("success")) {
                            // Only a row for this poorId with status 3 that is not yet uploaded is
                            // flipped. The update runs on the callback thread, before the handler
                            // is told.
                            String sql_id = "update poorInfo set upload = 1 where status = 3 and upload = 0 and poorId = '"+mPoorID+"'";
                            BaseApplication.getDb().execSQL(sql_id);
                            message.obj = 1;
                        } else {
                            // This exact server message yields code 2, which sends the handler to
                            // its third branch.
                            if(ToastMessage.equals("该区域已关闭"))
                                message.obj = 2;
                            else
                                message.obj = 0;
                        }
                    }else{
                        response.body().close();
                        message.obj = 0;
                    }
                } catch (RuntimeException e) {
                    // A reply that is not JSON, or lacks "success" or "message", is a failure.
                    e.printStackTrace();
                    message.obj = 0;
                }
                 // Sent once for every outcome handled above, including a caught RuntimeException.
                 mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Assembles an UploadDetailsItem: name, ID card and relocate come from poorInfo, with one
     * HouseItem for each StatisticsInfo row, each carrying its multimediaInfo rows. The result is
     * serialized with fastjson.
     */
    private String getJSON(int poorID, String regionID){
        UploadDetailsItem uploadDetailsItem = new UploadDetailsItem();
        uploadDetailsItem.setmRegionID(regionID);

        SQLiteDatabase db = BaseApplication.getDb();

        String sql_poorId =  "select * from poorInfo where poorId = ?";

        Cursor poorInfoCursor = db.rawQuery(sql_poorId, new String[]{String.valueOf(poorID)});

        // Only the first matching row is used; if none matches, the person fields stay unset.
        if(poorInfoCursor.moveToNext()){
            String name = poorInfoCursor.getString(poorInfoCursor.getColumnIndex("name"));
            String idCard  = poorInfoCursor.getString(poorInfoCursor.getColumnIndex("idcard"));
            uploadDetailsItem.setmName(name);
            uploadDetailsItem.setmIDCard(idCard);
            uploadDetailsItem.setmRelocate(poorInfoCursor.getInt(poorInfoCursor.getColumnIndex("relocate")));
        }
        poorInfoCursor.close();

        String sql_statistics =  "select * from StatisticsInfo where poorId = ?";
        Cursor statisticsInfoCursor = db.rawQuery(sql_statistics, new String[]{String.valueOf(poorID)});

        while(statisticsInfoCursor.moveToNext()){
            HouseItem houseItem = new HouseItem();

            // Coordinates are stored as text; text that is not numeric throws
            // NumberFormatException out of getJSON and execute.
            houseItem.setmLongitude(Double.valueOf(statisticsInfoCursor.getString(statisticsInfoCursor.getColumnIndex("loc_longitude"))));
            houseItem.setmLatitude(Double.valueOf(statisticsInfoCursor.getString(statisticsInfoCursor.getColumnIndex("loc_latitude"))));
            houseItem.setmGatherer(statisticsInfoCursor.getString(statisticsInfoCursor.getColumnIndex("gatherers")));
            houseItem.setmCollectionTime(statisticsInfoCursor.getString(statisticsInfoCursor.getColumnIndex("collectionTime")));
            String mark = statisticsInfoCursor.getString(statisticsInfoCursor.getColumnIndex("mark"));
            // An empty mark is sent as the fixed text "空".
            houseItem.setmMark(mark.equals("")?"空":mark);
            houseItem.setmHouseOrder(statisticsInfoCursor.getInt(statisticsInfoCursor.getColumnIndex("houseOrder")));

            int sid = statisticsInfoCursor.getInt(statisticsInfoCursor.getColumnIndex("statisticsId"));

            // Houses with this mark get no media items, even if multimediaInfo has rows for them.
            if(!mark.equals("房屋不在本地")) {
                String sql_media = "select * from multimediaInfo where statisticsId = ?";

                Cursor mediaInfoCursor = db.rawQuery(sql_media, new String[]{String.valueOf(sid)});

                while (mediaInfoCursor.moveToNext()) {
                    MediaItem mediaItem = new MediaItem();

                    String filename = mediaInfoCursor.getString(mediaInfoCursor.getColumnIndex("path"));
                    // Keeps only the last path segment and prefixes the region ID. For example,
                    // the path ".../IMG_1.jpg" in region "R7" becomes "R7IMG_1.jpg".
                    filename = regionID + filename.substring(filename.lastIndexOf("/") + 1);
                    mediaItem.setmFileName(filename);

                    mediaItem.setmAzimuth(Double.valueOf(mediaInfoCursor.getString(mediaInfoCursor.getColumnIndex("Azimuth"))));
                    mediaItem.setmSatellites(mediaInfoCursor.getInt(mediaInfoCursor.getColumnIndex("satellites")));
                    mediaItem.setmLongitude(Double.valueOf(mediaInfoCursor.getString(mediaInfoCursor.getColumnIndex("longitude"))));
                    mediaItem.setmLatitude(Double.valueOf(mediaInfoCursor.getString(mediaInfoCursor.getColumnIndex("latitude"))));
                    houseItem.addmMediaItem(mediaItem);
                }
                mediaInfoCursor.close();
            }

            uploadDetailsItem.addmHouseItems(houseItem);
        }
        statisticsInfoCursor.close();;
        return  JSON.toJSONString(uploadDetailsItem);
    }

    /**
     * The server reads the JSON from the form field named "detail".
     */
    public void addJSON(MultipartBuilder mb, String json) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        mb.addPart(Headers.of("Content-Disposition", "form-data; name=\"detail\""), requestBody);
    }

    /**
     * Sent as the field "file", carrying the local file name.
     */
    public void addFile(MultipartBuilder mb, File file) {
        RequestBody fileBody = createCustomRequestBody(MediaType.parse("application/zip; charset=utf-8"), file);
        mb.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\""), fileBody);
    }

    /**
     * Streams the file in reads of up to 2048 bytes and posts a progress message after each chunk
     * is written to the sink.
     */
    public RequestBody createCustomRequestBody(final MediaType contentType, final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Used both for the multipart length and as the divisor for the percentage.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    Source source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long upLength = 0l;
                    long readCount;
                    while ((readCount = source.read(buf, 2048)) != -1) {
                        //进度条效果
                        sink.write(buf, readCount);
                        upLength += readCount;
                        // Float division, truncated by the cast. For a 1,000,000-byte file, 2048
                        // bytes gives 0, 20480 bytes gives 2, and the end gives 100.
                        int currentNumber = (int)(upLength / (float) contentLength() * 100);

                        // handler
                        Message message = new Message();
                        message.what = UPDATEPROGRESS;
                        message.obj = currentNumber;
                        // One message per chunk, so a 1,000,000-byte file posts 489 updates.
                        mHandler.sendMessage(message);
                    }
                    source.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
}
