/*
 * Stand-in for BaseReq of the WeChat open SDK, which is not served: a request sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty, unlike the SDK's BaseReq with its transaction field and checkArgs.
 */
public abstract class BaseReq {
}
