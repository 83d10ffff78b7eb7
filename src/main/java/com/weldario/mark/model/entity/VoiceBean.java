package com.weldario.mark.model.entity;

import java.util.List;

/**
 * A speech recognition result as read by Gson: segments (ws), each with candidate words (cw),
 * each with its text (w).
 */
public class VoiceBean {

	/**分段**/
	public List<WS> ws;

	/**
	 * One segment with its candidates, the best first.
	 */
	public static class WS {
		/**
		 * Null when the JSON has no cw key, because Gson leaves absent fields unset.
		 */
		public List<CW> cw;
	}

	/**
	 * One candidate word.
	 */
	public static class CW {
		public String w;
	}
}
