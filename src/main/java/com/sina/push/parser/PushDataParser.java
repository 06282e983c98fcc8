/*
 * Builds a PushDataPacket from a message ID and its JSON payload. It keeps the raw JSON, reads the
 * required app-id and mps object, and fills an MPS with display fields, title and content. It then
 * adds action entries from "acts" and string pairs from "extra". Title and content each accept
 * either an object form or a plain string, and the two forms are told apart by catching the
 * JSONException that getJSONObject throws.
 */
package com.sina.push.parser;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataParser {

	/**
	 * 构造 PushDataPacket 对象
	 * 
	 * @param msgID
	 * @param json
	 * @return
	 */
	public static PushDataPacket parser(String msgID, String json) throws JSONException {

		PushDataPacket packet = new PushDataPacket();

		// 保存源消息数据
		packet.setSrcJson(json);

		// 消息id
		packet.setMsgID(msgID);

		JSONObject data = new JSONObject(json);
		// getJSONObject and getInt throw JSONException when "mps" or "app-id" is missing, which
		// ends the parse.
		JSONObject mps = data.getJSONObject("mps");

		// 应用 app-id
		packet.setAppID(data.getInt("app-id"));

		MPS objMPS = new MPS();
		packet.setMPS(objMPS);

		// optString returns an empty string for a missing key, so these fields are never set to
		// null.
		objMPS.setBadge(mps.optString("badge"));
		objMPS.setSound(mps.optString("sound"));
		objMPS.setIcon(mps.optString("icon"));
		objMPS.setLaunchImage(mps.optString("launch-image"));
		objMPS.setDisplay(mps.optString("display"));
		// 如果存在 act-button 字段
		if (!mps.isNull("act-button")) {
			String temp = mps.getString("act-button");
			temp = temp == null ? "" : temp;
			objMPS.setActButton(temp);
		}

		// 通知栏 msg title
		try {
			JSONObject title = mps.getJSONObject("title");
			objMPS.setTitleFormat(title.getString("loc-key"));
			JSONArray titleArgs = title.optJSONArray("loc-args");
			for (int i = 0; titleArgs != null && i < titleArgs.length(); i++) {
				objMPS.addTitleArg(titleArgs.getString(i));
			}
		} catch (JSONException e) {

			// 普通格式
			objMPS.setTitleFormat(MPS.TITLEFORMAT_TYPE_NORMAL);
			// This branch is reached when title is not an object or lacks loc-key. The title
			// string then becomes the single argument of the normal format.
			objMPS.addTitleArg(mps.getString("title"));
		}

		// 内容类型
		int type = 0;
		// 通知栏 msg content
		try {
			JSONObject content = mps.getJSONObject("content");
			/*
			 * 数据类型：十位 10-->格式化文本 20-->png 30-->wav 40-->mp4 50-->zip，
			 * 个位 1-->url 2-->bin 3-->text
			 */
			if (!content.isNull("type")) {
				String temp = content.getString("type");
				if ("image/png".equals(temp)) {
					// The type code is a tens digit for the MIME type plus a units digit for the
					// data source. image/png with a url gives 21, and text/html with text gives 3;
					// an unknown MIME type adds nothing.
					type += 20;
				} else if ("audio/x-wav".equals(temp)) {
					type += 30;
				} else if ("video/mp4".equals(temp)) {
					type += 40;
				} else if ("application/zip".equals(temp)) {
					type += 50;
				} else if ("text/html".equals(temp)) {
					type += 0;
				}

				if (!content.isNull("desc")) {
					objMPS.setDesc(content.getString("desc"));
				}

				// 内容：url>bin>text
				if (!content.isNull("url")) {
					type += 1;
					objMPS.setData(content.getString("url"));
				} else if (!content.isNull("bin")) {
					type += 2;
					objMPS.setData(content.getString("bin"));
				} else if (!content.isNull("text")) {
					type += 3;
					objMPS.setData(content.getString("text"));
					// Only text content carries a tts value.
					objMPS.setTts(content.optString("tts"));
				}

				objMPS.setType(type);

			} else {
				// Content without a type is formatted text, code 10, built from loc-key and
				// loc-args.
				type += 10;
				objMPS.setType(type);

				// 普通类型
				if (!content.isNull("loc-key"))
					objMPS.setContentFormat(content.getString("loc-key"));
				if (!content.isNull("loc-args")) {
					JSONArray contentArgs = content.getJSONArray("loc-args");
					for (int i = 0; i < contentArgs.length(); i++) {
						objMPS.addContentArg(contentArgs.getString(i));
					}
				}
			}
		} catch (JSONException e) {

			// When content is a plain string, that string becomes the data and the type stays 0.
			String temp = mps.getString("content");
			objMPS.setData(temp);
			objMPS.setType(type);
		}

		// acts
		if (!data.isNull("acts")) {
			JSONArray temp = data.getJSONArray("acts");
			int length = temp.length();
			for (int i = 0; i < length; i++) {
				ACTS acts = new ACTS();
				// Each act is a comma-separated string. For example, "open,a,b" gives the function
				// name "open" and the arguments "a" and "b".
				String[] str = temp.getString(i).split(",");
				acts.setFunName(str[0]);
				for (int j = 1, m = str.length; j < m; j++) {
					acts.addArg(str[j]);
				}
				packet.addActs(acts);
			}
		}

		if (!data.isNull("extra")) {
			// extra
			JSONObject temp = data.getJSONObject("extra");
			Iterator<String> extraI = temp.keys();
			while (extraI.hasNext()) {
				String key = extraI.next();
				// Each extra value is stored as text under its own key.
				packet.putExtra(key, temp.getString(key));
			}
		}
		return packet;
	}
}
