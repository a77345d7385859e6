// Stand-in for Umeng social (com.umeng.socialize): the Weibo share callback Activity; it does nothing here.
package com.umeng.socialize.media;

import android.app.Activity;

/**
 * An empty Activity, unlike the Umeng class, which receives the Weibo share response.
 */
public class WBShareCallBackActivity extends Activity {
}
