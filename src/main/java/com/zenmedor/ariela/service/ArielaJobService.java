/*
 * Holds scheduled jobs open until the ArielaStateMachine, built when the service is created with
 * this service as its listener, reports that its actions finished or that its websocket
 * disconnected. onStartJob only records the job parameters and returns true so the system keeps
 * each job running; either callback then calls jobFinished for every recorded job without
 * rescheduling and empties the list.
 */
package com.zenmedor.ariela.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.addons.HassWebSocket;

import java.util.ArrayList;

import static com.zenmedor.arielacore.common.Utils.DEBUG;
import static com.zenmedor.arielacore.common.Utils.closeCurrentDB;

public class ArielaJobService extends JobService
        implements HassWebSocket.IWebsocketListener {
    private static final String TAG = Utils.makeTAG(ArielaJobService.class);

    private ArielaStateMachine mStateMachine;

    /**
     * Jobs started but not yet finished; every access is synchronized on the list itself, since
     * onStartJob and the listener callbacks both change it.
     */
    private final ArrayList<JobParameters> mJobParameters =
            new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (DEBUG)
            Log.d(TAG, "onCreate");

        // Built once per service instance; the second argument registers this service as the
        // listener whose callbacks finish the recorded jobs.
        mStateMachine = new ArielaStateMachine(this, this, false);
    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            Log.d(TAG, "onDestroy()");

        if (mStateMachine != null) {
            mStateMachine.cleanup();
            mStateMachine = null;
        }

        closeCurrentDB();

        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (DEBUG)
            Log.d(TAG, "onStartJob: called");

        synchronized (mJobParameters) {
            mJobParameters.add(params);
        }

        // True tells the system the job keeps running after this returns; it ends only through
        // jobFinished in the callbacks below.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (DEBUG)
            Log.d(TAG, "onStopJob: called");

        // False asks the system not to reschedule a job it stops; its parameters stay in the list
        // until a callback clears it.
        return false;
    }

    @Override
    public void onWebsocketConnected() {
        if (DEBUG)
            Log.d(TAG, "onWebsocketConnected: called");
    }

    @Override
    public void onWebsocketDisconnected() {
        if (DEBUG)
            Log.d(TAG, "onWebsocketDisconnected: called");

        // Finishes every pending job rather than one, since the signal carries no job identity;
        // clearing afterwards keeps a later signal from finishing the same jobs twice.
        synchronized (mJobParameters) {
            for (JobParameters params : mJobParameters)
                jobFinished(params, false);

            mJobParameters.clear();
        }
    }

    @Override
    public void onEntityUpdated(String message) {
    }

    @Override
    public void onEntitiesAvailable() {
    }

    @Override
    public void onLovelaceConfigurationChanged() {
    }

    @Override
    public void onActionsExecuteFinished() {
        if (DEBUG)
            Log.d(TAG, "onActionsExecuteFinished: called");
        synchronized (mJobParameters) {
            for (JobParameters params : mJobParameters)
                jobFinished(params, false);

            mJobParameters.clear();
        }
    }
}
