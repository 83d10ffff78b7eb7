package com.weldario.mark.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One calendar day with the category of each record made on it; sorts by date, earliest first.
 */
public class CalendarInfo implements Comparable<CalendarInfo> {

	/**日期，yyyy-MM-dd**/
	public String date = "";

	/**当天每条记录的类型**/
	public List<DataTypeInfo> dataTypeInfoList = new ArrayList<DataTypeInfo>();

	/**
	 * The yyyy-MM-dd text sorts in date order.
	 */
	@Override
	public int compareTo(CalendarInfo another) {
		// Text order equals date order only while both dates keep the zero-padded yyyy-MM-dd form;
		// "2024-1-5" would sort wrongly.
		return date.compareTo(another.date);
	}
}
