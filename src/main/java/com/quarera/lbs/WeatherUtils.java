/*
 * Looks up weather for the device's current city. requestWeather starts a worker thread that reads
 * the city name from LbsUtils and maps it to a numeric code through a name-to-code table built on
 * first use. The thread then fetches that code's weather JSON over HTTP, gunzips the body when it
 * starts with the gzip magic bytes, and stores the parsed result in a static field that getWeather
 * returns. Callers get nothing back directly: a lookup that fails or finds no city leaves the
 * previously stored result in place. setServer rewrites both base URLs, and requestAQI sends a
 * city-name air-quality query through an asynchronous client.
 */
package com.quarera.lbs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quarera.log.LogUtils;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Holds only static state and methods; the weather result and the city table are shared by every
 * caller and every worker thread.
 */
public class WeatherUtils {

	private static final String TAG = "WheatherUtils";
	/**
	 * The city code is appended directly after the trailing "citykey=", so this string must keep
	 * ending with that parameter name.
	 */
	private static String URL_WHEATHER = "http://wthrcdn.etouch.cn/weather_mini?citykey=";
	/**
	 * Ends with "city=" so that requestAQI can append the URL-encoded city name.
	 */
	private static String URL_PM = "http://www.pm25.in/api/querys/only_aqi.json?token=YOUR_PM25_TOKEN&stations=no&city=";
	
	/**
	 * Points both services at a server replacement with base URL base (ending in '/'), keeping
	 * the paths' last part and the query as given above.
	 */
	public static void setServer(String base) {
		URL_WHEATHER = base + "weather/" + URL_WHEATHER.substring(URL_WHEATHER.lastIndexOf('/') + 1);
		// Cuts from "only_aqi" rather than from a '/', because the query string itself contains no
		// marker to split on; the token and city parameters carry over unchanged.
		URL_PM = base + "pm/" + URL_PM.substring(URL_PM.indexOf("only_aqi"));
	}

	/**
	 * Written only by the worker thread after a response whose desc is "OK"; it stays null until
	 * the first such response and is never cleared afterwards.
	 */
	private static WeatherInfo sWeatherInfo;
	
	/**
	 * Null until the first request that gets past the empty-city check, then filled once under the
	 * WeatherUtils.class lock and only read afterwards.
	 */
	private static HashMap<String, String> sCityCode;
	
	/**
	 * May return null if no request has completed successfully yet; the value can change at any
	 * time when a background request finishes.
	 */
	public static WeatherInfo getWeather() {
		return sWeatherInfo;
	}
	
	/**
	 * Returns immediately; each call starts its own thread, so overlapping calls fetch
	 * independently and whichever finishes last decides the stored result.
	 */
	public static void requestWeather(final Context context) {
		new Thread () {
			
			@Override
			public void run() {
				// An empty or null city ends the thread before the table is built or any network
				// call is made.
				if(TextUtils.isEmpty(LbsUtils.getCity(context))) {
					return;
				}
				try {
					// The table is built on the first request, on the worker thread; a second
					// request waits until it is full.
					synchronized (WeatherUtils.class) {
						if(sCityCode == null) {
							initCityCode();
						}
					}
					// 按城市名称匹配天气城市代码
					String code = null;
					// Matching is by substring, not equality, and HashMap iteration order is
					// unspecified. For example, a city name containing "阿里山" matches both the "阿里"
					// and "阿里山" keys, and whichever the iterator reaches first supplies the code.
					for(String key : sCityCode.keySet()) {
						if(LbsUtils.getCity(context).contains(key)) {
							code = sCityCode.get(key);
							break;
						}
					}
					// No key found inside the city name: the thread ends quietly and the previous
					// weather result stays.
					if(TextUtils.isEmpty(code)) {
						return;
					}
					// For example, a city name containing "北京" yields code 101010100, so the
					// request ends in "citykey=101010100".
					String url = URL_WHEATHER+code;
					// The request is synchronous; this blocking call is acceptable because it runs
					// on the worker thread.
					HttpGet httpRequest = new HttpGet(url);    
	
		            /* 取得HTTP response */    
					HttpClient httpClient = new DefaultHttpClient();  
		            try {
						HttpResponse httpResponse = httpClient.execute(httpRequest);  
						// Returns null on a read failure or an empty string on an empty body;
						// either makes the JSONObject constructor below throw, which lands in the
						// inner catch.
						String strResult = getJsonStringFromGZIP(httpResponse); 
						LogUtils.LOGD(TAG, "result = "+strResult);
						JSONObject rootObj = new JSONObject(strResult);
						// The "desc" field must equal "OK" exactly; if the key is absent,
						// getString throws and the stored weather is left untouched.
						if(rootObj != null  && rootObj.getString("desc").equals("OK")) {
							// The "data" object is turned back into a string because
							// WeatherInfo.readFromJsonContent takes JSON text rather than a
							// JSONObject.
							sWeatherInfo = WeatherInfo.readFromJsonContent(rootObj.getJSONObject("data").toString());
						}
					} catch (Exception e) {
						// Covers network, decoding and JSON failures of this one request; they are
						// only printed, and the thread then ends.
						e.printStackTrace();
					}
				} catch (Exception e) {
					// Catches failures outside the HTTP block, such as those from the city lookup
					// or building the table, and logs them through LogUtils.
					LogUtils.LOGE(TAG, e);
				}
				
			}
		}.start();
	}
	
	/**
	 * Reads the whole response entity as UTF-8 text, choosing gzip decoding by sniffing the first
	 * two bytes instead of trusting response headers; returns null on any exception.
	 */
	private static String getJsonStringFromGZIP(HttpResponse response) {  
        String jsonString = null;  
        try {  
            InputStream is = response.getEntity().getContent();  
            BufferedInputStream bis = new BufferedInputStream(is);  
            // The mark allows two bytes to be read and then rewound, so the decoder chosen below
            // still sees the stream from its first byte.
            bis.mark(2);  
            // 取前两个字节  
            byte[] header = new byte[2];    
            // A body shorter than two bytes (or a short read) leaves header[1] at zero, so the
            // check below fails and the body is read as plain text; -1 means the body is empty.
            int result = bis.read(header);  
            // reset输入流到开始位置  
            bis.reset();  
            // 判断是否是GZIP格式  
            int headerData = getShort(header);  
            // Gzip 流 的前两个字节是 0x1f8b  
            if (result != -1 && headerData == 0x1f8b) {  
                is = new GZIPInputStream(bis);  
            } else {  
                is = bis;  
            }   
            // The charset is fixed to UTF-8 whatever the response declares, and it applies to the
            // decompressed bytes in the gzip case.
            InputStreamReader reader = new InputStreamReader(is, "utf-8");   
            char[] data = new char[100];  
            int readSize;   
            StringBuffer sb = new StringBuffer();  
            // read returns -1 at end of stream, which ends the loop; it returns 0 only for a
            // zero-length buffer, which cannot happen here.
            while ((readSize = reader.read(data)) > 0) { 
                sb.append(data, 0, readSize);  
            }   
            // An empty body yields "" rather than null.
            jsonString = sb.toString();  
            // Closing bis also closes the underlying entity stream; the reader wraps the same
            // chain, so closing both is harmless.
            bis.close();  
            reader.close();  
        } catch (Exception e) {  
            Log.e("HttpTask", e.toString(), e);  
        }  
        // Still null if any step above threw, since jsonString is assigned only after the full
        // read.
        return jsonString;  
    }
	
	/**
	 * Combines two bytes into a big-endian value: for bytes 0x1f and 0x8b, data[0]<<8 gives 0x1f00
	 * and data[1]&0xff gives 0x8b, so the result is 0x1f8b. A first byte of 0x80 or more is
	 * sign-extended and gives a negative value, which can never equal the gzip marker.
	 */
	private static int getShort(byte[] data){  
		return (data[0]<<8) | (data[1]&0xff);  
	}
	
	/**
	 * Unlike requestWeather it needs no city table: it sends the raw city name, and the HTTP call
	 * runs inside AsyncHttpClient, so this method returns before any response arrives.
	 */
	private static void requestAQI(final Context context) {
		// Skips the request entirely when there is no city yet.
		if(TextUtils.isEmpty(LbsUtils.getCity(context))) {
			return;
		}
		try {
			// The name is percent-encoded as UTF-8 bytes, e.g. "北京" becomes "%E5%8C%97%E4%BA%AC",
			// so non-ASCII characters survive in the query string.
			String url = URL_PM + URLEncoder.encode(LbsUtils.getCity(context), "utf-8");
			AsyncHttpClient httpClient = new AsyncHttpClient();
			// The context is handed to the client together with the URL; the response is delivered
			// later to the handler callback, not returned here.
			httpClient.get(context, url, new AsyncHttpResponseHandler () {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String content) {
				}
			});
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this exception does not occur in
			// practice; it is caught only because the API declares it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run under the WeatherUtils.class lock, as its only caller does: the field is assigned
	 * before it is filled, so a reader outside the lock could see a partly filled map.
	 */
	private static void initCityCode() {
		sCityCode = new HashMap<String, String>();
		// Each key is a fragment searched for inside the located city name, and each value is a
		// nine-digit code sent verbatim as the citykey parameter.
		sCityCode.put("北京", "101010100");
		sCityCode.put("上海", "101020100");
		sCityCode.put("天津", "101030100");
		sCityCode.put("重庆", "101040100");
		sCityCode.put("哈尔滨", "101050101");
		sCityCode.put("齐齐哈尔", "101050201");
		sCityCode.put("牡丹江", "101050301");
		sCityCode.put("佳木斯", "101050401");
		sCityCode.put("绥化", "101050501");
		sCityCode.put("黑河", "101050601");
		sCityCode.put("大兴安岭", "101050701");
		sCityCode.put("伊春", "101050801");
		sCityCode.put("大庆", "101050901");
		sCityCode.put("七台河", "101051002");
		sCityCode.put("鸡西", "101051101");
		sCityCode.put("鹤岗", "101051201");
		sCityCode.put("双鸭山", "101051301");
		sCityCode.put("长春", "101060101");
		sCityCode.put("吉林", "101060201");
		sCityCode.put("延吉", "101060301");
		sCityCode.put("四平", "101060401");
		sCityCode.put("通化", "101060501");
		sCityCode.put("白城", "101060601");
		sCityCode.put("辽源", "101060701");
		sCityCode.put("松原", "101060801");
		sCityCode.put("白山", "101060901");
		sCityCode.put("沈阳", "101070101");
		sCityCode.put("大连", "101070201");
		sCityCode.put("鞍山", "101070301");
		sCityCode.put("抚顺", "101070401");
		sCityCode.put("本溪", "101070501");
		sCityCode.put("丹东", "101070601");
		sCityCode.put("锦州", "101070701");
		sCityCode.put("营口", "101070801");
		sCityCode.put("阜新", "101070901");
		sCityCode.put("辽阳", "101071001");
		sCityCode.put("铁岭", "101071101");
		sCityCode.put("朝阳", "101071201");
		sCityCode.put("盘锦", "101071301");
		sCityCode.put("葫芦岛", "101071401");
		sCityCode.put("呼和浩特", "101080101");
		sCityCode.put("包头", "101080201");
		sCityCode.put("乌海", "101080301");
		sCityCode.put("集宁", "101080401");
		sCityCode.put("通辽", "101080501");
		sCityCode.put("赤峰", "101080601");
		sCityCode.put("鄂尔多斯", "101080701");
		sCityCode.put("临河", "101080801");
		sCityCode.put("锡林浩特", "101080901");
		sCityCode.put("呼伦贝尔", "101081000");
		sCityCode.put("海拉尔", "101081001");
		sCityCode.put("满洲里", "101081010");
		sCityCode.put("乌兰浩特", "101081101");
		sCityCode.put("阿拉善左旗", "101081201");
		sCityCode.put("石家庄", "101090101");
		sCityCode.put("保定", "101090201");
		sCityCode.put("张家口", "101090301");
		sCityCode.put("承德", "101090402");
		sCityCode.put("唐山", "101090501");
		sCityCode.put("廊坊", "101090601");
		sCityCode.put("沧州", "101090701");
		sCityCode.put("衡水", "101090801");
		sCityCode.put("邢台", "101090901");
		sCityCode.put("邯郸", "101091001");
		sCityCode.put("秦皇岛", "101091101");
		sCityCode.put("北戴河", "101091106");
		sCityCode.put("太原", "101100101");
		sCityCode.put("大同", "101100201");
		sCityCode.put("阳泉", "101100301");
		sCityCode.put("晋中", "101100401");
		sCityCode.put("长治", "101100501");
		sCityCode.put("晋城", "101100601");
		sCityCode.put("临汾", "101100701");
		sCityCode.put("运城", "101100801");
		sCityCode.put("朔州", "101100901");
		sCityCode.put("忻州", "101101001");
		sCityCode.put("离石", "101101101");
		sCityCode.put("西安", "101110101");
		sCityCode.put("长安", "101110102");
		sCityCode.put("咸阳", "101110200");
		sCityCode.put("三原", "101110201");
		sCityCode.put("延安", "101110300");
		sCityCode.put("榆林", "101110401");
		sCityCode.put("渭南", "101110501");
		sCityCode.put("商洛", "101110601");
		sCityCode.put("安康", "101110701");
		sCityCode.put("汉中", "101110801");
		sCityCode.put("宝鸡", "101110901");
		sCityCode.put("铜川", "101111001");
		sCityCode.put("济南", "101120101");
		sCityCode.put("青岛", "101120201");
		sCityCode.put("淄博", "101120301");
		sCityCode.put("德州", "101120401");
		sCityCode.put("烟台", "101120501");
		sCityCode.put("潍坊", "101120601");
		sCityCode.put("济宁", "101120701");
		sCityCode.put("泰安", "101120801");
		sCityCode.put("临沂", "101120901");
		sCityCode.put("菏泽", "101121001");
		sCityCode.put("滨州", "101121101");
		sCityCode.put("东营", "101121201");
		sCityCode.put("威海", "101121301");
		sCityCode.put("枣庄", "101121401");
		sCityCode.put("日照", "101121501");
		sCityCode.put("莱芜", "101121601");
		sCityCode.put("聊城", "101121701");
		sCityCode.put("乌鲁木齐", "101130101");
		sCityCode.put("克拉玛依", "101130201");
		sCityCode.put("石河子", "101130301");
		sCityCode.put("昌吉", "101130401");
		sCityCode.put("吐鲁番", "101130501");
		sCityCode.put("库尔勒", "101130601");
		sCityCode.put("阿拉尔", "101130701");
		sCityCode.put("阿克苏", "101130801");
		sCityCode.put("喀什", "101130901");
		sCityCode.put("伊宁", "101131001");
		sCityCode.put("塔城", "101131101");
		sCityCode.put("哈密", "101131201");
		sCityCode.put("和田", "101131301");
		sCityCode.put("阿勒泰", "101131401");
		sCityCode.put("阿图什", "101131501");
		sCityCode.put("博乐", "101131601");
		sCityCode.put("拉萨", "101140101");
		sCityCode.put("日喀则", "101140201");
		sCityCode.put("山南", "101140301");
		sCityCode.put("林芝", "101140401");
		sCityCode.put("昌都", "101140501");
		sCityCode.put("那曲", "101140601");
		// "阿里" is also a substring of the "阿里山" key below, so a city name containing "阿里山" may
		// resolve to this code or to that one.
		sCityCode.put("阿里", "101140701");
		sCityCode.put("西宁", "101150101");
		sCityCode.put("海东", "101150201");
		sCityCode.put("黄南", "101150301");
		sCityCode.put("海南", "101150401");
		sCityCode.put("果洛", "101150501");
		sCityCode.put("玉树", "101150601");
		sCityCode.put("海西", "101150701");
		sCityCode.put("海北", "101150801");
		sCityCode.put("兰州", "101160101");
		sCityCode.put("定西", "101160201");
		sCityCode.put("平凉", "101160301");
		sCityCode.put("庆阳", "101160401");
		sCityCode.put("武威", "101160501");
		sCityCode.put("金昌", "101160601");
		sCityCode.put("张掖", "101160701");
		sCityCode.put("酒泉", "101160801");
		sCityCode.put("天水", "101160901");
		sCityCode.put("武都", "101161001");
		sCityCode.put("临夏", "101161101");
		sCityCode.put("合作", "101161201");
		sCityCode.put("白银", "101161301");
		sCityCode.put("银川", "101170101");
		sCityCode.put("石嘴山", "101170201");
		sCityCode.put("吴忠", "101170301");
		sCityCode.put("固原", "101170401");
		sCityCode.put("中卫", "101170501");
		sCityCode.put("郑州", "101180101");
		sCityCode.put("安阳", "101180201");
		sCityCode.put("新乡", "101180301");
		sCityCode.put("许昌", "101180401");
		sCityCode.put("平顶山", "101180501");
		sCityCode.put("信阳", "101180601");
		sCityCode.put("南阳", "101180701");
		sCityCode.put("开封", "101180801");
		sCityCode.put("洛阳", "101180901");
		sCityCode.put("商丘", "101181001");
		sCityCode.put("焦作", "101181101");
		sCityCode.put("鹤壁", "101181201");
		sCityCode.put("濮阳", "101181301");
		sCityCode.put("周口", "101181401");
		sCityCode.put("漯河", "101181501");
		sCityCode.put("驻马店", "101181601");
		sCityCode.put("三门峡", "101181701");
		sCityCode.put("济源", "101181801");
		sCityCode.put("南京", "101190101");
		sCityCode.put("无锡", "101190201");
		sCityCode.put("镇江", "101190301");
		sCityCode.put("苏州", "101190401");
		sCityCode.put("南通", "101190501");
		sCityCode.put("扬州", "101190601");
		sCityCode.put("盐城", "101190701");
		sCityCode.put("徐州", "101190801");
		sCityCode.put("淮安", "101190901");
		sCityCode.put("连云港", "101191001");
		sCityCode.put("常州", "101191101");
		sCityCode.put("泰州", "101191201");
		sCityCode.put("宿迁", "101191301");
		sCityCode.put("武汉", "101200101");
		sCityCode.put("襄樊", "101200201");
		sCityCode.put("鄂州", "101200301");
		sCityCode.put("孝感", "101200401");
		sCityCode.put("黄冈", "101200501");
		sCityCode.put("黄石", "101200601");
		sCityCode.put("咸宁", "101200701");
		sCityCode.put("荆州", "101200801");
		sCityCode.put("宜昌", "101200901");
		sCityCode.put("恩施", "101201001");
		sCityCode.put("十堰", "101201101");
		sCityCode.put("神农架", "101201201");
		sCityCode.put("随州", "101201301");
		sCityCode.put("荆门", "101201401");
		sCityCode.put("天门", "101201501");
		sCityCode.put("仙桃", "101201601");
		sCityCode.put("潜江", "101201701");
		sCityCode.put("杭州", "101210101");
		sCityCode.put("湖州", "101210201");
		sCityCode.put("嘉兴", "101210301");
		sCityCode.put("宁波", "101210401");
		sCityCode.put("绍兴", "101210501");
		sCityCode.put("台州", "101210601");
		sCityCode.put("温州", "101210701");
		sCityCode.put("丽水", "101210801");
		sCityCode.put("金华", "101210901");
		sCityCode.put("衢州", "101211001");
		sCityCode.put("舟山", "101211101");
		sCityCode.put("合肥", "101220101");
		sCityCode.put("蚌埠", "101220201");
		sCityCode.put("芜湖", "101220301");
		sCityCode.put("淮南", "101220401");
		sCityCode.put("马鞍山", "101220501");
		sCityCode.put("安庆", "101220601");
		sCityCode.put("宿州", "101220701");
		sCityCode.put("阜阳", "101220801");
		sCityCode.put("亳州", "101220901");
		sCityCode.put("黄山站", "101221001");
		sCityCode.put("滁州", "101221101");
		sCityCode.put("淮北", "101221201");
		sCityCode.put("铜陵", "101221301");
		sCityCode.put("宣城", "101221401");
		sCityCode.put("六安", "101221501");
		sCityCode.put("巢湖", "101221601");
		sCityCode.put("池州", "101221701");
		sCityCode.put("福州", "101230101");
		sCityCode.put("厦门", "101230201");
		sCityCode.put("宁德", "101230301");
		sCityCode.put("莆田", "101230401");
		sCityCode.put("泉州", "101230501");
		sCityCode.put("漳州", "101230601");
		sCityCode.put("龙岩", "101230701");
		sCityCode.put("三明", "101230801");
		sCityCode.put("南平", "101230901");
		sCityCode.put("南昌", "101240101");
		sCityCode.put("九江", "101240201");
		sCityCode.put("上饶", "101240301");
		sCityCode.put("抚州", "101240401");
		sCityCode.put("宜春", "101240501");
		sCityCode.put("吉安", "101240601");
		sCityCode.put("赣州", "101240701");
		sCityCode.put("景德镇", "101240801");
		sCityCode.put("萍乡", "101240901");
		sCityCode.put("新余", "101241001");
		sCityCode.put("鹰潭", "101241101");
		sCityCode.put("长沙", "101250101");
		sCityCode.put("湘潭", "101250201");
		sCityCode.put("株洲", "101250301");
		sCityCode.put("衡阳", "101250401");
		sCityCode.put("郴州", "101250501");
		sCityCode.put("常德", "101250601");
		sCityCode.put("赫山区", "101250701");
		sCityCode.put("娄底", "101250801");
		sCityCode.put("邵阳", "101250901");
		sCityCode.put("岳阳", "101251001");
		sCityCode.put("张家界", "101251101");
		sCityCode.put("怀化", "101251201");
		sCityCode.put("黔阳", "101251301");
		sCityCode.put("永州", "101251401");
		sCityCode.put("吉首", "101251501");
		sCityCode.put("贵阳", "101260101");
		sCityCode.put("遵义", "101260201");
		sCityCode.put("安顺", "101260301");
		sCityCode.put("都匀", "101260401");
		sCityCode.put("凯里", "101260501");
		sCityCode.put("铜仁", "101260601");
		sCityCode.put("毕节", "101260701");
		sCityCode.put("六盘水", "101260801");
		sCityCode.put("黔西", "101260901");
		sCityCode.put("成都", "101270101");
		sCityCode.put("攀枝花", "101270201");
		sCityCode.put("自贡", "101270301");
		sCityCode.put("绵阳", "101270401");
		sCityCode.put("南充", "101270501");
		sCityCode.put("达州", "101270601");
		sCityCode.put("遂宁", "101270701");
		sCityCode.put("广安", "101270801");
		sCityCode.put("巴中", "101270901");
		sCityCode.put("泸州", "101271001");
		sCityCode.put("宜宾", "101271101");
		sCityCode.put("内江", "101271201");
		sCityCode.put("资阳", "101271301");
		sCityCode.put("乐山", "101271401");
		sCityCode.put("眉山", "101271501");
		sCityCode.put("凉山", "101271601");
		sCityCode.put("雅安", "101271701");
		sCityCode.put("甘孜", "101271801");
		sCityCode.put("阿坝", "101271901");
		sCityCode.put("德阳", "101272001");
		sCityCode.put("广元", "101272101");
		sCityCode.put("广州", "101280101");
		sCityCode.put("韶关", "101280201");
		sCityCode.put("惠州", "101280301");
		sCityCode.put("梅州", "101280401");
		sCityCode.put("汕头", "101280501");
		sCityCode.put("深圳", "101280601");
		sCityCode.put("珠海", "101280701");
		sCityCode.put("佛山", "101280800");
		sCityCode.put("顺德", "101280801");
		sCityCode.put("肇庆", "101280901");
		sCityCode.put("湛江", "101281001");
		sCityCode.put("江门", "101281101");
		sCityCode.put("河源", "101281201");
		sCityCode.put("清远", "101281301");
		sCityCode.put("云浮", "101281401");
		sCityCode.put("潮州", "101281501");
		sCityCode.put("东莞", "101281601");
		sCityCode.put("中山", "101281701");
		sCityCode.put("阳江", "101281801");
		sCityCode.put("揭阳", "101281901");
		sCityCode.put("茂名", "101282001");
		sCityCode.put("汕尾", "101282101");
		sCityCode.put("昆明", "101290101");
		sCityCode.put("大理", "101290201");
		sCityCode.put("红河", "101290301");
		sCityCode.put("曲靖", "101290401");
		sCityCode.put("保山", "101290501");
		sCityCode.put("文山", "101290601");
		sCityCode.put("玉溪", "101290701");
		sCityCode.put("楚雄", "101290801");
		sCityCode.put("普洱", "101290901");
		sCityCode.put("昭通", "101291001");
		sCityCode.put("临沧", "101291101");
		sCityCode.put("怒江", "101291201");
		sCityCode.put("香格里拉", "101291301");
		sCityCode.put("丽江", "101291401");
		sCityCode.put("德宏", "101291501");
		sCityCode.put("景洪", "101291601");
		sCityCode.put("南宁", "101300101");
		sCityCode.put("崇左", "101300201");
		sCityCode.put("柳州", "101300301");
		sCityCode.put("来宾", "101300401");
		sCityCode.put("桂林", "101300501");
		sCityCode.put("梧州", "101300601");
		sCityCode.put("贺州", "101300701");
		sCityCode.put("贵港", "101300801");
		sCityCode.put("玉林", "101300901");
		sCityCode.put("百色", "101301001");
		sCityCode.put("钦州", "101301101");
		sCityCode.put("河池", "101301201");
		sCityCode.put("北海", "101301301");
		sCityCode.put("防城港", "101301401");
		sCityCode.put("海口", "101310101");
		sCityCode.put("三亚", "101310201");
		// A short key like "东方" matches any city name containing those two characters, not only a
		// name that equals it.
		sCityCode.put("东方", "101310202");
		sCityCode.put("临高", "101310203");
		sCityCode.put("澄迈", "101310204");
		sCityCode.put("儋州", "101310205");
		sCityCode.put("昌江", "101310206");
		sCityCode.put("白沙", "101310207");
		sCityCode.put("琼中", "101310208");
		sCityCode.put("定安", "101310209");
		sCityCode.put("屯昌", "101310210");
		sCityCode.put("琼海", "101310211");
		sCityCode.put("文昌", "101310212");
		sCityCode.put("清兰", "101310213");
		sCityCode.put("保亭", "101310214");
		sCityCode.put("万宁", "101310215");
		sCityCode.put("陵水", "101310216");
		sCityCode.put("西沙", "101310217");
		sCityCode.put("珊瑚岛", "101310218");
		sCityCode.put("永署礁", "101310219");
		sCityCode.put("南沙岛", "101310220");
		sCityCode.put("乐东", "101310221");
		sCityCode.put("五指山", "101310222");
		sCityCode.put("通什", "101310223");
		sCityCode.put("香港", "101320101");
		sCityCode.put("澳门", "101330101");
		// The county and city entries are kept as separate keys with the suffix included, so each
		// one matches only a name that carries its own suffix.
		sCityCode.put("台北县", "101340101");
		sCityCode.put("台北市", "101340102");
		sCityCode.put("高雄", "101340201");
		sCityCode.put("东港", "101340202");
		sCityCode.put("大武", "101340203");
		sCityCode.put("恒春", "101340204");
		sCityCode.put("兰屿", "101340205");
		sCityCode.put("台南", "101340301");
		sCityCode.put("台中", "101340401");
		sCityCode.put("桃园", "101340501");
		sCityCode.put("新竹县", "101340601");
		sCityCode.put("新竹市", "101340602");
		sCityCode.put("公馆", "101340603");
		sCityCode.put("宜兰", "101340701");
		sCityCode.put("马公", "101340801");
		sCityCode.put("东吉屿", "101340802");
		sCityCode.put("嘉义", "101340901");
		// Overlaps with the "阿里" key above; which code a matching name gets depends on HashMap
		// iteration order, not on the order of these put calls.
		sCityCode.put("阿里山", "101340902");
		sCityCode.put("玉山", "101340903");
	}
}
