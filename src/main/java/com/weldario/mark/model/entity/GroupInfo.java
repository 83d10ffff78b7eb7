/*
 * Plain group record with countersign, times, status, size and member list; only size and list
 * have defaults.
 */
package com.weldario.mark.model.entity;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {
	/**暗号**/
	public String countersign;
	
	/**创建时间**/
	public long createtime;
	
	/**过期时间**/
	public String expiretime;
	
	public int status;
	
	/**人数**/
	public int size = 0;
	
	public List<String> list = new ArrayList<>();
}
