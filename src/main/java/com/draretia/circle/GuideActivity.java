/*
 * Shows a splash screen that, on each resume, starts two background tasks and then sends the user
 * on. One task stores the device's Android ID in preferences and creates the app database. The
 * other downloads a weather icon list and saves it through WeatherIconDao. If a login is saved and
 * "auto_login" is on, LoginHelper takes over; otherwise MainActivity opens after 1.5 seconds and
 * this screen closes. Both tasks send message 0 to the shared handler when they finish.
 */
package com.draretia.circle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.AppSQLiteHelper;
import com.draretia.circle.common.LoginHelper;
import com.draretia.circle.dao.WeatherIconDao;
import com.draretia.circle.entity.WeatherIcon;
import com.draretia.circle.util.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideActivity extends BaseActivity {
    private WeatherIconDao wDao;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_layout);
    }

    @Override
    @SuppressLint({"HandlerLeak"})
    protected void onResume() {
        super.onResume();
        // The DAO is rebuilt before InitIcons starts because that task saves the icons through it.
        this.wDao = new WeatherIconDao(this);
        new InitCity().execute(new Void[0]);
        new InitIcons().execute("http://api.avatardata.cn/WeatherWord/IconList?key=YOUR_API_KEY");
        // getBoolean defaults to true, so auto login applies when the preference was never stored.
        if (MyApp.getInstance().getLoginStatus() && MyApp.sp.getBoolean("auto_login", true)) {
            LoginHelper.getInstance().autoLogin(this);
        } else {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calling finish() after startActivity takes the splash off the back stack.
                    GuideActivity.this.startActivity(new Intent(GuideActivity.this.activity, MainActivity.class));
                    GuideActivity.this.finish();
                }
            }, 1500L);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) is swallowed; other keys and auto-repeats
        // get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    class InitCity extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // commit() writes synchronously, which is done here on the task's worker thread.
            GuideActivity.this.getSharedPreferences("PushService", MODE_PRIVATE).edit().putString("deviceID", Settings.Secure.getString(GuideActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID)).commit();
            try {
                AppSQLiteHelper.createDatabase(GuideActivity.this.activity);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            GuideActivity.this.handler.sendEmptyMessage(0);
        }
    }

    class InitIcons extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                String url = params[0];
                URL myURL = new URL(url);
                URLConnection ucon = myURL.openConnection();
                // The 10000 ms limit covers only connecting; no read timeout is set.
                ucon.setConnectTimeout(10000);
                InputStream is = ucon.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    int current = is.read();
                    if (current == -1) {
                        break;
                    }
                    baos.write(current);
                }
                // toString() decodes the bytes with the platform default charset.
                String body = baos.toString();
                is.close();
                baos.close();
                if (!TextUtils.isEmpty(body)) {
                    JSONObject jObject = new JSONObject(body);
                    // Only error_code 0 leads to reading the "result" array into WeatherIcon
                    // objects. Any other code, an empty body or any exception ends the task with
                    // null and nothing saved.
                    int code = jObject.getInt("error_code");
                    if (code == 0) {
                        JSONArray result_list = jObject.getJSONArray("result");
                        Type type = new TypeToken<List<WeatherIcon>>() {
                        }.getType();
                        List<WeatherIcon> icons = GsonUtil.jsonToList(result_list.toString(), type);
                        GuideActivity.this.wDao.save(icons);
                        return null;
                    }
                    return null;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Message 0 is sent whether or not any icons were saved.
            GuideActivity.this.handler.sendEmptyMessage(0);
        }
    }
}
