/*
 * Stand-in for SendAuth of the WeChat open SDK, which is not served: the sign-in request.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		/**
		 * The bundle is ignored; the SDK's Req reads its fields from it.
		 */
		public Req(Bundle bundle) {
		}
	}
}
