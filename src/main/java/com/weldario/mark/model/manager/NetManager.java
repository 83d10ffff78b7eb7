package com.weldario.mark.model.manager;

import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.IOkHttpCallback;
import com.weldario.mark.common.net.MHttpRequest;
import com.weldario.mark.common.net.OkHttpUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.NetworkUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.PullInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.entity.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetManager {

    // The backend's addresses; the Java system properties story.post.url and story.log.url,
    // read when this class loads, override them.
    private static String POST_URL = System.getProperty("story.post.url", "https://api.notes.example/index.php");
    private static String LOG_URL = System.getProperty("story.log.url", "https://api.notes.example/log.php");

    /**
     * Posts the trimmed loginname and the password, and reports through iCallBack. onSuccess
     * receives the same user object after readLoginJsonObj has filled it from the reply's data.
     * onFailed receives that object with errorMsg set. A null user sends nothing and calls neither
     * callback.
     */
    public static void login(final UserInfo user, final ICallBack iCallBack) {
        if (user != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", user.loginname.trim());
            data.put("password", user.password);
            // act selects the login variant: all here, mobile in loginNumber; the other keys are
            // the same in both.
            data.put("act", "all");
            data.put("method", "login");
            // Every method here calls this only after the last put, so any field added after this
            // line would be posted without going through the signing step.
            NetworkUtils.generateSignatureNew(data);
            OkHttpUtils.getInstance().post(POST_URL, data, new IOkHttpCallback() {

                @Override
                public void onSuccess(Response response, Object result) {
                    try {
                        // result is cast to String; the reply is expected to be a JSON object
                        // carrying either data or msg.
                        JSONObject jsonObject = new JSONObject((String) result);
                        if (jsonObject.has("data")) {
                            // data is fetched with getString and parsed again into its own object,
                            // so its content must be JSON object text.
                            JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                            readLoginJsonObj(user, dataObject);
                            iCallBack.onSuccess(user);
                            // The return skips the onFailed call at the end, so each delivered
                            // reply fires exactly one of the two callbacks.
                            return;
                        } else {
                            // A reply without data must carry msg. If msg is missing too,
                            // getString throws, and the catch below replaces errorMsg with the
                            // fixed parse-error text.
                            user.errorMsg = jsonObject.getString("msg");
                        }
                    } catch (JSONException e) {
                        // Any JSON failure ends here, including a data value that is not an
                        // object, and then falls through to onFailed.
                        user.errorMsg = "数据解析错误";
                    }
                    iCallBack.onFailed(user);

                }
            });
        }
    }

    /**
     * Same request and reply handling as login, except act is mobile.
     */
    public static void loginNumber(final UserInfo user, final ICallBack iCallBack) throws IOException {
        if (user != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", user.loginname.trim());
            data.put("password", user.password);
            data.put("act", "mobile");
            data.put("method", "login");
            NetworkUtils.generateSignatureNew(data);
            OkHttpUtils.getInstance().post(POST_URL, data, new IOkHttpCallback() {
                @Override
                public void onSuccess(Response response, Object result) {
                  // When the callback's response is null, iCallBack is not called at all, so a
                  // caller waiting on this path gets no answer in that case.
                  if(response!=null) {
                      try {
                          JSONObject jsonObject = new JSONObject((String) result);
                          if (jsonObject.has("data")) {
                              JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                              readLoginJsonObj(user, dataObject);
                              iCallBack.onSuccess(user);
                              return;
                          } else {
                              user.errorMsg = jsonObject.getString("msg");
                          }
                      } catch (JSONException e) {
                          user.errorMsg = "数据解析错误";
                      }
                      iCallBack.onFailed(user);
                  }
                }
            });
        }
    }

    /**
     * Blocking third-party login. It sends the provider's returned string, the channel type,
     * openid, unionid and the package name under method login_third, and it returns a new UserInfo
     * instead of filling one passed in. It returns null, without a request, when returnInfo or
     * type is null. Otherwise the result is non-null: filled by readLoginJsonObj on a data reply,
     * carrying errorMsg on a msg reply or a parse error, and neither filled nor given an errorMsg
     * when the body is null.
     */
    public static UserInfo loginOauth(String returnInfo, String type, String openid, String unionid, String packageName) throws IOException {
        UserInfo userInfo = new UserInfo();
        if(returnInfo != null && type != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("method", "login_third");
            data.put("str", returnInfo);
            data.put("channel", type);
            data.put("openid", openid);
            data.put("pn", packageName);
            data.put("unionid", unionid);
            NetworkUtils.generateSignatureNew(data);
            // _postAsString hands back the whole reply body as a String in the calling thread;
            // null is treated as no answer.
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("data")) {
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        readLoginJsonObj(userInfo, dataObject);
                    }
                    else {
                        userInfo.errorMsg = jsonObject.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    userInfo.errorMsg = "数据解析错误";
                }
            }
        }
        else {
            userInfo = null;
        }

        return userInfo;
    }

    /**
     * Checks the stored credentials, together with secKey (which the read helpers set from
     * usersign), under method checkuserinfo. The username is sent trimmed but not passed through
     * ChangeUsername. The result is true only when the reply has data; readCheckUserInfoJsonObj
     * then refreshes the profile, and it leaves userid and headImg untouched.
     */
    public static boolean checkUserInfo(UserInfo userInfo) throws IOException {
        if (userInfo == null) {
            return false;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", userInfo.username.trim());
        data.put("password", userInfo.password);
        data.put("secKey", userInfo.secKey);
        data.put("method", "checkuserinfo");
        NetworkUtils.generateSignatureNew(data);

        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("data")) {
                    JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                    readCheckUserInfoJsonObj(userInfo, dataObject);
                    return true;
                }
                else {
                    userInfo.errorMsg = jsonObject.getString("msg");
                }
            } catch (JSONException e1) {
                // A JSON error is only printed; errorMsg keeps whatever it held before this call,
                // so a caller may see an earlier message.
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Creates an account from loginname and password, and sends the device id from CommUtils with
     * them. On a data reply, readRegisterJsonObj copies the new account's fields into userInfo,
     * including uid and usersign, and true is returned.
     */
    public static boolean register(UserInfo userInfo) throws IOException {
        if(userInfo != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", userInfo.loginname.trim());
            data.put("password", userInfo.password);
            data.put("deviceid", CommUtils.getDeviceId());
            data.put("method", "register");

            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("data")){
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        readRegisterJsonObj(userInfo, dataObject);
                        return true;
                    }
                    else {
                        userInfo.errorMsg = jsonObject.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Sends the current password as password_old and newPassword as password_new; the username is
     * qualified by ChangeUsername. On success the profile is refreshed through
     * readCheckUserInfoJsonObj, so userInfo.password changes only if the reply carries a password
     * field. This method never copies newPassword into password itself.
     */
    public static boolean modifyPassword(UserInfo userInfo) throws IOException {
        if (userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password_old", userInfo.password);
            data.put("password_new", userInfo.newPassword);
            data.put("method", "modifypwd");
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if (jsonObject.has("data")) {
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        readCheckUserInfoJsonObj(userInfo, dataObject);
                        return true;
                    } else {
                        userInfo.errorMsg = jsonObject.getString("msg");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Asks the server to share one record, identified by baseDataInfo.dataId. The returned
     * share_url goes into baseDataInfo and the returned email into userInfo. Both arguments must
     * be non-null, or false is returned without a request. Unlike most calls here, it sets
     * distinct errorMsg texts for a parse failure and for a null body.
     */
    public static boolean shareUrl(UserInfo userInfo, BaseDataInfo baseDataInfo) throws IOException {
        if (userInfo != null && baseDataInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password", userInfo.password);
            data.put("dataid", baseDataInfo.dataId);
            data.put("method", "sharecontent");
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if (jsonObject.has("data")) {
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        if (dataObject.has("email")) {
                            userInfo.email = dataObject.getString("email");
                        }

                        if (dataObject.has("share_url")) {
                            baseDataInfo.shareUrl = dataObject.getString("share_url");
                        }

                        // True as soon as data is present, even when neither share_url nor email
                        // came back, so shareUrl may still hold its earlier value.
                        return true;
                    } else {
                        userInfo.errorMsg = jsonObject.getString("msg");
                    }
                } catch (JSONException e1) {
                    userInfo.errorMsg = "分享异常";
                    e1.printStackTrace();
                }
            } else {
                userInfo.errorMsg = "服务器无响应";
            }
        }
        return false;
    }

    /**
     * Returns null when CommUtils.getVersion gives an empty string; otherwise it returns a
     * VersionInfo whose version is the local one. A data value whose string form is null sets info
     * to the up-to-date text. An object with url and content describes an available update. A
     * missing data field or a JSON error sets info to the failure text, while a null body leaves
     * both url and info unset.
     */
    public static VersionInfo checkVersion() throws IOException {
        String version = CommUtils.getVersion();
        if(version.equals("")) {
            return null;
        }

        VersionInfo versionInfo = new VersionInfo();

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("version", version);
        data.put("method", "checkversion");

        // version is set before the request, so it is present even when no reply arrives.
        versionInfo.version = version;

        NetworkUtils.generateSignatureNew(data);
        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("data")) {
                    String strValue = jsonObject.getString("data");
                    // data is taken with getString, so the check is on the text null; any other
                    // value must parse as an object.
                    if(strValue == null || strValue.equals("null")) {
                        versionInfo.info = "现在是最新版本";
                    }
                    else {
                        JSONObject dataObject = new JSONObject(strValue);
                        if(dataObject.has("url")) {
                            versionInfo.url = dataObject.getString("url");
                        }

                        if(dataObject.has("content")) {
                            versionInfo.info = dataObject.getString("content");
                        }
                    }
                }
                else {
                    versionInfo.info = "更新失败";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                versionInfo.info = "更新失败";
            }
        }
        return versionInfo;
    }

    /**
     * Identical to checkVersion except that the method field is checkupdate; a change to the reply
     * handling belongs in both methods.
     */
    public static VersionInfo checkUpdate() throws IOException {
        String version = CommUtils.getVersion();
        if(version.equals("")) {
            return null;
        }

        VersionInfo versionInfo = new VersionInfo();

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("version", version);
        data.put("method", "checkupdate");

        versionInfo.version = version;

        NetworkUtils.generateSignatureNew(data);
        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("data")) {
                    String strValue = jsonObject.getString("data");
                    if(strValue == null || strValue.equals("null")) {
                        versionInfo.info = "现在是最新版本";
                    }
                    else {
                        JSONObject dataObject = new JSONObject(strValue);
                        if(dataObject.has("url")) {
                            versionInfo.url = dataObject.getString("url");
                        }

                        if(dataObject.has("content")) {
                            versionInfo.info = dataObject.getString("content");
                        }
                    }
                }
                else {
                    versionInfo.info = "更新失败";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                versionInfo.info = "更新失败";
            }
        }
        return versionInfo;
    }

    /**
     * Sends method bindphonenum with the mobile number and an empty checknum; bindPhoneNumber
     * sends the same request with a code in checknum. Success here is status equal to success, not
     * the presence of data. A reply without status returns false and leaves errorMsg untouched.
     */
    public static boolean sendBindPhoneNumber(UserInfo userInfo, String phoneNumber) throws IOException {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password", userInfo.password);
            data.put("mobile", phoneNumber);
            data.put("checknum", "");
            data.put("method", "bindphonenum");
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null){
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("status")){
                        String status = jsonObject.getString("status");
                        if(status.equals("success")){
                            return true;
                        }
                        else {
                            if(jsonObject.has("msg")) {
                                userInfo.errorMsg = jsonObject.getString("msg");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same fields as sendBindPhoneNumber, with checknum set to the code the caller supplies.
     * Nothing in userInfo is updated on success, so phoneNumber is not written here.
     */
    public static boolean bindPhoneNumber(UserInfo userInfo, String phoneNumber, String checknum) throws IOException {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password", userInfo.password);
            data.put("mobile", phoneNumber);
            data.put("checknum", checknum);
            data.put("method", "bindphonenum");
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null){
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("status")){
                        String status = jsonObject.getString("status");
                        if(status.equals("success")){
                            return true;
                        }
                        else {
                            if(jsonObject.has("msg")) {
                                userInfo.errorMsg = jsonObject.getString("msg");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Sends method phonefindpwd with only the mobile number, leaving checknum and both password
     * fields empty. No username or password is sent. userInfo serves only as the place to store
     * the server's msg.
     */
    public static boolean sendSetPasswordByPhoneNumber(UserInfo userInfo, String phoneNumber) throws IOException {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("mobile", phoneNumber);
            data.put("checknum", "");
            data.put("password_new1", "");
            data.put("password_new2", "");
            data.put("method", "phonefindpwd");
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null){
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("status")){
                        String status = jsonObject.getString("status");
                        if(status.equals("success")){
                            return true;
                        }
                        else {
                            if(jsonObject.has("msg")) {
                                userInfo.errorMsg = jsonObject.getString("msg");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same request as sendSetPasswordByPhoneNumber, with the code and both new passwords filled
     * in. pwd1 and pwd2 are sent as given, with no local comparison, so any mismatch check falls
     * to the server or the caller.
     */
    public static boolean setPasswordByPhoneNumber(UserInfo userInfo, String phoneNumber, String checknum, String pwd1, String pwd2) throws IOException {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("mobile", phoneNumber);
            data.put("checknum", checknum);
            data.put("password_new1", pwd1);
            data.put("password_new2", pwd2);
            data.put("method", "phonefindpwd");
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null){
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("status")){
                        String status = jsonObject.getString("status");
                        if(status.equals("success")){
                            return true;
                        }
                        else {
                            if(jsonObject.has("msg")) {
                                userInfo.errorMsg = jsonObject.getString("msg");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * 创建口令
     * @param userInfo 用户信息
     * @param countersign 新建口令
     * @throws IOException
     */
    public static Boolean createCountersign(UserInfo userInfo, String countersign) throws IOException {
        // Returns a boxed Boolean; a null userInfo gives false without a request.
        if (null == userInfo) {
            return false;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        data.put("countersign", countersign);
        data.put("method", "userinvitation");
        NetworkUtils.generateSignatureNew(data);
        String returnString = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if (null != returnString){
            try {
                JSONObject jsonObject = new JSONObject(returnString);
                // getString throws when status is absent, and the broad catch below turns that
                // into the server-data error text instead of a silent false.
                if ("success".equals(jsonObject.getString("status"))){
                    return true;
                }
                if(jsonObject.has("msg")) {
                    userInfo.errorMsg = jsonObject.getString("msg");
                }
            }catch (Exception e){
                e.printStackTrace();
                userInfo.errorMsg = "服务器数据异常";
            }
        }else {
            // A null body gets its own no-response text. After a request, errorMsg is therefore
            // set on every false path except a non-success reply that lacks msg.
            userInfo.errorMsg = "服务器无响应";
        }
        return false;
    }

    /**
     * Requests a user token with the trimmed loginname and password under method makeusertoken. It
     * returns data.token. It returns null for a null user, a null body, a reply without data or
     * token, or a JSON error, and it never sets errorMsg.
     */
    public static String getTokenByUserInfo(UserInfo userInfo) throws IOException {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", userInfo.loginname.trim());
            data.put("password", userInfo.password);
            data.put("method", "makeusertoken");
            NetworkUtils.generateSignatureNew(data);
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("data")) {
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        if(dataObject.has("token")) {
                            String token = dataObject.getString("token");
                            return token;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Fetches the account's template list asynchronously under method template_lock. On status
     * success, onSuccess receives a new JSONObject holding whichever of the configuer and items
     * arrays the reply had; each is read with getString and parsed into a JSONArray. A non-success
     * status gives onFailed with an object that may hold msg, and a transport failure gives the
     * no-argument onFailed.
     */
    public static void getTemplate(UserInfo userInfo, final ICallBack iCallBack) {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password", userInfo.password);
            data.put("method", "template_lock");
            NetworkUtils.generateSignatureNew(data);
            OkHttpUtils.getInstance().post(POST_URL, data, new IOkHttpCallback() {

                @Override
                public void onSuccess(Response response, Object result) {
                    // returnObj is created for each reply and handed to one callback, so keys put
                    // before an exception still reach onFailed.
                    JSONObject returnObj = new JSONObject();
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        if(jsonObject.has("status")){
                            String status = jsonObject.getString("status");
                            if(status.equals("success")){
                                String strJsonObject = jsonObject.getString("data");
                                JSONObject dataObject = new JSONObject(strJsonObject);
                                if(dataObject.has("configuer")) {
                                    JSONArray themeArray = new JSONArray(dataObject.getString("configuer"));
                                    returnObj.put("configuer", themeArray);
                                }
                                if(dataObject.has("items")) {
                                    JSONArray templateArray = new JSONArray(dataObject.getString("items"));
                                    returnObj.put("items", templateArray);
                                }
                                iCallBack.onSuccess(returnObj);
                                return;
                            }
                            else {
                                if(jsonObject.has("msg")) {
                                    returnObj.put("msg", jsonObject.getString("msg"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Reached on a non-success status, a missing status or a swallowed JSON error;
                    // the caller can tell these apart only by whether msg is present.
                    iCallBack.onFailed(returnObj);
                }

                @Override
                public void onFailure(Request request, Exception error) {
                    // Callers therefore see two forms of onFailed: with a JSONObject for server
                    // replies, and without an argument for transport failures.
                    iCallBack.onFailed();
                }
            });
        }
    }

    /**
     * Looks up one template by protocol_name under method template_lock, sending no credentials.
     * It returns null for a null or empty name, a null body, a non-success status or a JSON error.
     * Otherwise TemplateInfo.parseJSONObject fills a new object from data.
     */
    public static TemplateInfo getTemplateByName(String protocol_name) throws IOException {
        if(protocol_name == null || protocol_name.equals("")) {
            return null;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("method", "template_lock");
        data.put("protocol_name", protocol_name);

        NetworkUtils.generateSignatureNew(data);
        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    if(status.equals("success")) {
                        String strJsonObject = jsonObject.getString("data");
                        JSONObject templateObject = new JSONObject(strJsonObject);
                        TemplateInfo templateInfo = new TemplateInfo();
                        templateInfo.parseJSONObject(templateObject);
                        return templateInfo;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same reply handling as getTemplate, but under method theme_template_lock with theme_id
     * added. Its catch takes any Exception, so non-JSON failures inside the handler, such as a
     * failed cast of result, also end in onFailed(returnObj).
     */
    public static void getTemplateListByThemeId(UserInfo userInfo, String themeId, final ICallBack iCallBack) {
        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password", userInfo.password);
            data.put("theme_id", themeId);
            data.put("method", "theme_template_lock");
            NetworkUtils.generateSignatureNew(data);
            OkHttpUtils.getInstance().post(POST_URL, data, new IOkHttpCallback() {

                @Override
                public void onSuccess(Response response, Object result) {
                    JSONObject returnObj = new JSONObject();
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        if(jsonObject.has("status")){
                            String status = jsonObject.getString("status");
                            if(status.equals("success")){
                                String strJsonObject = jsonObject.getString("data");
                                JSONObject dataObject = new JSONObject(strJsonObject);
                                if(dataObject.has("configuer")) {
                                    JSONArray themeArray = new JSONArray(dataObject.getString("configuer"));
                                    returnObj.put("configuer", themeArray);
                                }
                                if(dataObject.has("items")) {
                                    JSONArray templateArray = new JSONArray(dataObject.getString("items"));
                                    returnObj.put("items", templateArray);
                                }
                                iCallBack.onSuccess(returnObj);
                                return;
                            }
                            else {
                                if(jsonObject.has("msg")) {
                                    returnObj.put("msg", jsonObject.getString("msg"));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    iCallBack.onFailed(returnObj);
                }

                @Override
                public void onFailure(Request request, Exception error) {
                    iCallBack.onFailed();
                }
            });
        }
    }

    /**
     * Fetches the theme list under method theme, with no credentials, and builds one ThemeInfo per
     * element of data.items through parseJSONObject. Here items is read with getJSONArray, so the
     * reply must hold it as a real array, not as JSON text. The method always returns a list:
     * empty on any failure, or holding the themes parsed before an element failed.
     */
    public static ArrayList<ThemeInfo> getThemeList() throws IOException {
        ArrayList<ThemeInfo> themeList = new ArrayList<>();
        HashMap<String, String> data = new HashMap<String, String>();

        data.put("method", "theme");
        NetworkUtils.generateSignatureNew(data);
        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    if(status.equals("success")) {
                        String strJsonObject = jsonObject.getString("data");
                        JSONObject subJsonObject = new JSONObject(strJsonObject);

                        if(subJsonObject.has("items")) {
                            JSONArray themeArray = subJsonObject.getJSONArray("items");
                            for(int i = 0; i < themeArray.length(); i++) {
                                ThemeInfo themeInfo = new ThemeInfo();
                                themeInfo.parseJSONObject(themeArray.getJSONObject(i));
                                themeList.add(themeInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return themeList;
    }

    /**
     * Requests a registration code for userInfo.phoneNumber under method mobile_reg. params is
     * sent by MHttpRequest, and it is empty unless NetworkUtils.generateSignature filled it from
     * data. Success is status equal to success.
     */
    public static boolean sendRegisterPhoneNumber(UserInfo userInfo) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("mobile", userInfo.phoneNumber);
        data.put("method", "mobile_reg");

        NetworkUtils.generateSignature(data, params);

        String rtn = MHttpRequest.sendDataByHttpPost(POST_URL, params);
        if(rtn != null){
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("status")){
                    String status = jsonObject.getString("status");
                    if(status.equals("success")){
                        return true;
                    }
                    else {
                        if(jsonObject.has("msg")) {
                            userInfo.errorMsg = jsonObject.getString("msg");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Finishes phone registration with the same method, mobile_reg, adding the password, the
     * device id and msgVerifyCode as checknum. On a data reply, readRegisterJsonObj copies the new
     * account's fields into userInfo.
     */
    public static boolean phoneCheckAndRegister(UserInfo userInfo, String msgVerifyCode) throws IOException {
        if (userInfo == null) {
            return false;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("mobile", userInfo.phoneNumber);
        data.put("password", userInfo.password);
        data.put("deviceid", CommUtils.getDeviceId());
        data.put("checknum", msgVerifyCode);
        data.put("method", "mobile_reg");
        NetworkUtils.generateSignatureNew(data);

        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if (rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("data")) {
                    JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                    readRegisterJsonObj(userInfo, dataObject);
                    return true;
                } else {
                    userInfo.errorMsg = jsonObject.getString("msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fetches the entry for one record id, sent as dataid, under method versionfolder. It always
     * returns a PullInfo. The fields keep their defaults when the request or the parse fails, and
     * a failure after s was read leaves the object partly filled. Here items is a single object,
     * not an array.
     */
    public static PullInfo getMailFolder(UserInfo userInfo, String subject) throws IOException {
        PullInfo pullInfo = new PullInfo();

        if(userInfo != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(userInfo.username));
            data.put("password", userInfo.password);
            data.put("dataid", subject);
            data.put("method", "versionfolder");
            NetworkUtils.generateSignatureNew(data);
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("data")) {
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                        if(dataObject.has("items")){
                            JSONObject itemsObject = new JSONObject(dataObject.getString("items"));
                            // Keys s, o and v are required, since getString and getLong throw when
                            // a key is absent; folder is optional.
                            pullInfo.dataId = itemsObject.getString("s");
                            pullInfo.operate = itemsObject.getString("o");
                            pullInfo.version = itemsObject.getLong("v");
                            if(itemsObject.has("folder")){
                                pullInfo.folder = itemsObject.getString("folder");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return pullInfo;
    }

    /**
     * The server's records older than version (all of them when version is 0), as PullInfo items.
     * Throws IOException("2400") when the server reports the account gone.
     */
    public static ArrayList<PullInfo> checkoutOldData(UserInfo userInfo, long version) throws IOException {
        return checkoutData(userInfo, version, "checkout_old");
    }

    /**
     * The server's records newer than version, as PullInfo items.
     */
    public static ArrayList<PullInfo> checkoutNewData(UserInfo userInfo, long version) throws IOException {
        return checkoutData(userInfo, version, "checkout_new");
    }

    /**
     * Items are read like getMailFolder's, from an array. A failed request or parse gives the
     * items read so far.
     */
    private static ArrayList<PullInfo> checkoutData(UserInfo userInfo, long version, String method) throws IOException {
        ArrayList<PullInfo> list = new ArrayList<PullInfo>();
        HashMap<String, String> data = new HashMap<String, String>();
        // userInfo must be non-null; the username is qualified by ChangeUsername.
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        // The version goes as its decimal text; for example, 0 becomes "0".
        data.put("version", String.valueOf(version));
        data.put("method", method);
        NetworkUtils.generateSignatureNew(data);
        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                // The code check comes before data is read. The IOException thrown here is not a
                // JSONException, so it leaves the try and reaches the caller instead of producing
                // a partial list.
                if(jsonObject.has("code") && jsonObject.getString("code").equals("2400")) {
                    throw new IOException("2400");
                }
                if(jsonObject.has("data")) {
                    JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                    // items is required once data exists; if it is absent, getString throws and
                    // the empty list is returned.
                    JSONArray itemsArray = new JSONArray(dataObject.getString("items"));
                    for(int i = 0; i < itemsArray.length(); i++) {
                        JSONObject itemObject = itemsArray.getJSONObject(i);
                        PullInfo pullInfo = new PullInfo();
                        pullInfo.dataId = itemObject.getString("s");
                        pullInfo.operate = itemObject.getString("o");
                        pullInfo.version = itemObject.getLong("v");
                        if(itemObject.has("folder")){
                            pullInfo.folder = itemObject.getString("folder");
                        }
                        list.add(pullInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Pushes the nickname under method userinfo. userInfo and nickname must be non-null, and an
     * empty nickname returns false locally without a request. Success is only status equal to
     * success. Nothing in userInfo is changed, and no errorMsg is set.
     */
    public static Boolean updateUserInfo(UserInfo userInfo) throws IOException {
        if (userInfo.nickname.equals("")) {
            return false;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        data.put("nickname", userInfo.nickname);
        data.put("method", "userinfo");
        NetworkUtils.generateSignatureNew(data);

        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if (rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status")) {
                    return (jsonObject.getString("status").equals("success")) ? true : false;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the collection options for a channel under method collect_config, with no credentials.
     * data must be an array of objects. Each object becomes a map holding only those of key, name
     * and icon that are present, so a map can be empty. The result is a raw ArrayList of these
     * maps: empty on a null body or a JSON error, or holding the entries read before an error.
     */
    public static ArrayList getCollectionConfig(String channel) throws IOException {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("channel", channel);
        data.put("method", "collect_config");
        NetworkUtils.generateSignatureNew(data);

        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        ArrayList<HashMap> rtnValues = new ArrayList<HashMap>();
        if (rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("data")) {
                    JSONArray itemsObject = jsonObject.getJSONArray("data");
                    for (int i = 0; i < itemsObject.length(); i++) {
                        JSONObject itemObject = (JSONObject) itemsObject.get(i);
                        HashMap<String, String> value = new HashMap<String, String>();
                        if (itemObject.has("key")) {
                            value.put("key", itemObject.getString("key"));
                        }
                        if (itemObject.has("name")) {
                            value.put("name", itemObject.getString("name"));
                        }
                        if (itemObject.has("icon")) {
                            value.put("icon", itemObject.getString("icon"));
                        }
                        rtnValues.add(value);
                    }

                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return rtnValues;
    }

    /**
     * Submits a URL for collection under the user's account. A null Url returns false without a
     * request, and a null channel is sent as weixin. Success is status equal to success, and
     * errorMsg is never set on failure.
     */
    public static Boolean postCollection(UserInfo userInfo, String Url, String channel) throws IOException {
        if (Url == null) {
            return false;
        }
        String postchannel = (channel == null) ? "weixin" : channel;

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        data.put("channel", postchannel);
        data.put("url", Url);
        data.put("method", "collect_url");
        NetworkUtils.generateSignatureNew(data);

        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if (rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Uploads jsonString under method asyn_mail. It catches every exception, including IOException
     * from the request, and returns false, so it declares none. A true result needs both a
     * top-level status of success and data.asyn equal to success.
     */
    public static Boolean updateJsonFile(UserInfo userInfo, String jsonString) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        data.put("str", jsonString);
        data.put("method", "asyn_mail");

        try {
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                    JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                    if(dataObject.has("asyn") && dataObject.getString("asyn").equals("success")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Refreshes profile fields under method getuserinfo, sending the username trimmed but not
     * through ChangeUsername. A data reply goes to readUserInfoJsonObj, which leaves username,
     * password, loginname and email as they were.
     */
    public static boolean getUserInfo(UserInfo userInfo) throws IOException {
        if(userInfo == null) {
            return false;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", userInfo.username.trim());
        data.put("password", userInfo.password);
        data.put("method", "getuserinfo");
        NetworkUtils.generateSignatureNew(data);

        String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if(jsonObject.has("data")) {
                    JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                    readUserInfoJsonObj(userInfo, dataObject);
                    return true;
                }
                else {
                    // A reply without data must carry msg; otherwise the JSONException is only
                    // printed and false is returned.
                    userInfo.errorMsg = jsonObject.getString("msg");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Copies each key present in dataObject into the matching UserInfo field and leaves the fields
     * for absent keys unchanged. Three keys differ from their field names: uid fills userid,
     * mobile fills phoneNumber and usersign fills secKey. It returns false for a null object or a
     * JSON error, but the callers here ignore the result, and fields copied before an error stay
     * set.
     */
    private static boolean readLoginJsonObj(UserInfo userInfo, JSONObject dataObject) {
        if(dataObject != null) {
            try {
                if(dataObject.has("uid")) {
                    userInfo.userid = dataObject.getString("uid");
                }

                if(dataObject.has("username")) {
                    userInfo.username = dataObject.getString("username");
                }

                if(dataObject.has("password")) {
                    // A reply with a password replaces the stored one, so later calls send
                    // whatever the server returned.
                    userInfo.password = dataObject.getString("password");
                }

                if(dataObject.has("loginname")) {
                    userInfo.loginname = dataObject.getString("loginname");
                }

                if(dataObject.has("email")) {
                    userInfo.email = dataObject.getString("email");
                }

                if(dataObject.has("nickname")) {
                    userInfo.nickname = dataObject.getString("nickname");
                }

                if(dataObject.has("mobile")) {
                    userInfo.phoneNumber = dataObject.getString("mobile");
                }

                if(dataObject.has("useremail")) {
                    userInfo.useremail = dataObject.getString("useremail");
                }

                if(dataObject.has("userwx")) {
                    userInfo.userwx = dataObject.getString("userwx");
                }

                if(dataObject.has("userqq")) {
                    userInfo.userqq = dataObject.getString("userqq");
                }

                if(dataObject.has("usersign")) {
                    userInfo.secKey = dataObject.getString("usersign");
                }

                if(dataObject.has("registerType")) {
                    // registerType arrives as text and is converted with Integer.valueOf; for
                    // example, "2" becomes 2.
                    userInfo.registerType = Integer.valueOf(dataObject.getString("registerType"));
                }

                // Of the four copiers, only this one reads headImg, so register, check and profile
                // replies never update it.
                if(dataObject.has("headImg")) {
                    userInfo.headImg = dataObject.getString("headImg");
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same copying as readLoginJsonObj without headImg; the replies to register and
     * phoneCheckAndRegister come through here.
     */
    private static boolean readRegisterJsonObj(UserInfo userInfo, JSONObject dataObject) {
        if(dataObject != null) {
            try {
                if(dataObject.has("uid")) {
                    userInfo.userid = dataObject.getString("uid");
                }

                if(dataObject.has("username")) {
                    userInfo.username = dataObject.getString("username");
                }

                if(dataObject.has("password")) {
                    userInfo.password = dataObject.getString("password");
                }

                if(dataObject.has("loginname")) {
                    userInfo.loginname = dataObject.getString("loginname");
                }

                if(dataObject.has("email")) {
                    userInfo.email = dataObject.getString("email");
                }

                if(dataObject.has("nickname")) {
                    userInfo.nickname = dataObject.getString("nickname");
                }

                if(dataObject.has("mobile")) {
                    userInfo.phoneNumber = dataObject.getString("mobile");
                }

                if(dataObject.has("useremail")) {
                    userInfo.useremail = dataObject.getString("useremail");
                }

                if(dataObject.has("userwx")) {
                    userInfo.userwx = dataObject.getString("userwx");
                }

                if(dataObject.has("userqq")) {
                    userInfo.userqq = dataObject.getString("userqq");
                }
                if(dataObject.has("usersign")) {
                    userInfo.secKey = dataObject.getString("usersign");
                }
                if(dataObject.has("registerType")) {
                    userInfo.registerType = Integer.valueOf(dataObject.getString("registerType"));
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Like readRegisterJsonObj without uid, so checkUserInfo and modifyPassword never change
     * userid.
     */
    private static boolean readCheckUserInfoJsonObj(UserInfo userInfo, JSONObject dataObject) {
        if(dataObject != null) {
            try {
                if(dataObject.has("username")) {
                    userInfo.username = dataObject.getString("username");
                }

                if(dataObject.has("password")) {
                    userInfo.password = dataObject.getString("password");
                }

                if(dataObject.has("loginname")) {
                    userInfo.loginname = dataObject.getString("loginname");
                }

                if(dataObject.has("email")) {
                    userInfo.email = dataObject.getString("email");
                }

                if(dataObject.has("nickname")) {
                    userInfo.nickname = dataObject.getString("nickname");
                }

                if(dataObject.has("mobile")) {
                    userInfo.phoneNumber = dataObject.getString("mobile");
                }

                if(dataObject.has("useremail")) {
                    userInfo.useremail = dataObject.getString("useremail");
                }

                if(dataObject.has("userwx")) {
                    userInfo.userwx = dataObject.getString("userwx");
                }

                if(dataObject.has("userqq")) {
                    userInfo.userqq = dataObject.getString("userqq");
                }
                if(dataObject.has("usersign")) {
                    userInfo.secKey = dataObject.getString("usersign");
                }

                if(dataObject.has("registerType")) {
                    userInfo.registerType = Integer.valueOf(dataObject.getString("registerType"));
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The narrowest of the four copiers: it copies only nickname, mobile, useremail, userwx,
     * userqq, usersign and registerType.
     */
    private static boolean readUserInfoJsonObj(UserInfo userInfo, JSONObject dataObject) {
        if(dataObject != null) {
            try {
                if(dataObject.has("nickname")) {
                    userInfo.nickname = dataObject.getString("nickname");
                }

                if(dataObject.has("mobile")) {
                    userInfo.phoneNumber = dataObject.getString("mobile");
                }

                if(dataObject.has("useremail")) {
                    userInfo.useremail = dataObject.getString("useremail");
                }

                if(dataObject.has("userwx")) {
                    userInfo.userwx = dataObject.getString("userwx");
                }

                if(dataObject.has("userqq")) {
                    userInfo.userqq = dataObject.getString("userqq");
                }
                if(dataObject.has("usersign")) {
                    userInfo.secKey = dataObject.getString("usersign");
                }

                if(dataObject.has("registerType")) {
                    userInfo.registerType = Integer.valueOf(dataObject.getString("registerType"));
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private static String ChangeUsername(String username) {
        String returnUsername = username;
        if (returnUsername.indexOf("@notes.example") < 0) {
            returnUsername += "@notes.example";
        }
        return returnUsername;
    }

    /**
     * Links a third-party account to the signed-in user under method bindthird. It sends the same
     * provider fields as loginOauth plus the qualified username and the password. It returns false
     * without a request when returnInfo or type is null. On a data reply it copies username,
     * loginname, userwx and userqq when present and returns true.
     */
    public static boolean bindOauth(UserInfo user, String returnInfo, String type, String openid, String unionid, String packageName) throws IOException {
        if(returnInfo != null && type != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", ChangeUsername(user.username));
            data.put("password", user.password);
            data.put("str", returnInfo);
            data.put("channel", type);
            data.put("method", "bindthird");
            data.put("openid", openid);
            data.put("pn", packageName);
            data.put("unionid", unionid);
            NetworkUtils.generateSignatureNew(data);

            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if(rtn != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rtn);
                    if(jsonObject.has("data")) {
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));

                        if(dataObject.has("username")){
                            user.username = dataObject.getString("username");
                        }
                        if(dataObject.has("loginname")){
                            user.loginname = dataObject.getString("loginname");
                        }
                        if(dataObject.has("userwx")){
                            user.userwx = dataObject.getString("userwx");
                        }
                        if(dataObject.has("userqq")){
                            user.userqq = dataObject.getString("userqq");
                        }
                        return true;
                    }
                    else {
                        user.errorMsg = jsonObject.getString("msg");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Fetches a notice for the package name under method sdk_notice. It returns an empty map when
     * there is no body or the status is not success. Any exception, including IOException from the
     * request, makes it return null, so null and an empty map mean different outcomes.
     */
    public static HashMap<String, String> getNotice(String packageName) {
        HashMap<String, String> hashMap = new HashMap<>();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("method", "sdk_notice");
        data.put("pn", packageName);
        try {
            NetworkUtils.generateSignatureNew(data);
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                    String strJsonObject = jsonObject.getString("data");
                    JSONObject dataObject = new JSONObject(strJsonObject);
                    // An absent or empty notice counts as no notice and still returns the empty
                    // map.
                    if (dataObject.has("notice") && !dataObject.getString("notice").equals("")) {
                        JSONObject noticeObj = new JSONObject(dataObject.getString("notice"));
                        // img, url and time are all required. If one is missing, getString throws
                        // and the method returns null instead of a partial map.
                        hashMap.put("img", noticeObj.getString("img"));
                        hashMap.put("url", noticeObj.getString("url"));
                        hashMap.put("time", noticeObj.getString("time"));
                    }
                }
            }

            return hashMap;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Deletes the account under method deleteuser, using the qualified username and the password.
     * The result is true only when status is success. Otherwise msg, if present, is copied into
     * errorMsg, and every exception is swallowed into false.
     */
    public static Boolean deleteUser(UserInfo userInfo) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("method", "deleteuser");
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        try {
            NetworkUtils.generateSignatureNew(data);
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                    return true;
                } else {
                    if(jsonObject.has("msg")){
                        userInfo.errorMsg = jsonObject.getString("msg");
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Same pattern as deleteUser under method unbinduser, with channel added to the request.
     */
    public static Boolean unbindUser(UserInfo userInfo, String channel) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("method", "unbinduser");
        data.put("channel", channel);
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        try {
            NetworkUtils.generateSignatureNew(data);
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                    return true;
                } else {
                    if(jsonObject.has("msg")){
                        userInfo.errorMsg = jsonObject.getString("msg");
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True only when status is success and data.bind equals yes. msg is copied into errorMsg
     * whenever it is present, including success replies where bind is not yes. Exceptions are
     * swallowed into false.
     */
    public static Boolean checkTemplateBindStatus(UserInfo userInfo) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("method", "checktemplatebind");
        data.put("username", ChangeUsername(userInfo.username));
        data.put("password", userInfo.password);
        try {
            NetworkUtils.generateSignatureNew(data);
            String rtn = OkHttpUtils.getInstance()._postAsString(POST_URL, data);
            if (rtn != null) {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                    String strJsonObject = jsonObject.getString("data");
                    JSONObject dataObject = new JSONObject(strJsonObject);
                    if (dataObject.has("bind") && dataObject.getString("bind").equals("yes")) {
                        return true;
                    }
                }
                if(jsonObject.has("msg")){
                    userInfo.errorMsg = jsonObject.getString("msg");
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Posts access_token, with unionid set to 1, to an external OAuth endpoint and passes the
     * returned union id string to onSuccess. It is the only call here that neither goes to
     * POST_URL nor runs generateSignatureNew.
     */
    public static void getTencentUnionID(String access_token, final ICallBack iCallback) {
        HashMap<String, String> data = new HashMap<>();
        data.put("access_token", access_token);
        data.put("unionid", "1");
        OkHttpUtils.getInstance().post("https://graph.qq.com/oauth2.0/me", data, new IOkHttpCallback() {

            @Override
            public void onSuccess(Response response, Object result) {
                String rtn = (String) result;
                // The body is wrapped in a function call, so the JSON is cut from just after the
                // first ( to just before the last ). For example, callback( {"unionid":"U1"} );
                // yields {"unionid":"U1"} with its surrounding spaces, which JSONObject accepts.
                if (rtn != null && rtn.startsWith("callback")) {
                    int startpos = rtn.indexOf("(") + 1;
                    int endpos = rtn.lastIndexOf(")");
                    String jsonString = rtn.substring(startpos, endpos);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        if (jsonObject.has("unionid")) {
                            String unionid = jsonObject.getString("unionid");
                            iCallback.onSuccess(unionid);
                            return;
                        }
                    } catch (Exception e) {

                    }
                    // Reached when the cut-out JSON lacks unionid or fails to parse.
                    iCallback.onFailed();
                }
            }

            @Override
            public void onFailure(Request request, Exception error) {
                iCallback.onFailed();
            }

            @Override
            public void onError(Response response, int code, Exception error) {
                // HTTP error responses are reported the same way as transport failures.
                iCallback.onFailed();
            }
        });
    }

    /**
     * Uploads the whole text of a local log file, with the app version, to LOG_URL under method
     * locallog. It returns null rather than false when the version is empty, and false when the
     * file does not exist. It returns true only when the reply's data reads as null; any other
     * reply, a null body or a JSON error gives false.
     */
    public static Boolean syncLocalLog(String logFilename) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String version = CommUtils.getVersion();
        if(version.equals("")) {
            return null;
        }

        File logFile = new File(logFilename);
        if(!logFile.exists()) {
            return false;
        }

        // The file is read in full into one form field, so its size sets the size of the request.
        String fileContent = FileUtils.getFileContent(logFilename);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("version", version);
        data.put("method", "locallog");
        data.put("data", fileContent);
        // As in sendRegisterPhoneNumber, params is what gets sent, and it holds only what
        // generateSignature placed in it from data.
        NetworkUtils.generateSignature(data, params);

        String rtn = MHttpRequest.sendDataByHttpPost(LOG_URL, params);
        if(rtn != null) {
            try {
                JSONObject jsonObject = new JSONObject(rtn);
                if (jsonObject.has("data")) {
                    String strValue = jsonObject.getString("data");
                    if (strValue == null || strValue.equals("null")) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
