package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.models.AgentInfo;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This helper class is used to quickly validate existing agent user details.
 * 
 */
public class AgentVerifier implements Runnable {

	private static final String TAG = AgentVerifier.class.getSimpleName();

	/**
	 * Ten seconds in nanoseconds, which is 10,000,000,000.
	 */
	private static final long TIMEOUT_NANOS = TimeUnit.NANOSECONDS.convert(10, TimeUnit.SECONDS);

	private long lastVerifiedNanos;
	private ScheduledExecutorService scheduler;
	private Future<?> scheduledTask;

	private static AgentVerifier instance;

	/**
	 * Gets instance of the AgentVerifier singleton.
	 * 
	 * @return an instance of AgentVerifier.
	 */
	public static AgentVerifier getInstance() {
		if (instance == null) {
			instance = new AgentVerifier();
		}

		return instance;
	}

	private AgentVerifier() {
	}

	/**
	 * Begins periodically scheduling the verification task.
	 */
	public void start() {
		// A scheduler that has been shut down cannot accept new work, so a fresh one is made after
		// stop().
		if ((scheduler == null) || scheduler.isShutdown()) {
			scheduler = new ScheduledThreadPoolExecutor(1);
		}

		// The first run starts at once, then repeats 15 minutes after each run ends.
		scheduledTask = scheduler.scheduleWithFixedDelay(this, 0, 15, TimeUnit.MINUTES);
	}

	/**
	 * Halt all currently scheduled tasks and stop all additional tasks from being scheduled.
	 */
	public void stop() {
		if (scheduledTask != null) {
			scheduledTask.cancel(true);
	    }
		
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	public void run() {
		// Once stop() has cancelled the task, a run that is already under way does no work. The first
		// run may come before start() has stored its task.
		if ((scheduledTask == null) || !scheduledTask.isCancelled()) {
			new VerifyAgentTask().execute();
		}
	}

	/**
	 * Runs the login check off the UI thread, then reports the result on it.
	 */
	private class VerifyAgentTask extends AsyncTask<Void, Void, Boolean> {

		SharedPreferences prefs;

		public VerifyAgentTask() {
			prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return verifyAgent(params);
		}

		@Override
		public void onPostExecute(Boolean verified) {
			notifyVerified(verified);
		}

		protected Boolean verifyAgent(Void... params) {
			boolean isVerified = false;
			// A check made within the last ten seconds counts as verified and is not repeated.
			if (lastVerifiedNanos < System.nanoTime() - TIMEOUT_NANOS) {
				try {
					String username = prefs.getString("username", "");

					if (!TextUtils.isEmpty(username)) {
						String password = prefs.getString("password", "");

						AgentInfo agentInfo = MraHttpApi.getInstance().verifyLogin(username, password);

						if (agentInfo != null && "success".equalsIgnoreCase(agentInfo.getStatus())) {
							isVerified = true;
							lastVerifiedNanos = System.nanoTime();
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error verifying the agent's information", ex);
				}
			} else {
				isVerified = true;
			}

			return isVerified;
		}

		public void notifyVerified(Boolean verified) {
			// A failed check marks the agent as logged out before the broadcast is sent.
			if (!verified) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("agentLoggedIn", false);
				edit.apply();
			}

			Intent intent = new Intent("verificationUpdate");
			// add data
			intent.putExtra("timeMessage", verified.booleanValue());
			LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(intent);
		}
	}
}
