package com.weldario.mark.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reminder: the time set, how it repeats and the next time it fires. It is kept as
 * "remindInfo" in a note's metadata and as items of "metaDataRemindInfo".
 */
public class RemindInfo implements Serializable {

	/**设定的提醒时间**/
	public long remindTime = 0;

	/**下次提醒时间**/
	public long nextRemindTime = 0;

	/**0 有效（已设系统闹钟），-1 已过期**/
	public int isAddSystemAlarm = 0;

	/**重复方式，0 为只提醒一次，见 RemindWorker.calculateNextRemindTime**/
	public int remindFrequency = 0;

	/**按周或按月重复时的日子**/
	public List<Integer> remindDays = new ArrayList<Integer>();

	/**闹钟 PendingIntent 的请求码**/
	public int requestCode = 0;

	/**
	 * Keys missing from obj keep their current values.
	 */
	public void parseJSONObject(JSONObject obj) {
		remindTime = obj.optLong("remindTime", remindTime);
		nextRemindTime = obj.optLong("nextRemindTime", nextRemindTime);
		isAddSystemAlarm = obj.optInt("isAddSystemAlarm", isAddSystemAlarm);
		remindFrequency = obj.optInt("remindFrequency", remindFrequency);
		requestCode = obj.optInt("requestCode", requestCode);
		// Only a present remindDays array replaces the list; when the key is absent, the current
		// days stay, as for the fields above.
		JSONArray days = obj.optJSONArray("remindDays");
		if (days != null) {
			remindDays = new ArrayList<Integer>();
			for (int i = 0; i < days.length(); i++) {
				// optInt gives 0 for an item that is not a number, so such an item becomes day 0
				// instead of being skipped.
				remindDays.add(days.optInt(i));
			}
		}
	}

	/**
	 * isAddSystemAlarm is written before other keys on purpose: the remind counts search the stored
	 * text for "isAddSystemAlarm":0 followed by a comma.
	 */
	public JSONObject buildJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("isAddSystemAlarm", isAddSystemAlarm);
		obj.put("remindTime", remindTime);
		obj.put("nextRemindTime", nextRemindTime);
		obj.put("remindFrequency", remindFrequency);
		// A new array is built on every call, so later changes to remindDays do not alter a
		// JSONObject already returned.
		JSONArray days = new JSONArray();
		// remindDays must hold no null element, because intValue() is called on each one.
		for (Integer day : remindDays) {
			days.put(day.intValue());
		}
		obj.put("remindDays", days);
		obj.put("requestCode", requestCode);
		return obj;
	}
}
