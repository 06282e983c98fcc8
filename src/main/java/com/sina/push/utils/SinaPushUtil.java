/*
 * Static helpers for the push client: they turn flat string maps and Bundles into XML, query
 * strings and form-data bodies, parse flat XML back into maps, convert between hex text, bytes and
 * ints, and move bytes between streams, files and memory. Three file helpers pick a cache
 * directory by the same external-storage test, so files written by saveBinToFile or
 * saveFileFromNet can be read back by getFileInputStream. The image helpers share a second
 * directory on external storage, keyed by a file name built from the URL. The rest read device,
 * network and locale details and build log text.
 */
package com.sina.push.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SinaPushUtil {
	
	/**
	 * Shared by every getLogHeader call; fixed to a 24-hour, second-precision timestamp with
	 * Locale.CHINA.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	
	/**
	 * Each map entry becomes one element named by its key with its value as text, in the map's
	 * iteration order, after an XML declaration with standalone set to true. Exceptions are only
	 * printed, so the caller gets whatever had been written before the failure.
	 */
	public static String generateXMLStr(Map<String,String> ps){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			Iterator<String> it = ps.keySet().iterator();
			serializer.startDocument("UTF-8", true);
			while(it.hasNext()){
				String key = it.next();
				serializer.startTag("",key);
				serializer.text(ps.get(key));
				serializer.endTag("",key);
			}
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return writer.toString();
	}
	
	/**
	 * Line terminators are dropped, so "a\nb" comes back as "ab"; bytes are decoded with the
	 * platform default charset.
	 */
	public static String streamToStr(InputStream is) throws IOException {  
        BufferedReader in = new BufferedReader(new InputStreamReader(is));  
        StringBuffer buffer = new StringBuffer();  
        String line ;
        try {
        	while ((line = in.readLine()) != null){  
                buffer.append(line);  
            }
        	in.close();
        } catch (IOException e) {
        	throw e;
        }
        return buffer.toString();  
    }
	
	/**
	 * Copies in 1024-byte chunks; returns null if a read fails, after logging the error.
	 */
	public static byte[] streamToBytes(InputStream inputStream) {
        int len=0;
        byte[] buf = new byte[1024];
        byte[] bytes = null;
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        try {
            while((len=inputStream.read(buf))!=-1){
            outSteam.write(buf, 0, len);
            }
            bytes = outSteam.toByteArray();
            outSteam.close();
        } catch (IOException e) {
            LogUtil.error(e.toString());
        }
        return bytes;
   }
	
	/**
	 * Flattens the document: each non-whitespace text node is stored under the name of the most
	 * recent start tag, so nesting is lost and a repeated tag keeps only its last text. For
	 * "<a>1</a><b>2</b>" the map is {a=1, b=2}. The map is created at the first event, so a parse
	 * error returns the entries read so far.
	 */
	public static Map<String, String> parse(String inStr) {
		Map<String, String> retMap = null;
		String key = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
            parser.setInput(new StringReader(inStr));
            int eventCode = parser.getEventType();
            // 直到文档的结尾处
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlPullParser.START_DOCUMENT: // 文档开始
                	retMap = new HashMap<String, String>();
                    break;
                case XmlPullParser.START_TAG: // 标签开始
                	key = parser.getName();
                    break;
                case XmlPullParser.TEXT: // 文本对象
                	if (!parser.isWhitespace()) retMap.put(key, parser.getText());
                    break;
                }
                eventCode = parser.next(); //重新读取
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return retMap;
	}
	
	/**
	 * Joins URL-encoded key=value pairs with "&"; a missing or null value becomes empty, so {q:"x
	 * y", r:null} gives "q=x+y&r=" in key-set order.
	 */
	public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first)
                first = false;
            else
                sb.append("&");
            String value = parameters.getString(key) == null ? "" : parameters.getString(key);
            sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
        }
        return sb.toString();
    }
	
	/**
	 * Byte-array values are skipped. Each part is followed by a "--boundary" line, and the output
	 * begins with the first part's Content-Disposition line, not with a boundary.
	 */
	public static String encodePostBody(Bundle parameters, String boundary) {
        if (parameters == null)
            return "";
        StringBuilder sb = new StringBuilder();

        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (parameter instanceof byte[]) {
                continue;
            }
            String value = parameters.getString(key) == null ? "" : parameters.getString(key);
            sb.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode(key) + "\"" + "\r\n" + "\r\n"
                    + value);
            sb.append("\r\n" + "--" + boundary + "\r\n");
        }
        return sb.toString();
    }
	
	/**
	 * Appends "key=value&" per entry, then deletes the last character: {a=1, b=2} gives
	 * "?a=1&b=2", and an empty map loses the "?" and gives "".
	 */
	public static String generateHeaderStr(Map<String,String> dataMap){
		StringBuilder builder = new StringBuilder();
		builder.append("?");
		Iterator<String> it = dataMap.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			builder.append(key).append("=").append(dataMap.get(key)).append("&");
		}
		builder.deleteCharAt(builder.length()-1);
		return builder.toString();
	}
	
	/**
	 * Arguments are read as name/value pairs, so their count must be even; ("a","1","b","2") gives
	 * "?a=1&b=2".
	 */
	public static String generateHeaderStr(String...strs){
		StringBuilder builder = new StringBuilder();
		builder.append("?");
		for(int i=0;i<strs.length;i+=2){
			builder.append(strs[i]).append("=").append(strs[i+1]).append("&");
		}
		builder.deleteCharAt(builder.length()-1);
		return builder.toString();
	}
	
	public static String generateFailLog(){
		return null;
	}
	
	/**
	 * Each pair of hex characters becomes one byte, high nibble first; "1f" gives 0x10 | 0x0F =
	 * 0x1F. An odd trailing character is ignored, and a character outside 0-9/a-f yields -1 from
	 * indexOf, which sets all bits of that byte.
	 */
	public static byte[] hexStringToBinary(String str){
		String hexString="0123456789abcdef";
		int len = str.length()/2;
		byte[] result  = new byte[len];
        str = str.toLowerCase(); 
		for (int i = 0; i < len; i++) {  
		   byte high = (byte) (hexString.indexOf(str.charAt(2*i))<<4); 
		   byte low = (byte) hexString.indexOf(str.charAt(2*i+1));  
		   result[i] = (byte) (high | low);  
		} 
		return result;
	}
	
	/**
	 * Writes one byte per two hex characters of src, so src must have even length; null or empty
	 * src creates no file.
	 */
	public static void saveHexToImgFile(String src,String filePath) throws IOException{
		if(src==null||src.length() ==0){
			return;
		}
		FileOutputStream out = new FileOutputStream(new File(filePath));
		byte[] bytes = src.getBytes();
		for(int i=0;i< bytes.length;i += 2){
			out.write(charToInt(bytes[i])*16+charToInt(bytes[i+1]));
		}
		out.close();
	}
	
	/**
	 * Maps an ASCII hex digit of either case to 0-15, e.g. 'B' to 11; any other character maps to
	 * 0.
	 */
	private static int charToInt(byte ch){
		int val = 0;  
		if(ch >= 0x30 && ch <= 0x39){  
			val = ch - 0x30;  
		}else if(ch >= 0x41 && ch <=0x46){  
			val = ch - 0x41 + 10;  
		}else if(ch >= 0x61 && ch <= 0x66){
			val = ch - 0x61 + 10;
		}
		return val;    
	}
	
	/**
	 * Uses the app's folder under external storage only when it is mounted writable, otherwise the
	 * internal cache dir, and creates the folder first so the file can be opened.
	 */
	public static void saveBinToFile(Context context,String bin,String fileName) throws IOException{
		String dirName = null;
		if("mounted".equals(Environment.getExternalStorageState()) && !"mounted_ro".equals(Environment.getExternalStorageState())){
			dirName = Environment.getExternalStorageDirectory().toString()+"/Android/data/"+context.getPackageName()+"/cache";
		}else {
			dirName = context.getCacheDir().toString();
		}
		File file = new File(dirName);
		if (!file.exists()){
			file.mkdirs();
		}
		saveHexToImgFile(bin, dirName+"/"+fileName);
	}
	
	/**
	 * Returns false without touching the network when NetworkState reports UNKNOW, when no
	 * connection is returned, or on any status other than 200. The whole body is held in memory
	 * before being written to the cache dir chosen the same way as saveBinToFile.
	 */
	public static boolean saveFileFromNet(Context context,String surl,String fileName) throws IOException{
		if(NetworkState.getNetStatus(context)==NetworkState.NetStatus.UNKNOW){
	    	return false;
	    }
		String dirName = null;
		if("mounted".equals(Environment.getExternalStorageState()) && !"mounted_ro".equals(Environment.getExternalStorageState())){
			dirName = Environment.getExternalStorageDirectory().toString()+"/Android/data/"+context.getPackageName()+"/cache";
		}else {
			dirName = context.getCacheDir().toString();
		}
		HttpURLConnection conn = HttpManager.getConnection(surl);
		if(conn !=null ){
			conn.connect();
			if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				byte[] buffers = streamToBytes(conn.getInputStream());
				File file = new File(dirName);
				if (!file.exists()){
					file.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(new File(dirName+"/"+fileName));
				fos.write(buffers);
				fos.flush();
				fos.close();
				LogUtil.debug("文件从网上下载并存储成功("+fileName+")");
				conn.disconnect();
				return true;
			}
			conn.disconnect();
		}
		return false;
	}
	
	/**
	 * Resolves the same directory as the two save helpers, so the stream reads what they wrote;
	 * throws FileNotFoundException if the file is absent.
	 */
	public static InputStream getFileInputStream(Context context,String fileName) throws FileNotFoundException{
		String dirName = null;
		if("mounted".equals(Environment.getExternalStorageState()) && !"mounted_ro".equals(Environment.getExternalStorageState())){
			dirName = Environment.getExternalStorageDirectory().toString()+"/Android/data/"+context.getPackageName()+"/cache";
		}else {
			dirName = context.getCacheDir().toString();
		}
		return new FileInputStream(new File(dirName+"/"+fileName));
	}
	
	/**
	 * Reads a raw HTTP response and returns the text from its first "<" through its last ">". The
	 * header must put Content-Length before Content-Type, with one space after the colon and CRLF
	 * before Content-Type, since the length is cut from between them.
	 */
	public static String getXMlStrFromHttpStream(InputStream is) throws NumberFormatException, IOException{
		int len = 0;
        byte[] buf = new byte[103];
        String stringWrite = null;
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        boolean isHttpHeader = false;
        // The first read takes up to 103 bytes, assumed to hold the header; the next read is sized
        // to Content-Length, and later reads take one byte until the text ends with "</body>" or
        // the stream ends.
        while((len=is.read(buf))>0){
        	outSteam.write(buf, 0, len);
        	stringWrite = new String(outSteam.toByteArray());
        	if(stringWrite.endsWith("</body>")){
		    	break;
		    }
        	if(isHttpHeader == true){
        		buf = new byte[1];
        		continue;
        	}
	    	isHttpHeader = true;
	    	buf = new byte[Integer.parseInt(stringWrite.substring(stringWrite.indexOf("Content-Length:")+16,stringWrite.indexOf("Content-Type:")-2))];
	    }
        if(stringWrite!= null){
        	LogUtil.verbose("http流中所有字符： "+stringWrite);
        	// Strips header bytes before the first tag and anything after the last one.
        	stringWrite = stringWrite.substring(stringWrite.indexOf("<"),stringWrite.lastIndexOf(">")+1);
        	LogUtil.debug("解析出来的xml字符串： "+stringWrite);
        }
        return stringWrite;
	}
	
	/**
	 * Sends a bare HTTP/1.1 GET line for getPic plus a keep-alive header, then flushes so the
	 * request leaves at once.
	 */
	public static void httpSent(BufferedWriter writer,String getPic) throws IOException{
		StringBuilder builder = new StringBuilder();
		builder.append("GET ").append(getPic).append(" ").append("HTTP/1.1").append("\r\n");
		builder.append("Connection: Keep-Alive").append("\r\n\r\n");
		LogUtil.debug(builder.toString());
		writer.write(builder.toString());
		writer.flush();
	}
	
	public static String getRunningPacketName(Context context){
		ActivityManager mactivitymanager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// toShortString yields "{package/class}", so splitting on "/" and dropping the brace gives
		// the package, e.g. "{com.x/.Main}" gives "com.x". Throws if no task is returned.
		return mactivitymanager.getRunningTasks(1).get(0).baseActivity.toShortString().split("/")[0].substring(1);
	}
	
	/**
	 * Header lines first, then each parameter followed by "|".
	 */
	public static String formatLog(Context ctx,String... params){
		StringBuilder builder = new StringBuilder();
		builder.append(getLogHeader(ctx));
		for(String s:params){
			builder.append(s).append("|");
		}
		return builder.toString();
	}
	
	/**
	 * First line is time|UID|ip| where UID is the literal text, then a fixed second line.
	 */
	public static String getLogHeader(Context ctx){
		StringBuilder sb = new StringBuilder();
		
		sb.append(formatter.format(new Date())).append("|").append("UID")
		.append("|").append(getLocalIp(ctx)).append("|").append("\n");
		sb.append("日志内容\n");
		return sb.toString();
	}
	
	/**
	 * On WIFI the address comes from WifiInfo; otherwise every non-loopback address on every
	 * interface is visited and the last one wins, which may be IPv6. Returns "" if none is found.
	 */
	public static String getLocalIp(Context ctx){
		String ipaddress ="";
		if(NetworkState.netStatus == NetworkState.NetStatus.WIFI){
		    WifiManager wifiManager = (WifiManager) ctx
		    .getSystemService(Context.WIFI_SERVICE);
		     // 获取当前wifi连接信息
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		    // 获取当前wifi连接的IP地址
		    int ipAdress = wifiInfo.getIpAddress();
		    ipaddress = intToIp(ipAdress);
		
		}else {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							ipaddress = inetAddress.getHostAddress()
									.toString();
						}
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		return ipaddress;
	}
	/**
	 * Any English locale collapses to "en", e.g. "en_us"; others keep their lowercased form such
	 * as "zh_cn".
	 */
	public static String getLangue(Context context) {
		String type = context.getResources().getConfiguration().locale.toString().toLowerCase();
		if (!TextUtils.isEmpty(type) && type.startsWith("en")) {
			type = "en";
		}
		return type;
	}
	
	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}
	
	/**
	 * Big-endian: the last byte is least significant, so {0x01, 0x02} gives 258.
	 */
	public static int byte2Int(byte[] b ){  
	    int iOutcome = 0;  
	    int len = b.length-1;
	    for(int i=len;i>=0;i--){
	        byte bLoop = b[i];
	        iOutcome += (bLoop& 0xFF) << (len-i)*8;  
	    }  
	    return iOutcome;  
	}
	
	public static void printByte2HexString(String bytesName,byte[] bytes){
		if(bytes == null||bytes.length==0)
			return;
		StringBuilder builder = new StringBuilder(bytesName+": ");
		for(byte e:bytes){
			// No zero padding: 0x0A prints as "a".
			builder.append(Integer.toHexString(e&0xff)).append(" ");
		}
		LogUtil.verbose(builder.toString());
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only storage returns false.
	 */
	public static boolean isSDCardExist(){
	    return Environment.getExternalStorageState().equals(
	                        Environment.MEDIA_MOUNTED);
	}  
	
	/**
	 * Sums file lengths recursively; returns -1 when given something that is not a directory.
	 */
	public static long getDirectoryFileSize(File dir){
	 if(!dir.isDirectory( )){
		return -1;
	 }
	 else{
	     long dirSize = 0;
	     File[] fileList = dir.listFiles();
	     for(int i = 0; i <fileList.length; i++){
	         if(fileList[i].isDirectory())
	             dirSize = dirSize + getDirectoryFileSize(fileList[i]);
	         else{
	             dirSize = dirSize + fileList[i].length();
	         }
	     }
	     return dirSize;
	 }
	}
	
	/**
	 * Date-only stamp in the default locale, built fresh on each call.
	 */
	public static String getLogNameTimeStr(){
	  	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");     
	    Calendar calendarLocal=Calendar.getInstance();
	    return dateFormat.format(calendarLocal.getTime()); 
	}
	
	/**
	 * Compresses the whole file in memory; returns null on any exception.
	 */
	public static byte[] getGZipFileBytes(File file){
		FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
        	in = new FileInputStream(file);
        	out = new ByteArrayOutputStream();
        	GZIPOutputStream zip = new GZIPOutputStream(out);
        	byte[] buf = new byte[256];
        	int len;
        	while((len=in.read(buf))>=0){
        		zip.write(buf, 0, len);
        	}
        	out.flush();
        	zip.flush();
        	// Closing the GZIP stream writes its trailer, which must happen before toByteArray or
        	// the data is incomplete.
        	zip.close();
        	return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Returns the file's full contents, or null if it cannot be opened or read.
	 */
	public static byte[] getBytes(String filePath){
		byte[] buffer = null;
	   	try {
	   		File file = new File(filePath);
	   		FileInputStream fis = new FileInputStream(file);
	   		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
	   		byte[] b = new byte[1024];
	   		int n;
	   		while ((n = fis.read(b)) != -1)
	   		{
	   			bos.write(b, 0, n);
	   		}
	   		fis.close();
	   		bos.close();
	   		buffer = bos.toByteArray();
	   	} catch (FileNotFoundException e) {
	   		e.printStackTrace();
	   	} catch (IOException e) {
	   		e.printStackTrace();
	   	}
	   	return buffer;
   }
	
	/**
	 * Divides by density and rounds half up: 10px at density 1.5 gives 6.67 + 0.5, truncated to 7.
	 */
	public static int convertPx2Dip(Context ctx,float pxValue) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 10dip at density 1.5 gives 15 + 0.5, truncated to 15.
	 */
	public static int convertDip2Px(Context ctx,float dipValue){
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * Null unless external storage is mounted; the path ends with "/".
	 */
	static public String getSDCardCacheDir(){
		String cacheiconDir = null; 
		String sdcardStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardStatus)) {
			cacheiconDir = Environment.getExternalStorageDirectory().toString()+"/sina/mps/icon/";
		} 		
		return cacheiconDir;		
	}

    /**
     * Returns null for an empty URL, unmounted storage, a missing cache file, or a file
     * BitmapFactory cannot decode.
     */
    public static Bitmap getImageFromLocal(String urlStr) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            if (TextUtils.isEmpty(urlStr)) {
                return null;
            }
            
            String cacheDir = getSDCardCacheDir();
            if (cacheDir == null) {
                return null;
            }
            
            File file = new File(cacheDir, getTempFileName(urlStr));
            if (file.exists()) {
                fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (FileNotFoundException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Tries the local cache first; a downloaded bitmap is not saved here, so saveImageFile must be
     * called to cache it.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bm = getImageFromLocal(url);
        if (bm == null) {
            bm = HttpManager.downloadImage(url);
        }
        return bm;
    }
    
    public static String getTempFileName(String url) {
        String tmpName = null;
        if(url != null && !"".equals(url.trim())) {
            tmpName = url.replace('/', '_').replace(':', '_');
        }
        return tmpName;
    }
	
    public static void saveImageFile(String url, Bitmap bm) throws IOException {
        String cacheDir = getSDCardCacheDir();

        if (cacheDir == null) {
            return;
        }
        
        File file = new File(cacheDir);
        if (!file.exists()){
        	file.mkdirs();
        }
        
        file = new File(cacheDir, getTempFileName(url));
        FileOutputStream fos = new FileOutputStream(file);
        // Any URL containing "png" in any case is saved as PNG; all others as JPEG at quality 100.
        if (url.toLowerCase().contains("png"))
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        else
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }
    
    
    /**
     * Joins IMEI, Wi-Fi MAC, manufacturer and model with "_" and returns MD5.hexdigest16 of that;
     * a null part appears as the text "null". Any exception gives null.
     */
    public static String getDeviceSerial(Context ctx){
    	String result = null; 
		try
		{
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
								
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info.getMacAddress();	
			
			String tmpString = imei + "_"+ mac + "_" + Build.MANUFACTURER + "_" + Build.MODEL;
			LogUtil.debug("deviceInfo:"+tmpString);
			result = MD5.hexdigest16(tmpString);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
