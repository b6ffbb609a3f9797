/*
 * Keeps a started service running while print jobs are pending: once created, it polls the
 * PrintManager's job list on a single background thread and stops itself when no job has been seen
 * in an active state for longer than the threshold. PrintHelper starts it before each print call.
 * Repeated starts reuse the running instance, so the poll is scheduled only once per instance.
 * Binding is not supported.
 */
package com.obnomex.util.print;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PrintJobMonitorService extends Service implements Runnable
{

    private PrintManager 				printManager = null;
    private ScheduledExecutorService    scheduler = Executors.newSingleThreadScheduledExecutor();
    private long                        lastActiveTime = SystemClock.elapsedRealtime();


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // The first check runs after three seconds and then every three seconds, and run()
        // executes on the scheduler thread rather than the main thread.
        this.scheduler.scheduleAtFixedRate(this, 3, 3, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy()
    {
        this.scheduler.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run()
    {
        List<PrintJob> jobs = null;
        PrintJob job = null;
        boolean isActive = false;

        jobs = printManager.getPrintJobs();
        for(int i=0; i<jobs.size(); i++)
        {
            job = jobs.get(i);

            // Created, queued or started jobs refresh the timestamp, while jobs in any other state
            // do not.
            isActive = job.getInfo().getState() == PrintJobInfo.STATE_CREATED ||
                    job.isQueued() || job.isStarted();
            if(isActive)
                lastActiveTime = SystemClock.elapsedRealtime();
        }
        // stop the service once no job has been active for a while
        if(SystemClock.elapsedRealtime() - lastActiveTime > 6)
        {
            stopSelf();
        }
    }

}
