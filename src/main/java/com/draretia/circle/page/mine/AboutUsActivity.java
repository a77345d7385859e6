/*
 * Shows the installed version name and asks the server for the latest version as soon as the
 * screen is created. When the server's version is higher, an update mark appears and tapping the
 * version row opens a dialog. Choosing to update reuses a cached APK if its package name and
 * signatures match the installed app. Otherwise it downloads a .tmp file, reports progress through
 * NotificationHelper, changes file modes, renames the file to the APK path and checks it again.
 * The fields newVersion, apkName, baseUrl, file and isNew are set only by a successful version
 * response, and the dialog and download code read them later.
 */
package com.draretia.circle.page.mine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.NotificationHelper;
import com.draretia.circle.common.UpdateManager;
import com.draretia.circle.library.dialog.AlertView;
import com.draretia.circle.library.dialog.OnItemClickListener;
import com.draretia.circle.util.AppUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {
    /**
     * Fields marked with ViewInject are filled by ViewUtils.inject in onCreate, so they are null
     * before that call.
     */
    @ViewInject(R.id.curVerName)
    private TextView curVerName;
    @ViewInject(R.id.tv_new)
    private TextView tv_new;
    @ViewInject(R.id.iv_iconNext)
    private ImageView iv_iconNext;
    @ViewInject(R.id.mostNew)
    private TextView mostNew;

    /**
     * Expected path of the downloaded APK for newVersion; it is set only when an update is found,
     * so showUpdateDialog relies on getNewVersion having succeeded first.
     */
    private File file;
    private NotificationHelper mNotificationHelper;

    private String oldVersion;
    private String newVersion;
    private String apkName;
    private String baseUrl;
    /**
     * Final APK path for the running download; chmod renames the finished temporary file to it,
     * and onSuccess then checks the file at this path.
     */
    private String newFile;
    /**
     * Stays false until the server reports a higher version, which keeps the version row from
     * opening the dialog.
     */
    private boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Injection must follow setContentView, because the annotated views are looked up in that
        // layout.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        // The helper must exist before the update dialog or any download callback uses it.
        mNotificationHelper = new NotificationHelper(this);
        oldVersion = AppUtils.getVersionName(this);
        curVerName.setText(oldVersion);
        getNewVersion();
    }

    /**
     * 获取最新的版本号 apkName baseUrl
     */
    private void getNewVersion() {
        String url = NetConstant.UPDATE_VERSION;
        HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String error) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    JSONObject jb = new JSONObject(response.result);
                    String respCode = jb.getString("respCode");
                    // Any respCode other than "1" is ignored and leaves both version labels
                    // hidden.
                    if ("1".equals(respCode)) {
                        JSONObject jsonObject = jb.getJSONObject("dataResult");
                        newVersion = jsonObject.getString("newVercode");
                        apkName = jsonObject.getString("apkName");
                        baseUrl = jsonObject.getString("baseUrl");
                        // The server's newVercode and the installed version name are compared part
                        // by part as numbers; only a result above zero offers an update.
                        if (UpdateManager.compareVersion(newVersion, oldVersion) > 0) {
                            isNew = true;
                            tv_new.setVisibility(View.VISIBLE);
                            iv_iconNext.setVisibility(View.VISIBLE);
                            // Same cache path that downLoadApk assigns to newFile, so a finished
                            // earlier download of this version is found here on a later visit.
                            file = new File(activity.getCacheDir().getAbsoluteFile() + File.separator + "Downloads" + File.separator + "circle_" + newVersion + ".apk");

                        } else {
                            mostNew.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @OnClick({R.id.back, R.id.layout_updateVersion, R.id.aboutApp})
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        // 当前版本
        case R.id.layout_updateVersion:
            // With no known newer version the tap does nothing.
            if (isNew)
                showUpdateDialog();
            break;
        case R.id.aboutApp:
            IntentUtil.start_activity(activity, AboutAppActivity.class);
            break;
        }
    }

    /*
     * 更新弹窗
     */
    private void showUpdateDialog() {
        new AlertView("最新版本：" + newVersion, null, null, new String[] { "以后再说", "立即更新" }, null, activity, AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object obj, int position) {
                        switch (position) {
                        // Position 1 is the second button, the update choice; position 0 only
                        // closes the dialog.
                        case 1:
                            // A cached file is reused only when it exists and passes the package
                            // and signature check; otherwise it is fetched again from baseUrl plus
                            // apkName.
                            if (!file.exists() || !hasSameSignature(file)) {
                                // 下载文件，在通知栏显示通知进度，下载完毕后替换应用
                                String url = "http://" + baseUrl + "/" + apkName;
                                downLoadApk(url);
                            } else {
                                mNotificationHelper.notifyDownloadFinish(file);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }).show();
    }

    /*
     * 下载文件，在通知栏显示文件下载进度，下载完进行安装
     */
    private void downLoadApk(String url) {
        HttpUtils http = XutilsHttpClient.getInstance(activity);
        // The download goes to a versionName.tmp file first, so a partial file never sits at the
        // APK path that showUpdateDialog checks.
        String tmpFile = getDownfilePath(newVersion);
        newFile = activity.getCacheDir().getAbsoluteFile() + File.separator + "Downloads" + File.separator + "circle_" + newVersion + ".apk";
        http.download(url, tmpFile, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // The ratio is kept to 8 decimal places with half-even rounding and then scaled to
                // a percent; for example total 2,000,000 and current 500,000 give 0.25, sent as
                // 25.0.
                if (current != 0) {
                    BigDecimal bdTotal = new BigDecimal(total);
                    BigDecimal percent = new BigDecimal(current).divide(bdTotal, 8, BigDecimal.ROUND_HALF_EVEN);
                    float per = percent.floatValue();
                    mNotificationHelper.refreshProgress(per * 100);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> fileResponseInfo) {
                // chmod also renames the temporary file to newFile, so the APK is read from
                // newFile after this call, not from the result file.
                chmod(fileResponseInfo.result);
                File apk = new File(newFile);
                // A file whose package name or signatures differ from the installed app is deleted
                // and reported as a failed download.
                if (hasSameSignature(apk)) {
                    mNotificationHelper.notifyDownloadFinish(apk);
                } else {
                    apk.delete();
                    CommonUtils.showToast(activity, "下载失败");
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                CommonUtils.showToast(activity, "下载失败");
            }
        });
    }

    /**
     * Returns true only when the archive can be parsed, has at least one signature, declares this
     * app's package name, and has a signature array equal in length and order to the installed
     * app's; every null, empty or unknown-package case returns false.
     */
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) {
                return false;
            }
            return activity.getPackageName().equals(archive.packageName) && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the temporary path in the cache Downloads folder, deletes a leftover file of the same
     * name or else creates the folder, and returns the path.
     */
    private String getDownfilePath(String versionName) {
        String dir = activity.getCacheDir().getAbsoluteFile() + File.separator + "Downloads" + File.separator + versionName + ".tmp";
        File file = new File(dir);
        if (file.exists()) {
            file.delete();
        } else {
            // mkdirs runs only when the file is absent; if the file existed, its folder already
            // exists.
            file.getParentFile().mkdirs();
        }
        return dir;
    }

    /**
     * Uses the chmod command to set the parent folder to 705 (others may read and enter it) and
     * the file to 604 (others may read it), then renames the file to newFile.
     */
    private void chmod(File apkFile) {
        String cm = "chmod";
        String str705 = "705";
        String str604 = "604";
        String[] parentFolderMod = new String[] { cm, str705, apkFile.getParent() };
        exec(parentFolderMod);
        String[] apkFileMod = new String[] { cm, str604, apkFile.getAbsolutePath() };
        exec(apkFileMod);
        File file = new File(apkFile.getAbsolutePath());
        file.renameTo(new File(newFile));
    }

    /**
     * Reads all of standard error, then appends a newline, then all of standard output, and
     * returns them as one string; on an exception the result stays empty, and chmod ignores the
     * returned text.
     */
    private String exec(String[] cmd) {
        String result = "";
        ProcessBuilder pb = new ProcessBuilder(cmd);
        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;
        try {
            int read = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = pb.start();
            errIs = process.getErrorStream();
            while ((read = errIs.read()) != -1) {
                baos.write(read);
            }
            baos.write("\n".getBytes());
            inIs = process.getInputStream();
            while ((read = inIs.read()) != -1) {
                baos.write(read);
            }
            byte[] data = baos.toByteArray();
            result = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errIs != null) {
                    errIs.close();
                }
                if (inIs != null) {
                    inIs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The process is destroyed in every case, after its streams have been closed.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
