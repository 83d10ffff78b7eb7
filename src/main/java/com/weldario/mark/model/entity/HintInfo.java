package com.weldario.mark.model.entity;

/**
 * A row of the Hint table: a hint of some type and its read status.
 */
public class HintInfo {

	/**提示类型，如NewRemind**/
	public String hintType = "";

	/**"0"为未读**/
	public String status = "";
}
