/*
 * Plain holder pairing a Countersign list with three integer counts, all zero by default.
 */
package com.weldario.mark.model.entity;

import java.util.List;

public class CountersignsData {
	
	/**合计的可用的暗号数**/
	public int count = 0;
	
	/**可用的暗号数**/
	public int effective = 0;
	
	/**过期数**/
	public int over = 0;
	
	/** 暗号链表**/
	public List<Countersign> items;
}
