/*
 * Gson round trip for a single channel id; malformed JSON gives an empty ChannelInfo instead of
 * throwing.
 */
package com.weldario.mark.model.entity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class ChannelInfo {

	/**渠道号**/
	public String channel_id = "";

	public String buildJSONString()
	{
        Gson gson = new Gson();
        return gson.toJson(this);
	}

	public static ChannelInfo getInstanceFromJsonString(String jsonString)
	{
        Gson gson = new Gson();

        ChannelInfo channelInfo;
        try {
        	channelInfo = gson.fromJson(jsonString, ChannelInfo.class);
        }catch (JsonSyntaxException e){
        	channelInfo = new ChannelInfo();
        }
        return channelInfo;
	}
}
