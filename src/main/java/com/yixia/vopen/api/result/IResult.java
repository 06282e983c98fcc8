package com.yixia.vopen.api.result;

import org.json.JSONObject;

/**
 * 接口返回状态 {"status":{"code":0,"msg":""}}
 */
public class IResult {

    public int statusCode;
    public String statusMsg;

    public IResult(JSONObject result) {
        JSONObject status = result == null ? null : result.optJSONObject("status");
        if (status != null) {
            statusCode = status.optInt("code");
            statusMsg = status.optString("msg");
        }
    }
}
