/*
 * Searches for a keyword on a background thread and marks the matches on a map graphics layer.
 * doInBackground reads the map service description to learn its layers, runs the same NAME LIKE
 * query against each layer by index, then adds local collected households whose name matches.
 * Every hit becomes a map with LayerName, Name and a Point converted by
 * CoordTransform.LonLat2Mercator. onPostExecute shows a toast for failure or no hits, zooms to a
 * single hit, or opens a chooser list built by MyAdapter whose first two rows are a header and a
 * show-all entry. The progress dialog opened in onPreExecute is closed once results are handled.
 */
package com.norrinor.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.norrinor.database.BaseApplication;
import com.norrinor.position.CoordTransform;
import com.norrinor.ui.R;
import com.norrinor.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POIQueryTask extends AsyncTask<String, Integer, List<Map<String, Object>>> {

    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute or by its own cancel
     * button.
     */
    private ProgressDialog progressDialog;
    private MapView mMapView;
    private Context mContext;
    private GraphicsLayer mLayer;
    /**
     * One marker symbol shared by every graphic this task adds; its height also positions the text
     * labels.
     */
    private PictureMarkerSymbol symbol;

    public POIQueryTask(Context context, MapView mapView, GraphicsLayer layer) {
        mContext = context;
        mMapView = mapView;
        mLayer = layer;
        // 点标记
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_old);
        Drawable drawable = new BitmapDrawable(bitmap);
        // The marker is offset by half its bitmap height, and addGrapgic offsets each label by
        // minus that amount, so both are placed relative to the same point.
        symbol = new PictureMarkerSymbol(drawable);
        //偏移
        symbol.setOffsetY(symbol.getHeight() / 2);
    }

    @Override
    protected List<Map<String, Object>> doInBackground(String... strings) {
        // Collects hits from all layers and the local database; on any exception the partial list
        // is discarded and null is returned instead.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try {
            //地图服务的URL
            String urlstring = Constants.MAP_SERVICE_URL;

            // f=pjson returns the service description as JSON, from which only the layers array is
            // used.
            URL url = new URL(urlstring + "?f=pjson");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts in milliseconds: up to 100000 to connect and 50000 per read.
            urlConnection.setConnectTimeout(100000);
            urlConnection.setReadTimeout(50000);
            InputStream is = urlConnection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int len;
            // Copies the whole reply in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            is.close();

            //解析json数据
            String json = new String(baos.toByteArray());
            JSONObject mainJson = new JSONObject(json);
            JSONArray layerArray = mainJson.getJSONArray("layers");
            Query mayquery = new Query();
            mayquery.setReturnGeometry(true);//返回geometry
            mayquery.setOutSpatialReference(SpatialReference.create(4490)); //投影参考系
            mayquery.setOutFields(new String[]{"NAME", "LON", "LAT"});  //查询字段
            //查询条件，模糊查询（单引号转义）
            mayquery.setWhere("NAME LIKE '%" + String.valueOf(strings[0]).replace("'", "''") + "%'");

            //查询所有与名称相关的标记
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = (JSONObject) layerArray.get(i);
                // Drops the first three characters of the layer name for display; a name shorter
                // than three characters throws, which ends the search with null.
                String LayerName = layerObject.getString("name").substring(3);
                // The array index is used as the layer id, so layer i is queried at
                // MAP_SERVICE_URL/i.
                String layerUrl = urlstring + "/" + i;
                //创建query task
                QueryTask queryTask = new QueryTask(layerUrl);
                //执行查询
                FeatureSet featureSet = queryTask.execute(mayquery);
                //从结果中读取信息
                if (featureSet != null && featureSet.getGraphics().length > 0) {
                    // Each geometry is cast to Point; a non-point geometry throws a
                    // ClassCastException, which the catch below turns into a null result.
                    for (int it = 0; it < featureSet.getGraphics().length; it++) {
                        Graphic graphic = featureSet.getGraphics()[it];
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("LayerName", LayerName);
                        item.put("Name", graphic.getAttributeValue("NAME"));
                        // 结果为经纬度(4490)，底图为墨卡托，换算后再标注
                        item.put("Point", CoordTransform.LonLat2Mercator((Point) graphic.getGeometry()));
                        result.add(item);
                    }
                }
            }
            //查询本地采集的贫困户数据
            SQLiteDatabase db = BaseApplication.getDb();
            // Joins collected records to households by poorId; here the keyword is bound as a
            // parameter inside % wildcards, so no quote escaping is needed.
            Cursor cursor = db.rawQuery("select name,loc_longitude,loc_latitude from statisticsInfo,poorInfo " +
                    "where statisticsInfo.poorId = poorInfo.poorId and name like ?", new String[]{"%" + strings[0] + "%"});
            while (cursor.moveToNext()) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("LayerName", "采集数据");
                item.put("Name", cursor.getString(0));
                // Longitude and latitude are stored as text and parsed; a null or non-numeric
                // value throws and the whole search returns null.
                item.put("Point", CoordTransform.LonLat2Mercator(new Point(Double.valueOf(cursor.getString(1)), Double.valueOf(cursor.getString(2)))));
                result.add(item);
            }
            cursor.close();

            return result;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 查询出错时返回 null，由 onPostExecute 提示查找失败
        return null;
    }

    @Override
    protected void onPostExecute(final List<Map<String, Object>> maps) {
        super.onPostExecute(maps);
        //判断查询结果
        if (maps == null) {
            // A null list means doInBackground failed, as distinct from an empty list, which means
            // the search ran but matched nothing.
            Toast.makeText(mContext, "查找失败", Toast.LENGTH_SHORT).show();
        } else if (maps.size() == 0) {
            Toast.makeText(mContext, "没有结果",
                    Toast.LENGTH_SHORT).show();
        } else if (maps.size() == 1) {
            //若只查询到一个点，显示相应的标记
            Point point_offset = (Point) maps.get(0).get("Point");
            // The zoom scale passed is 2^11 = 2048.
            mMapView.zoomTo(point_offset, (float) Math.pow(2, 11));
            // Unlike the show-all choice, a single hit is added without clearing earlier graphics
            // from the layer.
            addGrapgic(maps.get(0).get("Name").toString(), point_offset);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("请选择");
            // Shows Name and LayerName of each hit in search_name and search_type; the adapter
            // prepends two fixed rows, so the list has maps.size() + 2 entries.
            MyAdapter ad = new MyAdapter(mContext, maps, R.layout.searchitem, new String[]{"Name", "LayerName"},
                    new int[]{R.id.search_name, R.id.search_type});
            builder.setAdapter(ad,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Row 0 is the header and does nothing; row 1 is show-all; row which
                            // >= 2 maps to maps.get(which - 2), e.g. which 2 selects the first
                            // hit.
                            if (which == 1) {
                                // Only the show-all choice clears the layer before drawing every
                                // hit.
                                mLayer.removeAll();
                                List<Point> pList = new ArrayList<Point>();
                                for (int i = 0; i < maps.size(); i++) {
                                    Point temp = (Point) maps.get(i).get("Point");
                                    addGrapgic(maps.get(i).get("Name").toString(), temp);
                                    pList.add(temp);
                                }
                                // Fits the map to the rectangle around all hits instead of zooming
                                // to one.
                                Envelope envelope = GetEnvelope(pList);
                                mMapView.setExtent(envelope);
                            } else if (which > 1) {
                                Point point_offset = (Point) maps.get(which - 2).get("Point");
                                mMapView.zoomTo(point_offset, (float) Math.pow(2, 11));
                                addGrapgic(maps.get(which - 2).get("Name").toString(), point_offset);
                            }
                        }
                    });

            // The negative button only closes the dialog; no graphics are changed.
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
        }
        //查询结束，取消等待框
        progressDialog.dismiss();
    }

    /**
     * 求最小外接矩形envelope
     *
     * @param pList list of point
     * @return envelope
     */
    private Envelope GetEnvelope(List<Point> pList) {
        //获取四边框的范围
        Envelope envelope = new Envelope();
        // Each coordinate replaces a bound it lies beyond, so the final bounds are the extreme x
        // and y values of all points together with the envelope's starting values.
        for (int i = 0; i < pList.size(); i++) {
            Point pTemp = pList.get(i);
            envelope.setXMax(envelope.getXMax() > pTemp.getX() ? envelope.getXMax() : pTemp.getX());
            envelope.setXMin(envelope.getXMin() < pTemp.getX() ? envelope.getXMin() : pTemp.getX());
            envelope.setYMax(envelope.getYMax() > pTemp.getY() ? envelope.getYMax() : pTemp.getY());
            envelope.setYMin(envelope.getYMin() < pTemp.getY() ? envelope.getYMin() : pTemp.getY());
        }
        return envelope;
    }

    /**
     * 标记查询结果
     *
     * @param name  名称
     * @param point 点
     */
    private void addGrapgic(String name, Point point) {
        //点标记
        Graphic pGraphic = new Graphic(point, symbol);
        // Each hit adds two graphics at the same point: the picture marker and then a text label.
        mLayer.addGraphic(pGraphic);
        //文字标注
        TextSymbol tySymbol = new TextSymbol(16, name, Color.BLACK, TextSymbol.HorizontalAlignment.CENTER,
                TextSymbol.VerticalAlignment.BOTTOM);
        tySymbol.setFontFamily("DroidSansFallback.ttf");
        // Shifted by minus half the marker height, the negative of the offset set on the marker in
        // the constructor.
        tySymbol.setOffsetY(-symbol.getHeight() / 2);
        Graphic tGraphic = new Graphic(point, tySymbol);
        mLayer.addGraphic(tGraphic);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts; setCancelable(false) stops the back
        // key from closing the dialog, leaving the cancel button as the only way out.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("查找中");
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.setMessage("正在查找，请等待...");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 取消查询,关闭等待框
                        dialog.dismiss();
                        // cancel(true) interrupts the worker thread if it is running; a cancelled
                        // AsyncTask calls onCancelled instead of onPostExecute, so no results are
                        // drawn and this dismiss is the one that closes the dialog.
                        POIQueryTask.this.cancel(true);
                        Toast.makeText(mContext, "查找失败", Toast.LENGTH_LONG).show();
                    }
                });
        progressDialog.show();
    }

    /**
     * List adapter for the chooser dialog: position 0 is a column header, position 1 the show-all
     * entry, and position p >= 2 shows maps.get(p - 2), reading the keys in from into the views
     * whose ids are in to.
     */
    private class MyAdapter extends android.widget.BaseAdapter {
        private int resources;
        private String[] from;
        private int[] to;
        private List<Map<String, Object>> maps;
        private Context mContext;

        /**
         * @param context   上下文
         * @param maps      list<map>数据源
         * @param resource  item布局
         * @param from      map的key
         * @param to        view的id
         */
        public MyAdapter(Context context, List<Map<String, Object>> maps,
                         int resource, String[] from, int[] to) {
            this.mContext = context;
            this.maps = maps;
            this.resources = resource;
            this.from = from;
            this.to = to;
        }

        @Override
        public int getCount() {
            // Two extra rows for the header and the show-all entry; with 3 hits the dialog lists 5
            // rows.
            return maps.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the click listener works from the index which, not from
            // this item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            // Recycles convertView when possible, with the ViewHolder in its tag saving repeated
            // findViewById calls; since a recycled view keeps the previous row's background and
            // gravity, every branch below sets both again.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(resources, null);
                holder = new ViewHolder();
                holder.nameTv = (TextView) view.findViewById(to[0]);
                holder.typeTv = (TextView) view.findViewById(to[1]);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            if (position == 0) {
                view.setBackgroundColor(Color.argb(90, 7, 79, 38));
                holder.nameTv.setText("名    称");
                holder.typeTv.setText("类    别");
                holder.nameTv.setGravity(Gravity.CENTER);
                holder.typeTv.setGravity(Gravity.CENTER);
            } else if (position == 1) {
                view.setBackgroundColor(Color.argb(90, 7, 79, 38));
                holder.nameTv.setGravity(Gravity.RIGHT);
                holder.typeTv.setGravity(Gravity.LEFT);
                holder.nameTv.setText("在地图");
                holder.typeTv.setText("上显示");
            } else {
                // Result rows alternate backgrounds: even positions get a light grey tint, odd
                // ones are transparent.
                if (position % 2 == 0) {
                    view.setBackgroundColor(Color.argb(25, 150, 150, 150));
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                // from[0] and from[1] are the keys given by the caller, here Name and LayerName.
                holder.nameTv.setText(maps.get(position - 2).get(from[0]).toString());
                holder.typeTv.setText(maps.get(position - 2).get(from[1]).toString());
                holder.nameTv.setGravity(Gravity.CENTER);
                holder.typeTv.setGravity(Gravity.CENTER);
            }
            return view;
        }
    }

    /**
     * Holds the two text views of a list row, stored in the view's tag by MyAdapter.getView.
     */
    final class ViewHolder {
        TextView nameTv;
        TextView typeTv;
    }
}
