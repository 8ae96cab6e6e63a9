/*
 * Uploads one zipped log file from a background service. onHandleIntent stores the "fileName"
 * extra in a field and then calls run, which reads that field. run POSTs a multipart form holding
 * the device id and the file Config.gameLogFile + fileName + ".zip" to a fixed URL. It then
 * records the outcome in AppActivity.info: logFail is set to 1 on failure and 0 on success.
 */
package org.cocos2dx.javascript.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Config;

public class UploadLogService extends IntentService {

    private String fileName;

    public UploadLogService(String name) {
        super(name);
    }

    /**
     * Android creates services through this no-argument constructor; the string only names the
     * worker thread.
     */
    public UploadLogService() {
        super("com.example.user.logtest.UploadLogService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // With no "fileName" extra this is null, and the path and part name are then built
            // with the text "null".
            fileName = intent.getStringExtra("fileName");
            run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 上传日志
     */
    public void run() {
        MediaType fileMediaType = MediaType.parse("File/*");

        OkHttpClient client = new OkHttpClient.Builder()
                //连接超时时间设置
                .connectTimeout(5, TimeUnit.SECONDS)
                //设置写入超时时间
                .writeTimeout(18, TimeUnit.SECONDS)
                //设置读取超时时间
                .readTimeout(18, TimeUnit.SECONDS).build();


        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("deviceid", Config.deviceId)
                .addFormDataPart("file", fileName + ".zip", RequestBody.create(fileMediaType, new File(Config.gameLogFile + fileName + ".zip")))
                .build();
        Request request = new Request.Builder()
                .url("http://api.sample-host.example/upload/uploadstatfile")
                .post(requestBody)
                .build();
        // execute blocks until the reply arrives, and IntentService runs it on its worker thread.
        // try-with-resources closes the response.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {

                logFail();  //如果日志发送失败,本地记录失败标志
                // isSuccessful is false outside codes 200 to 299. This exception is caught just
                // below, so logFail runs a second time with the same values.
                throw new IOException("Unexpected code " + response);
            } else {
                logSucess();
            }

        } catch (IOException e) {
            logFail();
            e.printStackTrace();
        }
    }

    //本地记录上传失败标志和文件名
    private void logFail() {
        // If AppActivity has not set info, the outcome is not recorded.
        if (AppActivity.info != null) {
            AppActivity.info.edit().putInt("logFail", 1).apply();
            AppActivity.info.edit().putString("fileName", Config.fileName).apply();
        }
    }

    //上传成功,标志设为0
    private void logSucess() {
        if (AppActivity.info != null) {
            AppActivity.info.edit().putInt("logFail", 0).apply();
        }
    }

}
