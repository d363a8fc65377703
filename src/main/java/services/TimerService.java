package services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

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
        shutdownTime = shutdownTimeIntent * 60000L;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                shutdownTime = shutdownTime - 60000;

                if(!isStopService){
                    handler.postDelayed(this, 60000);
                    if(shutdownTime == 0){
                        System.exit(0);
                    }
                }
            }
        },60000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
