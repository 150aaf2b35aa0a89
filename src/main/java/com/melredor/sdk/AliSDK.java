/*
 * Bridges the game's MLSDK layer to the UC game SDK. initSDK reads ids and the debug flag from
 * MLSDKParams, installs a listener on MLSDK and registers eventReceiver before asking UCGameSdk to
 * initialize. UC events come back through the annotated handlers, which forward init, login,
 * logout and account-switch results to MLSDK and update the shared flags isInited, isExcLogin,
 * isSwithAccount and sidToken. login defers itself until initialization succeeds, and an account
 * switch completes only when MLSDK later delivers an auth result to the listener. pay and
 * submitExtraData turn game data into SDKParams for UC.
 */
package com.melredor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.melredor.MelreDorPay;
import com.melredor.sdk.verify.MelreDorToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AliSDK {
    private Activity activity;
    //初始化参数
    private boolean isInited;   //是否初始化过
    private int gameId;         //应用id
    private int cpId;
    private boolean debug;       //是否是debug模式
    private String orientation;

    private boolean isExcLogin; //初始化完成后是否需要执行登录


    private static AliSDK instance;

    /**
     * Lazily creates the shared instance on the first call; every later call returns that same
     * object, so all flags below are process-wide.
     */
    public static AliSDK getInstance(){
        if(instance==null){
            instance=new AliSDK();
        }
        return instance;
    }

    /**
     * Copies the UC game id, cp id, debug flag and screen orientation from the MLSDK parameter
     * keys into fields before any UC call uses them.
     */
    private void parseSDKParams(MLSDKParams sdkParams){
        gameId=sdkParams.getInt("UCGameId");
        cpId=sdkParams.getInt("UCCpId");
        debug=sdkParams.getBoolean("UCDebugMode");
        orientation=sdkParams.getString("ali_screen_orientation");
    }

    public void initSDK(MLSDKParams sdkParams) {
        parseSDKParams(sdkParams);
        // Stores the MLSDK context, but the UC calls in this class fetch it again from MLSDK
        // rather than reading this field.
        activity = MLSDK.getInstance().getContext();
        try {
            MelreDorListener mMelreDorListener = new MelreDorListener() {
                @Override
                public void onAuthResult(MelreDorToken authResult) {
                    // Acts only while an account switch started by the event 23 handler is
                    // pending. The flag is cleared first, so any later auth result is not reported
                    // to UC a second time.
                    if(AliSDK.this.isSwithAccount){
                        AliSDK.this.isSwithAccount=false;
                        // On success UC gets the stored sid, success true and the SDK user id as
                        // account_id.
                        if (authResult.isSuc()) {
                            SDKParams data = new SDKParams();
                            data.put("sid", sidToken);
                            data.put("success", true);
                            Log.d(TAG,"sdk userId:"+authResult.getSdkUserID());
                            data.put("account_id", authResult.getSdkUserID());
                            try {
                                // Both UC exceptions are caught and ignored, so a failed switch
                                // callback gives no signal to the caller.
                                UCGameSdk.defaultSdk().switchAccountCallback(MLSDK.getInstance().getContext(), data);
                            } catch (AliNotInitException e) {
                            } catch (AliLackActivityException e) {
                            }
                        } else {
                            // On failure the same sid is sent back with success false and an empty
                            // account_id.
                            SDKParams data = new SDKParams();
                            data.put("sid", sidToken);
                            data.put("success", false);
                            Log.d(TAG,"sdk userId:"+authResult.getSdkUserID());
                            data.put("account_id", "");
                            try {
                                UCGameSdk.defaultSdk().switchAccountCallback(MLSDK.getInstance().getContext(), data);
                            } catch (AliNotInitException e) {
                            } catch (AliLackActivityException e) {
                            }
                        }
                    }
                }

                @Override
                public void onResult(int code, String msg) {

                }

                @Override
                public void onInitResult(MLInitResult initResult) {

                }

                @Override
                public void onPayResult(MLPayResult payResult) {

                }

                @Override
                public void onSwitchAccount(Map info) {
                    Log.d(TAG,"sdk onSwitchAccount");
                }

                @Override
                public void onSwitchAccount() {

                }

                @Override
                public void onLoginResult(Map info) {
                }

                @Override
                public void onScreenCapturer(IScreenCapturerCallBack iScreenCapturerCallBack) {

                }

                @Override
                public void onLogout() {

                }

                @Override
                public void onCustomData(String s) {

                }

                @Override
                public Bitmap onBitmap() {
                    return null;
                }
            };
            // Replaces the listener MLSDK holds, so each initSDK call installs a fresh one,
            // including the call that login makes.
            MLSDK.getInstance().setSDKListener(mMelreDorListener);
            ParamInfo gameParamInfo =new ParamInfo();
            gameParamInfo.setGameId(gameId);
            SDKParams params = new SDKParams();
            params.put("gameParams", gameParamInfo);
            params.put("debugMode",debug);
            // The receiver is registered before initSdk so that the init success or failure event
            // can reach it.
            UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
            UCGameSdk.defaultSdk().initSdk(MLSDK.getInstance().getContext(),params);
        } catch (AliLackActivityException e) {
            Log.e(TAG, "AliLackActivityException:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void login(){
        Log.d(TAG,"uc login:"+isInited);
        // Before init succeeds, login only records the request in isExcLogin and starts init. The
        // event 1 handler then clears the flag and calls login again, and that call goes straight
        // to UCGameSdk.
        if(!isInited){
            isExcLogin=true;
            initSDK(MLSDK.getInstance().getSDKParams());
        }else{
            try {
                UCGameSdk.defaultSdk().login(MLSDK.getInstance().getContext(),null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout(){
        try {
            UCGameSdk.defaultSdk().logout(MLSDK.getInstance().getContext(),null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }


    /**
     * Delegates order creation to MelreDorPay without any UC call; the activity parameter shadows
     * the field of the same name.
     */
    public void toChannelPayExt(Activity activity,MLPayParams payParams,Map info){
        MelreDorPay.getInstance().toGetOrder(activity,payParams,info);
    }

    public void exitSDK(){
        try {
            UCGameSdk.defaultSdk().exit(MLSDK.getInstance().getContext(),null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * isSwithAccount is set by the event 23 handler and consumed by the listener's onAuthResult.
     * sidToken keeps the sid that UC sent with that request.
     */
    private boolean isSwithAccount=false;
    private String sidToken=null;

    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            MLSDK.getInstance().onResult(1,"init success");
            // isInited becomes true only here, so each login call made before this event calls
            // initSDK again.
            isInited=true;
            Log.d(TAG,"success data:");
            if(isExcLogin){
                isExcLogin=false;
                login();
            }
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            MLSDK.getInstance().onResult(2,"init failed");
            Log.e(TAG, "Fail data:" + data);
        }

        /**
         * 登录成功，开发者应该在这个方法中获取用户的sid
         *
         * @param data 登录成功时返回用户sid
         */
        @Subscribe(event = 4)
        private void onLoginSucc(String data) {
            Log.e("sid","ssss:");
            // The sid from UC is wrapped in a map under the key sid and handed to MLSDK to finish
            // the login.
            Map<String,String> values=new HashMap<>();
            values.put("sid",data);
            isExcLogin=false;
            MLSDK.getInstance().onLoginResult(values);

        }

        /**
         * 登录失败
         *
         * @param msg 登录错误信息
         */
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            Log.e(TAG, "Fail msg:" + msg);
            MLSDK.getInstance().onResult(5,"login failed."+msg);
        }

        /**
         * 注销成功
         */
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            MLSDK.getInstance().onLogout();
        }

        /**
         * 注销失败
         */
        @Subscribe(event = 14)
        private void onLogoutFailed() {
        }

        /**
         * 退出游戏
         *
         * @param data 退出时返回的参数
         */
        @Subscribe(event = 15)
        private void onExit(String data) {
            // Finishes the MLSDK activity and then ends the whole process with status 0.
            MLSDK.getInstance().getContext().finish();
            System.exit(0);
        }

        /**
         * 取消退出游戏
         *
         * @param data 退出时返回的参数
         */
        @Subscribe(event = 16)
        private void onExitCanceled(String data) {
        }

        /**
         * 下单成功
         *
         * @param data 返回的订单信息
         */
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo data) {
        }

        /**
         * 支付界面退出
         *
         * @param data 支付界面退出时返回的订单信息
         */
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo data) {

        }
        /**
         * SDK侧切换账号回调监听事件
         *
         */
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String data) {
            // Keeps the sid and marks a switch as pending before telling MLSDK. The switch is
            // answered to UC only later, in the listener's onAuthResult.
            AliSDK.this.sidToken= data;
            AliSDK.this.isSwithAccount=true;
            Log.d("onAccountSwitchRequest sid","ssss:");
            Map<String,String> values=new HashMap<>();
            values.put("sid",AliSDK.this.sidToken);
            isExcLogin=false;
            MLSDK.getInstance().onSwitchAccount(values);
        }
    };

    public void submitExtraData(final MLUserExtraData data) {
        if(data==null){
            Log.d("UCGameSDK","submitExtraData....null");
            return;
        }
        // Data is uploaded only for a non-empty map whose eventName is createRole, enterGame or
        // upgrade and whose roleId is non-empty; anything else returns silently.
        if(data.getMapUserExtraData()!=null&&data.getMapUserExtraData().size()>0){
            Map<String,String> extraData=data.getMapUserExtraData();
            Log.d("UCGameSDK","提交游戏扩展数据ing...."+extraData.get("roleId"));
            String eventName=extraData.get("eventName");
            if(TextUtils.isEmpty(eventName)){
                return;
            }
            if(eventName.equals("createRole")||eventName.equals("enterGame")||eventName.equals("upgrade")){
                try {
                    SDKParams params = new SDKParams();
                    //角色ID为空则不上传
                    if(TextUtils.isEmpty(extraData.get("roleId"))){
                        return;
                    }
                    params.put("roleId",extraData.get("roleId"));
                    //角色名称
                    if(!TextUtils.isEmpty(extraData.get("roleName"))){
                        params.put("roleName", extraData.get("roleName"));
                    }
                    //服务器ID
                    if(!TextUtils.isEmpty(extraData.get("serverId"))){
                        // The game's serverId and serverName are sent under UC's zoneId and
                        // zoneName keys.
                        params.put("zoneId", extraData.get("serverId"));
                    }
                    //服务器名称
                    if(!TextUtils.isEmpty(extraData.get("serverName"))){
                        params.put("zoneName", extraData.get("serverName"));
                    }
                    //角色等级
                    String roleLevel=extraData.get("roleLevel");
                    if(!TextUtils.isEmpty(roleLevel)){
                        // Long.valueOf throws NumberFormatException on a non-numeric level; the
                        // outer catch prints it, and nothing is uploaded.
                        params.put("roleLevel",Long.valueOf(roleLevel));
                    }
                    //角色创建时间，超过10位视为毫秒并转换为秒
                    String rc=extraData.get("roleCTime");
                    if(!TextUtils.isEmpty(rc)){
                        Log.d("roleCTime=====","roleCTime   "+extraData.get("roleCTime"));
                        long roleCTime;
                        // A value longer than 10 digits is treated as milliseconds, so
                        // "1234567890123" becomes 1234567890 seconds, while "1234567890" is kept
                        // as is.
                        if(rc.length()>10){
                            roleCTime=Long.valueOf(rc)/1000;
                        }else{
                            roleCTime=Long.valueOf(rc);
                        }
                        params.put("roleCTime",roleCTime);
                    }

                    // Reached only after every optional field has parsed, so a bad number anywhere
                    // skips the whole upload.
                    UCGameSdk.defaultSdk().submitRoleData(MLSDK.getInstance().getContext(), params);
                    Log.d("UCGameSDK", "提交游戏扩展数据功能调用成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Shared by all callers of isFastClick and starting at 0, so the first call always passes.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 500;
    public void pay(final MLPayParams payParams){
        try{
            MelreDorToken ucUtoken = MLSDK.getInstance().getUToken();
            if(ucUtoken==null){
                Toast.makeText(MLSDK.getInstance().getContext(),"登录失效，请重新登录",Toast.LENGTH_SHORT).show();
                return;
            }
            // isFastClick returns true when at least 500 ms have passed, and pay goes on only in
            // that case; quicker repeats get a toast and stop.
            if (!isFastClick()) {
                Toast.makeText(MLSDK.getInstance().getContext(),"操作太频繁，请稍后重试",Toast.LENGTH_SHORT).show();
                return;
            }

            // accountId comes from the JSON extension of the current token. A missing key throws
            // JSONException, which is caught below and reported as code 11.
            String accountId = new JSONObject(ucUtoken.getExtension()).getString("accountId");

            // The game must put a precomputed sign and amount into the pay extension JSON; both
            // are passed through unchanged, with signType MD5.
            String signJsonStr=payParams.getExtension();
            JSONObject jsonObject=new JSONObject(signJsonStr);
            String sign=jsonObject.getString("sign");
            String amount=jsonObject.getString("amount");
            Log.d(TAG,"sign: "+sign);

            SDKParams params = new SDKParams();
            params.put("amount", amount);
            params.put("cpOrderId", payParams.getOrderID());
            params.put("accountId", accountId);
            params.put("signType", "MD5");
            params.put("sign", sign);
            UCGameSdk.defaultSdk().pay(MLSDK.getInstance().getContext(), params);
        }catch (Exception e){
            // Every failure in pay, from JSON parsing to the UC call, is reported to MLSDK as
            // result code 11 with the exception message.
            MLSDK.getInstance().onResult(11,e.getMessage());
            e.printStackTrace();
        }
    }

    // 距上次调用达到最小间隔时返回true
    public static boolean isFastClick(){
        long currentClickTime=System.currentTimeMillis();
        boolean flag=(currentClickTime-lastClickTime>=MIN_CLICK_DELAY_TIME);
        // lastClickTime is updated even on a refused call. With calls at 0, 300 and 600 ms, the
        // second and third are both refused, because each is measured from the call just before
        // it.
        lastClickTime=currentClickTime;
        return flag;
    }

    protected static final String TAG = "AliSDK";
}
