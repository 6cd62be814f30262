/*
 * Response model for an identity-card check. It adds a return code and message, the card holder's
 * fields, and a nested VerifyInfo to BaseResponse.
 */
package com.evrinix.recovery.bean;

import com.google.gson.annotations.SerializedName;
import com.evrinix.recovery.http.BaseResponse;

public class IDVerifyBean extends BaseResponse {
    public String retCode;
    public String retMsg;
    /**
     * Maps the JSON key "legality" onto verifyInfo; the other fields use their own names as keys.
     */
    @SerializedName("legality")
    public VerifyInfo verifyInfo;
    //身份证地址
    public String address;
    //姓名
    public String name;
    //身份证号码
    public String id_card_number;
    //性别
    public String gender;
    public class VerifyInfo {
        //屏摄判定
        public String Screen;
        //身份证照片判定
        public String IDPhoto;
        //复印件判定
        public String Photocopy;
        //二次编辑判定
        public String Edited;
        //临时身份证判定
        public String TemporaryIDPhoto;

    }

}
