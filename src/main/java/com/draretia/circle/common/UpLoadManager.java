/*
 * Uploads a list of files to the attachment endpoint and hands the server's result strings to a
 * listener once every file has succeeded. startAll sends all requests at once, and startOneByOne
 * sends the next file only after the previous one succeeds. Each start creates the Handler that
 * upLoad's callback posts each returned dataResult to. The handler counts results and, at size,
 * dismisses the shared progress dialog and calls the listener.
 */
package com.draretia.circle.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpLoadManager {
    private List<File> fileList;
    /**
     * Collects dataResult strings in the order their messages reach the handler; this same list,
     * not a copy, goes to the listener.
     */
    private List<String> mPaths = new ArrayList<>();
    private Context context;
    private FinishUpLoaderListener finishUpLoaderListener;
    /**
     * Nothing resets count or mPaths, so a second start on the same instance continues from the
     * earlier totals.
     */
    private int count;
    private int size;
    private ProgressDialog pdDialog;
    private Handler handler;

    /**
     * @param fileList 需要上传的文件列表
     */
    public UpLoadManager(Context context, List<File> fileList, FinishUpLoaderListener finishUpLoaderListener) {
        this.context = context;
        this.fileList = fileList;
        // With an empty list, startAll sends no request, so the listener is not called.
        size = fileList.size();
        this.finishUpLoaderListener = finishUpLoaderListener;
    }

    public void startAll() {
        // Handler() binds to the calling thread's Looper, so a start method has to be called on a
        // thread that has one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                count++;
                String filePath = (String) msg.obj;
                mPaths.add(filePath);
                // The listener fires only after size successes. A failed request or a respCode
                // other than "1" posts no message, so completion never comes.
                // Those cases close the dialog instead.
                if (count == size) {
                    if (pdDialog != null) {
                        pdDialog.dismiss();
                    }
                    finishUpLoaderListener.onFinishUpLoader(mPaths);
                }
            }
        };
        // Not cancelable, so only completion, onFailure, a respCode other than "1" or a parse
        // error closes the dialog.
        pdDialog = ProgressDialog.show(context, "", "正在上传附件，请稍后……", true, false);
        // Requests run at once, so mPaths follows response order, not fileList order.
        for (File f : fileList) {
            upLoad(f);
        }
    }

    public void startOneByOne() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                count++;
                String filePath = (String) msg.obj;
                mPaths.add(filePath);
                if (count == size) {
                    if (pdDialog != null) {
                        pdDialog.dismiss();
                    }
                    finishUpLoaderListener.onFinishUpLoader(mPaths);
                } else {
                    // After the increment, count is the index of the next file: with three files,
                    // messages one and two send files 1 and 2, and the third reaches size.
                    upLoad(fileList.get(count));
                }
            }
        };
        pdDialog = ProgressDialog.show(context, "", "正在上传附件，请稍后……", true, false);
        // On a fresh instance count is 0; an empty list makes get throw IndexOutOfBoundsException
        // after the dialog is shown.
        upLoad(fileList.get(count));
    }

    private void upLoad(final File file) {
        HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
        RequestParams params = new RequestParams();
        // Sent as a multipart body part named "attachmentFile".
        params.addBodyParameter("attachmentFile", file);
        httpUtils.send(
                HttpRequest.HttpMethod.POST,
                NetConstant.UP_LOAD_APPLY,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        if (pdDialog != null) {
                            pdDialog.dismiss();
                        }
                        CommonUtils.showToast(context, "网络错误，上传失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        try {

                            JSONObject jb = new JSONObject(arg0.result);

                            String respCode = jb.getString("respCode");

                            // A missing respCode or dataResult makes getString throw, which ends
                            // in the catch below.
                            if ("1".equals(respCode)) {
                                Message msg = Message.obtain();
                                // Posted through handler rather than counted here, so counting and
                                // the listener run on the handler's thread.
                                msg.obj = jb.getString("dataResult");
                                handler.sendMessage(msg);
                            } else if (pdDialog != null) {
                                pdDialog.dismiss();
                            }
                        } catch (Exception e) {
                            if (pdDialog != null) {
                                pdDialog.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Receives one dataResult string per file.
     */
    public interface FinishUpLoaderListener {
        void onFinishUpLoader(List<String> imagePathList);
    }
}
