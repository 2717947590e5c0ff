/*
 * Runs a background loop that posts at most one "today's schedule" notification per day for
 * followed events. onStartCommand starts the loop only once. From 8 o'clock onward it calls
 * queryAndNotfiyScheduleToday every three hours. That method queries the event content provider
 * and passes the count and first row to notifyScheduleToday, which posts the notification and
 * records the date in default shared preferences. onDestroy clears the static flag and interrupts
 * the thread, which ends the loop.
 */
package com.quarera.lalala.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.quarera.lalala.R;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.StringUtils;

import java.util.Calendar;

public class NotificationService extends Service {
    private static final String TAG = "NotificationService";
    /**
     * Shared across starts; once the first start has set it, later onStartCommand calls don't
     * start another loop. onDestroy clears it and stops the loop.
     */
    private static boolean sIsThreadRun = false;
    /**
     * Only the thread started by this instance is kept, so onDestroy can interrupt it.
     */
    private Thread mThread;

    /**
     * Fixed notification id, so each new schedule notification replaces the previous one.
     */
    public static final int NOTIFICATION_FLAG_SCHEDULE = 10001;
    /**
     * Preference key holding the getTodayDate millis of the last posted notification.
     */
    private static final String LAST_NOTIFIY_DATE = "LAST_NOTIFIY_DATE";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!sIsThreadRun){
            sIsThreadRun = true;
            mThread = new Thread(){
                @Override
                public void run() {
                    while (true){
                        Calendar now = Calendar.getInstance();
                        // Before 8:00 nothing is queried; for example, a loop waking at 6:30
                        // sleeps again and next checks at 9:30.
                        if(now.get(Calendar.HOUR_OF_DAY) >= 8){
                            queryAndNotfiyScheduleToday();
                        }
                        try {
                            // 3*60*60*1000 = 10,800,000 ms between checks.
                            Thread.sleep(3*60*60*1000);//wait 3 hour
                        }catch (InterruptedException e){
                            LogUtils.LOGE(TAG,e);
                            return;
                        }
                    }
                }
            };
            mThread.start();
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsThreadRun = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    public void queryAndNotfiyScheduleToday() {
        long today = StringUtils.getTodayDate().getTime();
        // 24*60*60*1000 = 86,400,000 ms, so the query covers the half-open range [today, nextDay).
        long nextDay = today + 24*60*60*1000;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when nothing was stored, so the first run always queries.
        long last = prefs.getLong(LAST_NOTIFIY_DATE,0);
        // The stored value is the same getTodayDate value written after a notification, so once
        // written it equals today and blocks further queries until getTodayDate returns a later
        // value.
        if(last < today){
            Cursor cursor = getContentResolver().query(Acg.Event.CONTENT_URI,null,
                    "start_time>=? and start_time<? and relation=?",
                    new String[]{"" + today,""+ nextDay, ""+ ClubBean.Relation.FOLLOWER.ordinal()}, null);
            if(cursor!=null){
                if(cursor.getCount() >0){

                    int count = cursor.getCount();
                    // Only the first row is read; the other rows contribute only to the count.
                    if(cursor.moveToFirst()){

                        EventBean bean = EventBean.readFromDB(this,cursor);
                        notifyScheduleToday(count, bean);
                    }
                }
                cursor.close();
            }
        }
    }

    private void notifyScheduleToday(int count, EventBean bean) {
        // When the query finds no rows this method is never reached, so the date is not stored and
        // later loops query again.
        if(count > 0){
            String text;
            // One event uses the single-title string; two or more use the string that also takes
            // the count.
            if(count == 1){
                text = getString(R.string.a_notify_schedule_only_one,bean.title);
            }else{
                text = getString(R.string.a_notify_schedule_more,bean.title,count);
            }
            Intent intent = IntentUtils.getMainScheduleNotifyIntent(this);

            // Request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each post.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,101,
                    intent,PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(text).setContentTitle(text).setContentIntent(pendingIntent).setNumber(1).
                            getNotification();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_FLAG_SCHEDULE,notification);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Written only after notify, so a day is marked done only once a notification was
            // actually posted.
            prefs.edit().putLong(LAST_NOTIFIY_DATE, StringUtils.getTodayDate().getTime()).commit();
        }
    }

}
