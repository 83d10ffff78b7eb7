package com.weldario.mark.model.entity;

/**
 * The result code of a pull or sync run, with an optional message.
 */
public class ReturnInfo {

	public int msgId;
	/**
	 * Stays empty unless set through the two-argument constructor.
	 */
	public String msg = "";

	public ReturnInfo(int msgId) {
		this.msgId = msgId;
	}

	public ReturnInfo(int msgId, String msg) {
		this.msgId = msgId;
		this.msg = msg;
	}
}
