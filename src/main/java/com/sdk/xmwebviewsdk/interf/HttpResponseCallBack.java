/*
 * The generic T lets each call choose its own success payload.
 */
package com.sdk.xmwebviewsdk.interf;

/**
 * The answer of one of the SDK's calls: onSuccess with its result, or onFailUre with a message.
 */
public interface HttpResponseCallBack<T> {

    void onSuccess(T t);

    void onFailUre(String msg);
}
