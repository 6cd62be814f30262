/*
 * Builds the multipart identity upload and sends it through HttpManager. Name, ID number and token
 * become text/plain parts; each of the three photo paths becomes an image/jpeg form part named
 * positive, negative or portrait, with the file's own name as filename. The subscriber gets the
 * server's BaseResponse.
 */
package com.evrinix.recovery.http;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VerifyProvider {
    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    /**
     * 上传身份信息：姓名、身份证号、token（可为空）和三张照片
     */
    public static void postPInfoToServer(String name, String idNo, String token, HttpSubScriber<BaseResponse> subscriber,
                                         String positivePath, String negativePath, String portraitPath) {
        HttpManager.toSubscribe(HttpManager.getApiService().postIdCard(
                RequestBody.create(TEXT, name),
                RequestBody.create(TEXT, idNo),
                token == null ? null : RequestBody.create(TEXT, token),
                imagePart("positive", positivePath),
                imagePart("negative", negativePath),
                imagePart("portrait", portraitPath)), subscriber);
    }

    private static MultipartBody.Part imagePart(String name, String path) {
        // The file is read only when the body is written, so a missing file fails the request on
        // the io thread and reaches onError instead of throwing here.
        File file = new File(path);
        return MultipartBody.Part.createFormData(name, file.getName(), RequestBody.create(JPEG, file));
    }
}
