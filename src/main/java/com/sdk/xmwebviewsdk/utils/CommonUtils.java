/*
 * Resolves the address of a cloud customer-service chat page and opens it in
 * XMSimpleWebViewActivity, or builds and opens a WebRTC calling page. startCloudServe calls
 * initCloudUrl, which chooses endpoints by environment. For 2 it sets fixed HollyUrl fields and
 * goes straight to requestCloudUrl. For 0 or 1 it first sets HollyUrl.domainUrl and calls
 * requstDomain, which fills HollyUrl.commonInteUrl and uploadVoiceFileUrl from the assigned node,
 * and only then calls requestCloudUrl. Those static HollyUrl fields are shared state read at
 * request time. Results reach the caller through HttpResponseCallBack, and startCloudServe moves
 * both outcomes onto the main thread before starting the activity.
 */
package com.sdk.xmwebviewsdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sdk.xmwebviewsdk.interf.HttpResponseCallBack;
import com.sdk.xmwebviewsdk.net.HollyUrl;
import com.sdk.xmwebviewsdk.ui.XMSimpleWebViewActivity;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtils {


    // 初始化url,获取url,environment:0表示正式环境,1表示测试环境,2表示固定节点环境
    public static void initCloudUrl(int environment,String accountId,String chatId,Map<String, String> params,HttpResponseCallBack<String> callback) {

        // Only 0, 1 and 2 are handled; any other value returns without calling callback at all, so
        // the caller receives neither success nor failure.
        if (environment == 2 ) {
            HollyUrl.commonInteUrl = "https://tenant.im-cloud.example/commonInte";
            HollyUrl.uploadVoiceFileUrl = "https://tenant.im-cloud.example/open_platform/uploadVoiceFile";
            // 获取链接
            CommonUtils.requestCloudUrl(accountId, chatId, params,callback);

        } else if (environment == 0 || environment == 1) {
            // 正式或测试环境,先获取节点域名
            HollyUrl.domainUrl = environment == 0 ? "https://a6.im-cloud.example/commonInte":"https://a6-ceshi.im-cloud.example/commonInte";
            // requestCloudUrl is chained inside onSuccess so it runs only after requstDomain has
            // written HollyUrl.commonInteUrl from the node answer; starting it in parallel would
            // read whatever value that field held before.
            CommonUtils.requstDomain(accountId, new HttpResponseCallBack<String>() {
                @Override
                public void onSuccess(String s) {
                    // 获取链接
                    CommonUtils.requestCloudUrl(accountId, chatId,params, callback);
                }

                @Override
                public void onFailUre(String msg) {
                    // The message from requstDomain is dropped and the caller gets this fixed
                    // initialization failure text instead.
                    callback.onFailUre("初始化失败");
                }
            });


        }
    }

    /**
     * Accounts starting with "test-" go to the test WebRTC host with that text removed, so
     * "test-abc" is sent as account=abc. Only the leading prefix is removed.
     */
    public static String initWebRtcUrl(String account,String serviceNo,String fromCid) {
        String url = "";
        if (account.startsWith("test-")) {
            account = account.substring("test-".length());
            // Query values are joined without URL encoding, so account, serviceNo and fromCid
            // appear exactly as given; the two branches differ only in the base host field.
            url = HollyUrl.webRtcTestUrl + "/clientPhone" + "?account=" + account + "&serviceNo=" + serviceNo + "&fromCID=" + fromCid +"&sdk_version=" + HollySDKCommonUtils.sdkVersion;
        } else {
            url = HollyUrl.webRtcUrl + "/clientPhone" + "?account=" + account + "&serviceNo=" + serviceNo + "&fromCID=" + fromCid + "&sdk_version=" + HollySDKCommonUtils.sdkVersion;
        }
        return url;
    }

    /**
     * Asks HollyUrl.commonInteUrl (flag 401) for the chat page address of accountId and chatId,
     * then appends the caller's params to it. It succeeds only when the JSON answer has "success"
     * true and a non-empty "interface"; every other outcome reports the same failure text.
     */
    public static void requestCloudUrl(String accountId,String chatId,Map<String, String> params,HttpResponseCallBack<String> callback) {

        // The base address is read when the call is made, so initCloudUrl or requstDomain must
        // have set HollyUrl.commonInteUrl first.
        String url = HollyUrl.commonInteUrl + "?" + "md5=" + "YOUR_MD5_KEY" + "&" + "flag=" + "401" + "&" + "accountId=" + accountId + "&" +"chatId=" + chatId;
        Log.i("CloudkfSDK","requestCloudUrl====>url="+url);
        HttpUtils.getInstance().get(url, new HttpUtils.HttpResponseCallback<String>() {

            @Override
            public void onSuccess(String s) {
                // 解析返回的数据
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // getString throws when "interface" is missing, which lands in the catch
                        // below and gives the same failure as an empty value.
                        if(TextUtils.isEmpty(jsonObject.getString("interface"))) {
                            callback.onFailUre("初始化失败");
                            return;
                        }
                        String newUrl = jsonObject.getString("interface");
                        // Each entry whose value is neither null nor the text "null" is appended,
                        // with "?" when the address has none yet and "&" after that; only values
                        // are encoded, keys go in as given. Example: "/chat" with a="x y" and
                        // b="null" becomes "/chat?a=x+y", because URLEncoder turns a space into
                        // "+" and b is skipped. The map's iteration order sets the order of the
                        // pairs.
                        if(params != null) {
                            for(Map.Entry<String, String> entry: params.entrySet()) {
                                if(entry.getValue() != null) {
                                    if(!entry.getValue().equals("null")) {
                                        if(newUrl.contains("?")) {
                                            newUrl = newUrl + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                                        } else {
                                            newUrl = newUrl + "?" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                                        }
                                    }
                                }
                            }
                        }
                        Log.i("CloudKfSDK","newUrl=" + newUrl);
                        callback.onSuccess(newUrl);
                    } else {
                        callback.onFailUre("初始化失败");
                    }
                } catch (Exception e) {
                    // Any JSON or encoding exception, and also one thrown by callback.onSuccess
                    // itself, ends here as a failure.
                    callback.onFailUre("初始化失败");
                }
            }
            @Override
            public void onFailure() {
                // Network-level failure from HttpUtils carries no detail, so the fixed failure
                // text is used.
                callback.onFailUre("初始化失败");
            }
        });

    }

    /**
     * Queries HollyUrl.domainUrl (flag 414) for the node assigned to accountId and, on success,
     * rewrites HollyUrl.commonInteUrl and HollyUrl.uploadVoiceFileUrl for the later
     * requestCloudUrl call.
     */
    public static void requstDomain(String accountId,HttpResponseCallBack<String> callback) {
        String url = HollyUrl.domainUrl + "?" + "flag=414&md5=" + "YOUR_MD5_KEY" + "&" + "accountId=" + accountId;
        HttpUtils.getInstance().get(url, new HttpUtils.HttpResponseCallback<String>() {
            @Override
            public void onFailure() {
                callback.onFailUre("初始化失败");
            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // getString returns the text of the "data" object, so this only checks
                        // that it exists and is not empty; a missing key throws and reaches the
                        // catch.
                        if(TextUtils.isEmpty(jsonObject.getString("data"))) {
                            callback.onFailUre("初始化失败");
                            return;
                        }
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        // An empty "node" fails like any other bad answer.
                        if(!TextUtils.isEmpty(dataObject.getString("node"))) {
                            String nodeUrl;
                            // An absent "nodeUrl" key makes getString throw and fails the whole
                            // call; only an empty value falls back to "", which turns
                            // commonInteUrl into "/commonInte".
                            if(!TextUtils.isEmpty(dataObject.getString("nodeUrl"))) {
                                nodeUrl = dataObject.getString("nodeUrl");
                            }else {
                                nodeUrl = "";
                            }
                            String node = dataObject.getString("node");
                            // Adds exactly one slash between node address and path: "x/" and "x"
                            // both become "x/commonInte".
                            if (nodeUrl.endsWith("/")) {
                                HollyUrl.commonInteUrl = nodeUrl + "commonInte";
                            } else {
                                HollyUrl.commonInteUrl = nodeUrl + "/" + "commonInte";
                            }
                            // Only a node equal to "test" selects the test upload host; every
                            // other non-empty node selects the production one.
                            if("test".equals(node)) {
                                HollyUrl.uploadVoiceFileUrl = "https://im-ceshi.im-cloud.example/open_platform/uploadVoiceFile";
                            } else {
                                HollyUrl.uploadVoiceFileUrl = "https://im.im-cloud.example/open_platform/uploadVoiceFile";
                            }
                            // initCloudUrl ignores this text; only reaching onSuccess matters.
                            callback.onSuccess("请求成功");
                        } else {
                            callback.onFailUre("初始化失败");
                        }
                    } else {
                        callback.onFailUre("初始化失败");
                    }
                } catch (Exception e) {
                    callback.onFailUre("初始化失败");
                }
            }
        });
    }

    // 在xmwebview里面开启云客服
    public static void startCloudServe(Context context,int environment,String accountId,String chatId,Map<String, String> params ,HttpResponseCallBack<String> callback) {
        // Opens the chat page with only the "url" extra.
        initCloudUrl(environment, accountId, chatId,params, new HttpResponseCallBack<String>() {
            @Override
            public void onSuccess(final String url) {
                // runOnUiThread runs the block at once when already on the main thread and posts
                // it otherwise, so the caller's callback and startActivity always run there; the
                // callback fires before the activity is started.
                HollySDKCommonUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess("初始化成功");
                        // FLAG_ACTIVITY_NEW_TASK lets context be a non-Activity context such as
                        // the application context.
                        context.startActivity(new Intent(context, XMSimpleWebViewActivity.class)
                                .putExtra("url",url)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
            }

            @Override
            public void onFailUre(final String msg) {
                HollySDKCommonUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailUre(msg);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the other overload, but the page is opened with its title bar enabled and the
     * two theme colors passed as extras.
     */
    public static void startCloudServe(Context context,int environment,String accountId,String chatId,Map<String, String> params,String themeColor ,String themeFontColor, HttpResponseCallBack<String> callback) {
        initCloudUrl(environment, accountId, chatId,params, new HttpResponseCallBack<String>() {
            @Override
            public void onSuccess(final String url) {
                HollySDKCommonUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess("初始化成功");
                        Intent intent = new Intent(context, XMSimpleWebViewActivity.class)
                                .putExtra("url",url)
                                .putExtra("isShowTitle",true)
                                .putExtra("themeColor",themeColor)
                                .putExtra("themeFontColor",themeFontColor)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }

            @Override
            public void onFailUre(final String msg) {
                HollySDKCommonUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailUre(msg);
                    }
                });
            }
        });
    }

    public static void startWebRtc(Activity context,String account,String serviceNo,String fromCid) {
        // matches needs the whole string to be one or more ASCII digits, so "" or "12a" shows a
        // toast and nothing opens.
        if (!fromCid.matches("[0-9]+")) {
            Toast.makeText(context, "fromCID参数必须是纯数字字符串", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without RECORD_AUDIO it only requests it with request code 1 and returns; the page is
        // not opened after the grant, so startWebRtc has to be called again. Below API 23
        // hasPermission returns true, so this branch is not entered there.
        if (!HollySDKCommonUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            //申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
            return;
        }
        String url = initWebRtcUrl(account, serviceNo, fromCid);
        context.startActivity(new Intent(context, XMSimpleWebViewActivity.class)
                .putExtra("url",url).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
