/*
 * Posts one route record as JSON to the server's route endpoint and reports the outcome to a
 * RouteItem. execute serializes mItem.getUploadRouteItem() with fastjson and enqueues the request.
 * The okhttp callbacks run on a background thread and signal only through mHandler, which sets the
 * item's status. On a reply whose "success" is true, the matching routeline row is marked uploaded
 * before success is signalled.
 */
package com.norrinor.ProgressButton;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.norrinor.database.BaseApplication;
import com.norrinor.utils.Constants;

import java.io.IOException;

public class UploadRouteTask {
    /**
     * A fixed endpoint, with no region segments appended.
     */
    private static String URL =
            "http://" + Constants.UPLOAD_IP + ":" + Constants.UPLOAD_PORT +"/FileManager/mobiledata/regions/route";

    /**
     * Both codes are sent as empty messages, so only msg.what matters.
     */
    private static final int SUCCESS = 801;
    private static final int FAILURE = 802;

    private Handler mHandler;

    private RouteItem mItem;

    public UploadRouteTask(RouteItem item){
        mItem = item;
        // Bound to the constructing thread's Looper; codes other than SUCCESS and FAILURE are
        // ignored.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SUCCESS:
                        mItem.setStatue(RouteItem.SUCCESS_UPLOAD);
                        break;
                    case FAILURE:
                        mItem.setStatue(RouteItem.FAILED_UPLOAD);
                        break;
                }
            }
        };
    }

    /**
     * No timeouts are set here, so the client's defaults apply.
     */
    public void execute(){
        //第一步，创建OkHttpClient对象
        OkHttpClient client = new OkHttpClient();
        //第二步，封装post参数
        String result = JSON.toJSONString(mItem.getUploadRouteItem());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), result);
        Request request = new Request.Builder()
                .url(URL)
                .post(requestBody)
                .build();
        //第四步，异步请求服务器
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // 回调在子线程
                mHandler.sendEmptyMessage(FAILURE);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if(response.isSuccessful()){

                        JSONObject jsonObject = new JSONObject();
                        jsonObject = JSONObject.parseObject(response.body().string());

                        if(jsonObject.getBoolean("success")){
                            ContentValues cv = new ContentValues();
                            cv .put("upload",1);
                            // Only the row with this item's ID that is still marked 0 is updated,
                            // so a repeated success changes nothing.
                            BaseApplication.getDb().update("routeline", cv, "upload = ? and ID = ?", new String[] {"0",String.valueOf(mItem.getmID())});

                            mHandler.sendEmptyMessage(SUCCESS);

                        }else{
                            mHandler.sendEmptyMessage(FAILURE);
                        }

                    }else{
                        // A non-2xx status closes the unread body and reports failure.
                        response.body().close();
                        mHandler.sendEmptyMessage(FAILURE);
                    }
                } catch (RuntimeException e) {
                    // A reply that is not JSON, or lacks "success", is a failure.
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(FAILURE);
                }
            }
        });
    }
}
