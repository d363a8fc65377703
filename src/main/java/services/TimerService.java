/*
 * Runs a minute-by-minute countdown that ends the whole process with System.exit when it reaches
 * zero. Each request cancels pending ticks on the static handler first, so the latest request
 * replaces any earlier countdown.
 */
package services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

public class TimerService extends IntentService {

    private static long shutdownTime;
    private static boolean isStopService;

    private static Handler handler = new Handler();

    public TimerService() {
        super("TimerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int shutdownTimeIntent = intent.getIntExtra("shutdownTime",0);
        isStopService = intent.getBooleanExtra("isStopService", false);
        // The extra is in minutes: 3 becomes 180,000 ms, and after three ticks it is exactly 0. A
        // value of 0 drops to −60,000 on the first tick and never equals zero.
        shutdownTime = shutdownTimeIntent * DateUtils.MINUTE_IN_MILLIS;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                shutdownTime = shutdownTime - DateUtils.MINUTE_IN_MILLIS;

                // With isStopService set, the tick decrements once and does not repost, ending the
                // countdown.
                if(!isStopService){
                    handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
                    if(shutdownTime == 0){
                        System.exit(0);
                    }
                }
            }
        },DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
