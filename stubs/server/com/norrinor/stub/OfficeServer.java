/*
 * Stand-in for two servers the app talks to and that can't be had here:
 * - the office data server under /FileManager/mobiledata/ (regions, households, uploads of records and
 *   routes, pull-back of uploaded records with their photos, the newest app version);
 * - the ArcGIS map server (MapServer layer list and layer query) that POIQueryTask searches.
 * It listens on 127.0.0.1 only, reads its sample data from office-data.json beside this class, keeps what
 * the app uploads in memory and computes every answer from that data.
 */
package com.norrinor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class OfficeServer {
	/** 地图服务在本服务器上的路径 */
	public static final String MAP_SERVICE_PATH = "/arcgis/rest/services/MobileSTP/MapServer";

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final JSONObject data;
	private HttpServer server;

	// 上传的采集记录：键为 regionId/idCard，一人一条（重传覆盖）
	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private final List<JSONObject> routes = new ArrayList<JSONObject>();
	private long nextHouseId = 1;

	private static class Upload {
		String regionId;
		JSONObject detail;  // UploadDetailsItem 的 JSON
		byte[] zip;         // 照片压缩包，没有照片时为 null
		long firstId;       // 第 i 个房屋的服务器 id 为 firstId + i
	}

	public OfficeServer() throws IOException {
		InputStream in = OfficeServer.class.getResourceAsStream("office-data.json");
		data = JSON.parseObject(new String(readAll(in), UTF8));
		in.close();
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/FileManager/mobiledata/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				office(ex);
			}
		});
		server.createContext(MAP_SERVICE_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				map(ex);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 给 Constants 的地图服务设置用的完整 URL */
	public String getMapServiceUrl() {
		return "http://127.0.0.1:" + getPort() + MAP_SERVICE_PATH;
	}

	/** 该区域收到的采集记录（UploadDetailsItem 的 JSON，每人最新一条） */
	public synchronized List<JSONObject> getDetails(String regionId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Upload u : uploads.values()) {
			if (u.regionId.equals(regionId)) list.add(u.detail);
		}
		return Collections.unmodifiableList(list);
	}

	/** 该人上传的照片压缩包，没有时为 null */
	public synchronized byte[] getZip(String regionId, String idCard) {
		Upload u = uploads.get(regionId + "/" + idCard);
		return u == null ? null : u.zip;
	}

	/** 收到的路径（UploadRouteItem 的 JSON） */
	public synchronized List<JSONObject> getRoutes() {
		return Collections.unmodifiableList(new ArrayList<JSONObject>(routes));
	}

	public synchronized void clearUploads() {
		uploads.clear();
		routes.clear();
	}

	// ---------------- 办公数据服务 /FileManager/mobiledata/...

	private synchronized void office(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String rest = ex.getRequestURI().getRawPath().substring("/FileManager/mobiledata/".length());
		String[] s = rest.split("/");
		for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i], "UTF-8");
		boolean get = ex.getRequestMethod().equals("GET");
		int n = s.length;

		if (get && s[0].equals("regions") && n == 4 && s[1].equals("details")) {
			regionDetails(ex, s[2], Long.parseLong(s[3]));
		} else if (get && s[0].equals("regions") && n == 3 && s[2].equals("collections")) {
			collections(ex, s[1]);
		} else if (get && s[0].equals("regions") && n <= 2) {
			regions(ex, n == 2 ? s[1] : "");
		} else if (!get && s[0].equals("regions") && n == 2 && s[1].equals("route")) {
			routes.add(JSON.parseObject(new String(body, UTF8)));
			json(ex, result(true, "上传成功"));
		} else if (!get && s[0].equals("regions") && n == 4 && s[3].equals("collections")) {
			upload(ex, s[1], ex.getRequestHeaders().getFirst("Content-Type"), body);
		} else if (get && s[0].equals("download") && n == 2) {
			download(ex, Long.parseLong(s[1]));
		} else if (get && s[0].equals("version") && n == 2) {
			version(ex, s[1]);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(UTF8));
		}
	}

	private JSONObject findRegion(String id) {
		for (Object o : data.getJSONArray("regions")) {
			JSONObject r = (JSONObject) o;
			if (r.getString("id").equals(id)) return r;
		}
		return null;
	}

	private static JSONObject regionInfo(JSONObject r) {
		JSONObject o = new JSONObject(true);
		for (String k : new String[]{"id", "city", "county", "town", "village"}) o.put(k, r.getString(k));
		return o;
	}

	private static JSONObject result(boolean success, String message) {
		JSONObject o = new JSONObject(true);
		o.put("success", success);
		o.put("message", message);
		return o;
	}

	private static JSONObject dataResult(Object d) {
		JSONObject o = new JSONObject(true);
		o.put("success", true);
		o.put("data", d);
		return o;
	}

	// 区划码开头的所有区域；区划码只由数字组成
	private void regions(HttpExchange ex, String code) throws IOException {
		if (!code.matches("\\d*")) {
			json(ex, result(false, "区划码有误"));
			return;
		}
		JSONArray list = new JSONArray();
		for (Object o : data.getJSONArray("regions")) {
			JSONObject r = (JSONObject) o;
			if (r.getString("id").startsWith(code)) list.add(regionInfo(r));
		}
		json(ex, dataResult(list));
	}

	// 该区域数据版本高于所给版本的贫困户
	private void regionDetails(HttpExchange ex, String regionId, long version) throws IOException {
		JSONArray list = new JSONArray();
		JSONObject r = findRegion(regionId);
		if (r != null) {
			for (Object o : r.getJSONArray("households")) {
				JSONObject h = (JSONObject) o;
				if (h.getLongValue("dataVersion") > version) list.add(h);
			}
		}
		json(ex, dataResult(list));
	}

	// 一个人的采集记录（part detail）和照片（part file）
	private void upload(HttpExchange ex, String regionId, String contentType, byte[] body) throws IOException {
		JSONObject r = findRegion(regionId);
		if (r == null) {
			json(ex, result(false, "没有该区域"));
			return;
		}
		if (r.getBooleanValue("closed")) {
			json(ex, result(false, "该区域已关闭"));
			return;
		}
		Map<String, byte[]> parts = multipart(contentType, body);
		Upload u = new Upload();
		u.regionId = regionId;
		u.detail = JSON.parseObject(new String(parts.get("detail"), UTF8));
		u.zip = parts.get("file");
		u.firstId = nextHouseId;
		nextHouseId += u.detail.getJSONArray("mHouseItems").size();
		uploads.put(regionId + "/" + u.detail.getString("mIDCard"), u);
		json(ex, result(true, "上传成功"));
	}

	// 该区域已上传的每个房屋一条 DetailDTO
	private void collections(HttpExchange ex, String regionId) throws IOException {
		JSONObject r = findRegion(regionId);
		if (r == null) {
			send(ex, 404, "text/plain", "no such region".getBytes(UTF8));
			return;
		}
		JSONArray details = new JSONArray();
		for (Upload u : uploads.values()) {
			if (!u.regionId.equals(regionId)) continue;
			JSONArray houses = u.detail.getJSONArray("mHouseItems");
			for (int i = 0; i < houses.size(); i++) {
				details.add(detailDTO(u, i));
			}
		}
		JSONObject o = new JSONObject(true);
		o.put("region", regionInfo(r));
		o.put("details", details);
		json(ex, o);
	}

	private static JSONObject detailDTO(Upload u, int i) {
		JSONObject p = u.detail;
		JSONObject h = p.getJSONArray("mHouseItems").getJSONObject(i);
		JSONObject d = new JSONObject(true);
		d.put("id", u.firstId + i);
		d.put("name", p.getString("mName"));
		d.put("idCard", p.getString("mIDCard"));
		d.put("regionId", u.regionId);
		d.put("gathers", h.getString("mGatherer"));
		d.put("collectionTime", h.getString("mCollectionTime"));
		d.put("mark", h.getString("mMark"));
		d.put("longitude", h.getDoubleValue("mLongitude"));
		d.put("latitude", h.getDoubleValue("mLatitude"));
		d.put("relocate", p.getIntValue("mRelocate"));
		d.put("unqualified", 0);
		d.put("houseOrder", h.getIntValue("mHouseOrder"));
		JSONArray medias = new JSONArray();
		for (Object o : h.getJSONArray("mMediaItems")) {
			JSONObject m = (JSONObject) o;
			JSONObject md = new JSONObject(true);
			md.put("fileName", m.getString("mFileName"));
			md.put("azimuth", m.getString("mAzimuth"));
			md.put("satellites", m.getString("mSatellites"));
			md.put("latitude", m.getFloatValue("mLatitude"));
			md.put("longitude", m.getFloatValue("mLongitude"));
			medias.add(md);
		}
		d.put("medias", medias);
		return d;
	}

	// 一个房屋的照片压缩包（该人上传的包中属于这个房屋的照片）
	private void download(HttpExchange ex, long id) throws IOException {
		for (Upload u : uploads.values()) {
			int i = (int) (id - u.firstId);
			if (i < 0 || i >= u.detail.getJSONArray("mHouseItems").size()) continue;
			Set<String> names = new HashSet<String>();
			for (Object o : u.detail.getJSONArray("mHouseItems").getJSONObject(i).getJSONArray("mMediaItems")) {
				names.add(((JSONObject) o).getString("mFileName"));
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(bos);
			if (u.zip != null) {
				ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(u.zip));
				for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
					if (!names.contains(e.getName())) continue;
					out.putNextEntry(new ZipEntry(e.getName()));
					out.write(readAll(in));
					out.closeEntry();
				}
				in.close();
			}
			out.close();
			ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=house" + id + ".zip");
			send(ex, 200, "application/zip", bos.toByteArray());
			return;
		}
		send(ex, 404, "text/plain", "no such house".getBytes(UTF8));
	}

	// 该类应用的最新版本与下载地址
	private void version(HttpExchange ex, String appKind) throws IOException {
		JSONObject v = data.getJSONObject("versions").getJSONObject(appKind);
		if (v == null) {
			json(ex, result(false, "没有该应用"));
			return;
		}
		JSONObject d = new JSONObject(true);
		d.put("version", v.getString("version"));
		d.put("url", "http://127.0.0.1:" + getPort() + v.getString("url"));
		json(ex, dataResult(d));
	}

	// 取出 multipart/form-data 各部分的内容，按 name 存放
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = "\r\n" + new String(body, LATIN1);
		String delim = "\r\n--" + boundary;
		int pos = text.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (text.startsWith("--", start)) break;
			int headEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf(delim, headEnd);
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(start, headEnd));
			if (m.find()) parts.put(m.group(1), text.substring(headEnd + 4, next).getBytes(LATIN1));
			pos = next;
		}
		return parts;
	}

	// ---------------- 地图服务 {service}?f=pjson 与 {service}/{layer}/query

	private void map(HttpExchange ex) throws IOException {
		readAll(ex.getRequestBody());
		String rest = ex.getRequestURI().getRawPath().substring(MAP_SERVICE_PATH.length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		JSONArray layers = data.getJSONArray("layers");
		// Only layer ids and names are returned here, and the f parameter is ignored, whereas
		// ArcGIS Server's service root returns many more properties and honours f.
		if (rest.equals("") || rest.equals("/")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < layers.size(); i++) {
				JSONObject l = new JSONObject(true);
				l.put("id", i);
				l.put("name", layers.getJSONObject(i).getString("name"));
				list.add(l);
			}
			JSONObject o = new JSONObject(true);
			o.put("layers", list);
			json(ex, o);
			return;
		}
		Matcher lm = Pattern.compile("/(\\d+)/query/?").matcher(rest);
		if (!lm.matches() || Integer.parseInt(lm.group(1)) >= layers.size()) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF8));
			return;
		}
		// where 形如 NAME LIKE '%text%'，文本中的单引号写成两个
		Matcher wm = Pattern.compile("\\s*(\\w+)\\s+LIKE\\s+'(.*)'\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(q.containsKey("where") ? q.get("where") : "");
		// Only a single field LIKE 'pattern' clause is understood, while ArcGIS Server accepts
		// general SQL where clauses; anything else gets this error.
		if (!wm.matches()) {
			JSONObject err = new JSONObject(true);
			err.put("code", 400);
			err.put("message", "Unable to complete operation.");
			JSONObject o = new JSONObject();
			o.put("error", err);
			json(ex, o);
			return;
		}
		String field = wm.group(1).toUpperCase();
		Pattern like = likePattern(wm.group(2).replace("''", "'"));
		String outFields = q.containsKey("outFields") ? q.get("outFields") : "*";
		boolean geometry = !"false".equals(q.get("returnGeometry"));

		JSONArray features = new JSONArray();
		for (Object o : layers.getJSONObject(Integer.parseInt(lm.group(1))).getJSONArray("points")) {
			JSONObject p = (JSONObject) o;
			// A field that the points lack simply matches nothing here, whereas ArcGIS Server
			// rejects a query that names an unknown field.
			String value = p.getString(field);
			if (value == null || !like.matcher(value).matches()) continue;
			JSONObject attributes = new JSONObject(true);
			for (String k : p.keySet()) {
				if (outFields.trim().equals("*") || ("," + outFields.replace(" ", "") + ",").contains("," + k + ",")) {
					attributes.put(k, p.get(k));
				}
			}
			JSONObject f = new JSONObject(true);
			f.put("attributes", attributes);
			if (geometry) {
				JSONObject g = new JSONObject(true);
				// Coordinates are taken from LON and LAT as stored and are not projected into
				// outSR, which is only echoed back in the reply, unlike ArcGIS Server.
				g.put("x", p.getDoubleValue("LON"));
				g.put("y", p.getDoubleValue("LAT"));
				f.put("geometry", g);
			}
			features.add(f);
		}
		JSONObject sr = new JSONObject();
		sr.put("wkid", q.containsKey("outSR") ? Integer.parseInt(q.get("outSR")) : 4490);
		JSONObject o = new JSONObject(true);
		o.put("geometryType", "esriGeometryPoint");
		o.put("spatialReference", sr);
		o.put("features", features);
		json(ex, o);
	}

	// SQL 的 LIKE 模式：% 任意串，_ 任一字符
	private static Pattern likePattern(String like) {
		StringBuilder sb = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%') sb.append(".*");
			else if (c == '_') sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i < 0) q.put(URLDecoder.decode(kv, "UTF-8"), "");
			else q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	// ---------------- 公用

	private static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", o.toJSONString().getBytes(UTF8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
		return bos.toByteArray();
	}
}
