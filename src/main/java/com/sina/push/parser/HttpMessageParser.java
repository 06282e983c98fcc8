/*
 * Parses an HTTP push response into an HttpPushMsgPacket. The JSON holds a plain "response" object
 * with status fields and a "data" string that is DES-decrypted into a second JSON object with
 * connection settings and a message list. Each list entry is an XML string that parserMsg reads
 * with a pull parser into a PushMsgPacket, which is then added to the packet's push message list.
 * Fields that are absent or null in either object are left unset, and JSON and decryption failures
 * surface as JSONException.
 */
package com.sina.push.parser;

import android.text.TextUtils;
import android.util.Xml;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.utils.DES;
import com.sina.push.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HTTP消息解析器.用于解析JSON消息。
 *
 */
public class HttpMessageParser {

    private static final String DES_KEY = "YOUR_KEY";

    /**
     * 将HTTP推送响应消息解析为HttpPushMsgPacket对象。
     * 消息包含 response 对象和经DES加密的 data 字段。
     *
     * @param json
     * @return 解析后的HttpPushMsgPacket对象
     * @throws JSONException 解析失败异常
     */
    public static HttpPushMsgPacket parse(String json) throws JSONException {
        LogUtil.debug("HttpMessageParser -> parser :" + json);
        HttpPushMsgPacket msgData = new HttpPushMsgPacket();
        try {
            // JSONObject(String) throws JSONException for malformed text; that exception is
            // rethrown below after its stack trace is printed.
            JSONObject jsonObj = new JSONObject(json);
            // des解密对象
            DES crypt = new DES(DES_KEY);

            // 分离 response 
            JSONObject responseObj = jsonObj.getJSONObject("response");
            if (responseObj != null) {
                // isNull is true both for a missing key and for a JSON null, so each field is set
                // only when a real value is present.
                if (!responseObj.isNull("code")) {
                    msgData.setCode(responseObj.getInt("code"));
                }
                if (!responseObj.isNull("msg")) {
                    msgData.setMsg(responseObj.getString("msg"));
                }
                if (!responseObj.isNull("dext")) {
                    msgData.setDext(responseObj.getString("dext"));
                }
            }
            // 解析des加密的 data
            String dataString = jsonObj.getString("data");
            // getString throws when "data" is missing. An empty data string skips decryption, and
            // the packet is returned with only the response fields.
            if (!TextUtils.isEmpty(dataString) && dataString.length() > 0) {

                LogUtil.debug("HttpMessageParser -> parser -> data :" + dataString);

                // des解密方法
                String desDecodeData = null;

                try {
                    // Any decryption failure is wrapped in a JSONException, so it leaves parse as
                    // the only checked exception type parse declares.
                    desDecodeData = crypt.decrypt(dataString);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new JSONException("des decode data: " + e);
                }

                LogUtil.debug("HttpMessageParser -> parser : des decode data :" + desDecodeData);

                if (desDecodeData != null) {
                    // 解密成功后构造为 JSON 对象
                    JSONObject dataObj = new JSONObject(desDecodeData);

                    // 连接结果
                    if (!dataObj.isNull("Result")) {
                        msgData.setResult(dataObj.getInt("Result"));
                    }

                    // 连接方式
                    if (!dataObj.isNull("ConnectType")) {
                        msgData.setConnectType(dataObj.getInt("ConnectType"));
                    }

                    // 重连等待时间
                    if (!dataObj.isNull("ReconnectWait")) {
                        msgData.setReconnectWait(dataObj.getInt("ReconnectWait"));
                    }

                    // 推送消息数量
                    if (!dataObj.isNull("MessageCount")) {
                        msgData.setMessageCount(dataObj.getInt("MessageCount"));
                    }

                    // 连接 aid
                    if (!dataObj.isNull("Aid")) {
                        msgData.setAid(dataObj.getString("Aid"));
                    }

                    // 如果该连接存在推送消息，则解析消息并加入 HttpPushMsgPacket
                    if (msgData.getMessageCount() > 0) {
                        // The Msg array is read only when MessageCount is above zero, and
                        // getJSONArray throws if it is missing at that point. The number of
                        // entries parsed follows the array's length, not MessageCount.
                        JSONArray msgArray = dataObj.getJSONArray("Msg");

                        int msgArrayLength = msgArray.length();
                        if (msgArray != null && msgArrayLength > 0) {
                            // 不为 null，解析各项并加入 HttpPushMsgPacket
                            for (int i = 0; i < msgArrayLength; i++) {
                                // 解析 xml 方式的 JSONstring
                                PushMsgPacket msgPacket = parserMsg(msgArray.getString(i));

                                if (msgPacket != null) {

                                    msgData.getPushMsgList().add(msgPacket);
                                }
                            }
                        }
                    }

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (PushParseException e) {

        }
        // If parserMsg throws PushParseException for one entry, the loop stops there and the
        // packet is returned with the messages added before that entry.
        return msgData;
    }

    /**
     * 解析推送消息结构
     *
     * @param json 消息的 xml 字符串
     * @return 消息对象
     * @throws PushParseException 解析失败异常
     */
    private static PushMsgPacket parserMsg(String json) throws PushParseException {
        PushMsgPacket msgPacket = null;

        // 定义解释器
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new StringReader(json));
            int eventCode = parser.getEventType();

            while (eventCode != XmlPullParser.END_DOCUMENT) {

                // 判断xml的当前解析位置，根据不同的位置分别到达标点做相应的数据初始化操作
                switch (eventCode) {
                    // A freshly set pull parser reports START_DOCUMENT first, so the packet exists
                    // before any tag handler below fills it.
                    case XmlPullParser.START_DOCUMENT:
                        msgPacket = new PushMsgPacket();
                        break;

                    case XmlPullParser.START_TAG:
                        // Tags are matched by exact, case-sensitive name, and connid and unknown
                        // tags are passed over. nextText reads the element's text content, and the
                        // FeedBack text goes through Integer.parseInt, which throws
                        // NumberFormatException on non-numeric text.
                        if ("connid".equals(parser.getName())) {
                            // 连接id，不处理
                        } else if ("Msgid".equals(parser.getName())) {
                            // 消息id
                            msgPacket.setMsgID(parser.nextText());
                        } else if ("FeedBack".equals(parser.getName())) {
                            // 收到消息后的反馈码
                            msgPacket.setFeedBack(Integer.parseInt(parser.nextText()));
                        } else if ("MsgData".equals(parser.getName())) {
                            // 消息的 Json 数据
                            msgPacket.setMsgData(parser.nextText());
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }

                // 进入下一个元素
                eventCode = parser.next();
            }

        } catch (XmlPullParserException e) {

            // XML errors become a PushParseException carrying the parser exception's text.
            throw new PushParseException(e.toString());
        } catch (IOException e) {

        }
        return msgPacket;
    }

}
