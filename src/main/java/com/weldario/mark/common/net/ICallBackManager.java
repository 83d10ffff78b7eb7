package com.weldario.mark.common.net;

/**
 * Callback of the data managers' background queries; it receives the list that was read.
 */
public interface ICallBackManager {

	/**
	 * The list arrives through the varargs, so implementations cast it.
	 */
	void onSuccess(Object... results);
}
