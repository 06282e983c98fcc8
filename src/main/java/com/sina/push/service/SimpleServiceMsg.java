/*
 * Writes only the app id under "appid" and the type under "type" into the params bundle, and reads
 * those two keys back.
 */
package com.sina.push.service;

import android.os.Bundle;

public class SimpleServiceMsg extends ServiceMsg {
	@Override
	public Bundle getParams() {
		params.putString("appid", this.getAppId());
		params.putInt("type", this.getType());
		return params;
	}

	@Override
	public ServiceMsg parserFromBundle(Bundle bundle) {
		this.setAppId(bundle.getString("appid"));
		this.setType(bundle.getInt("type"));
		return this;
	}
}
