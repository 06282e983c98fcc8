/*
 * Parses small JSON responses from the push service into result objects. Each parse method wraps a
 * JSONException in a PushParseException, and optString and optInt default missing fields to an
 * empty string or zero. checkResponse uses parseErrMsg to turn a response carrying errno into a
 * PushApiException.
 */
package com.sina.push.parser;

import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.AidReportResult;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.LoggablePacket;
import com.sina.push.response.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDataParser {

	
	public static ErrMsg parseErrMsg(String source) throws PushParseException {
		try {
			JSONObject json = new JSONObject(source);
			ErrMsg errMsg = new ErrMsg();
			errMsg.setErrno(json.optString("errno"));
			errMsg.setErrmsg(json.optString("errmsg"));
			return errMsg;
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PushParseException(e.toString());
		}
	}
	
	public static void checkResponse(String source) throws PushParseException, PushApiException {
		// The text is parsed only when "errno" occurs after its first character. Any other text,
		// including null or empty, returns without parsing.
		if (!TextUtils.isEmpty(source) && source.indexOf("errno") > 0) {
			ErrMsg errmsg = parseErrMsg(source);
			// An exception is thrown when either errno or errmsg is non-empty, so {"errno":""} on
			// its own passes.
			if (!TextUtils.isEmpty(errmsg.getErrmsg()) || !TextUtils.isEmpty(errmsg.getErrno())) {
				throw new PushApiException(errmsg);
			}
		}
	}
	
	public static Result parseResult(String source) throws PushParseException {
		try {
			JSONObject json = new JSONObject(source);
			Result result = new Result();
			result.setResult(json.optString("result"));
			result.setConn_type(json.optString("conn_type"));
			// optJSONObject returns null when data is missing or is not an object, and in that
			// case gdid stays unset.
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				result.setGdid(data.optString("gdid"));
			}
			return result;
		} catch (JSONException e) {
			throw new PushParseException(e.toString());
		}
	}
	
	public static AidReportResult parseAidReportResult(String source) throws PushParseException {
		try {
			JSONObject json = new JSONObject(source);
			AidReportResult arr = new AidReportResult();
			arr.setResult(json.optString("result"));
			arr.setMessage(json.optString("message"));
			arr.setRemark(json.optString("remark"));
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				arr.setGdid(data.optString("gdid"));
			}
			return arr;
		} catch (JSONException e) {
			throw new PushParseException(e.toString());
		}
	}

    public static LoggablePacket parseLoggablePacket(String source) throws PushParseException {
        try {
            JSONObject json = new JSONObject(source);
            LoggablePacket ret = new LoggablePacket();
            // open defaults to 0 when the key is missing or its value is not a number.
            ret.setOpen(json.optInt("open"));
            return ret;
        } catch (JSONException e) {
            throw new PushParseException(e.toString());
        }
    }
}
