/*
 * Tracks the device's connection type in shared static fields and owns a single process-wide Wi-Fi
 * lock. check() classifies the active network through getNetStatus(). For mobile links it also
 * asks ApnUtil for a proxy authorization string, which it keeps in sAuthorization. The nested
 * receiver reruns check() on each connectivity broadcast, so these fields follow network changes.
 * getSIMType() and getPreferApn() are standalone lookups against the telephony service and the
 * preferred-APN content provider.
 */
package com.sina.push.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sina.push.utils.ApnUtil;
import com.sina.push.utils.LogUtil;

public final class NetworkState {

	/** Wifi lock */
	private static WifiManager.WifiLock mWifiLock = null;
	/**
	 * Public and static, so every caller sees the result of the most recent check(); it stays
	 * UNKNOW until check() has run at least once.
	 */
	public static NetStatus netStatus = NetStatus.UNKNOW;
	/**
	 * Null on Wi-Fi; on mobile it holds whatever ApnUtil.userProxy returned.
	 */
	public static String sAuthorization = null;
	
	public enum NetStatus{
		MOBILE, 
		WIFI, 
		UNKNOW;
	}
	
	/**Refreshes the network status and the proxy authorization
	 * @param context
	 */
	public static void check(Context context) {
		netStatus = getNetStatus(context);
		LogUtil.debug("NetStatus : " + netStatus);
		// When no usable network is found, sAuthorization keeps its previous value instead of
		// being reset.
		if(netStatus != NetStatus.UNKNOW) {
			if(netStatus == NetStatus.WIFI) {
				sAuthorization = null;
			}else {
				sAuthorization = ApnUtil.userProxy(context);
			}
		}
	}

    /**锁wifi*/
	// 锁WiFi  
	public static void lockWifi(Context ctx) {
		// The lock is created lazily once and reused; later calls only re-acquire it.
		if(mWifiLock== null) {
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wifiManager.createWifiLock("SinaPushWifiLock");
		}
		
		// WifiLock is reference-counted by default, so the isHeld guard keeps repeated lockWifi
		// calls from stacking acquisitions and lets a single releaseWifiLock call free it.
		if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
		}
	}
	
	/**releaseWifiLock*/
	public static void releaseWifiLock(Context ctx) {  
		// Does nothing if lockWifi was never called or the lock is already released; the lock
		// object itself is kept for reuse.
		if (mWifiLock != null && mWifiLock.isHeld()) {  
			mWifiLock.release();  
		}  
	}
	
	/**current network type
	 * @param context
	 * @return
	 */
  
	public static NetStatus getNetStatus(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null or unavailable active network yields UNKNOW, as does any type name other than
        // WIFI (matched exactly) or MOBILE (matched ignoring case).
        if (network != null && network.isAvailable()) {
        	String typeName = network.getTypeName();
        	if(typeName.equals("WIFI")) {
        		return NetStatus.WIFI;
			}else if(typeName.equalsIgnoreCase("MOBILE")) {
				return NetStatus.MOBILE;
			}else {
				return NetStatus.UNKNOW;
			}
        }
        return NetStatus.UNKNOW;
	}
	
	/**NetworkChangBroadcastReceiver network broadcast receiver*/
	public static class NetworkChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the connectivity-change action triggers a refresh; other actions delivered to
			// this receiver are ignored.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				check(context);
			}
		}
	}

	/**
	 * Sim的类型
	 */
	public enum SIMTYPE {
		CMCC,CUCC,CT, UNKNOW
	}

	/**
	 * sim type 
	 * @param cx
	 * @return
	 */
	public static SIMTYPE getSIMType(Context cx){
		            // telephony service 
		            TelephonyManager iPhoneManager = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);  
		            // get mobile international code 
		            String iNumeric = iPhoneManager.getSimOperator();  	      
		            // An empty operator string falls through to UNKNOW; 46000 and 46002 both map
		            // to CMCC, and any code not listed here is UNKNOW too.
		            if ( iNumeric.length() > 0)  
		              {
		                if(iNumeric.equals("46000") || iNumeric.equals("46002")) {  
		                	return SIMTYPE.CMCC;
		                }else if(iNumeric.equals("46001")) {  
		                	return SIMTYPE.CUCC;
		                }else if( iNumeric.equals("46003") ) {  
		                	return SIMTYPE.CT;
		                }
		              }
		     return SIMTYPE.UNKNOW;
	 }
	
   public static String getPreferApn(Context cx) {
             final String APN_PROJECTION[] = {      
           	            "_id",      
           	             "apn",      
           	              };      
                 final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");      
         	    Cursor myCursor = null;
         	    try {
         	     // A failing query is swallowed and leaves the cursor null, so the method returns
         	     // the not-found text.
         	     myCursor = cx.getContentResolver().query( PREFERRED_APN_URI, APN_PROJECTION, null, null, null);
         	    }catch (Exception e) {
         	}
         	    if ( myCursor != null) {      
         		         try {      
         		              myCursor.moveToFirst();      
         		              if (myCursor.isAfterLast())      
         		                          return "con't found apn";      
         		              // Column index 1 is "apn" because of the projection order above
         		              // (_id, then apn).
         		              String apn = myCursor.getString(1);
         		              LogUtil.verbose("apn:"+apn);
         		             return  apn;
         		            } catch (Exception e) {      
         		                   e.printStackTrace();      
         		                }finally {
         		                	// Runs on every path, including the early returns inside the
         		                	// try, so the cursor is always closed once the query
         		                	// succeeded.
         		                	if(myCursor != null  && !myCursor.isClosed()) myCursor.close();
         		        		}
         		            
         		  }      
         		  return "con't found apn";      
         	} 
	

}
