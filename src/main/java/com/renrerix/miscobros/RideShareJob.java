/*
 * Schedules and runs persisted JobScheduler jobs that share a ride or send a trip summary once any
 * network is available, with the work itself done by RideShare on its WORK executor. enqueue
 * derives a job id from the history key and keeps guide polylines in a process-wide map, because
 * they are not put in the job extras. onStartJob reads the extras, runs the work off the main
 * thread, then finishes or reschedules on the main thread. onStopJob flags the running work to
 * stop.
 */
package com.renrerix.miscobros;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.PersistableBundle;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Shares rides or sends trip summaries in the background once a network is available. */
public final class RideShareJob extends JobService {
	private static final long HOUR = 3_600_000L;
	/**
	 * Guides are held only in memory keyed by history, so unlike the persisted jobs they do not
	 * outlive the process.
	 */
	private static final ConcurrentHashMap<String, List<?>> GUIDES = new ConcurrentHashMap<>();
	/**
	 * Each running job maps to its stop flag, which onStopJob sets.
	 */
	private final ConcurrentHashMap<JobParameters, AtomicBoolean> active = new ConcurrentHashMap<>();

	static synchronized boolean enqueue(Context context, String database, String history, List<?> guides, boolean allowDelay) {
		return enqueue(context, database, history, guides, allowDelay, false);
	}

	static synchronized boolean enqueueSummary(Context context, String database, String history, boolean allowDelay) {
		return enqueue(context, database, history, null, allowDelay, true);
	}

	private static synchronized boolean enqueue(Context context, String database, String history, List<?> guides, boolean allowDelay, boolean summary) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (guides != null && !guides.isEmpty()) GUIDES.put(history, guides);
		// The id is the non-negative hash of the key. A pending job with that id but other extras
		// counts as a collision, so the id is probed upward by one. A matching pending job is kept
		// as is when no delay is wanted; otherwise scheduling the same id replaces it.
		int id = (summary ? "summary:" + history : history).hashCode() & 0x7fffffff;
		for (JobInfo job; (job = scheduler.getPendingJob(id)) != null;) {
			if (!history.equals(job.getExtras().getString("history")) || !database.equals(job.getExtras().getString("database")) || summary != job.getExtras().getBoolean("summary")) {
				id = (id + 1) & 0x7fffffff;
			} else if (!allowDelay) return true;
			else break;
		}
		PersistableBundle bundle = new PersistableBundle();
		bundle.putString("database", database);
		bundle.putString("history", history);
		bundle.putBoolean("summary", summary);
		JobInfo.Builder info = new JobInfo.Builder(id, new ComponentName(context, RideShareJob.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setBackoffCriteria(HOUR, JobInfo.BACKOFF_POLICY_LINEAR)
				.setPersisted(true).setExtras(bundle);
		if (allowDelay) info.setMinimumLatency(HOUR);
		boolean queued = scheduler.schedule(info.build()) == JobScheduler.RESULT_SUCCESS;
		// Guides are dropped when scheduling fails.
		if (!queued) GUIDES.remove(history);
		return queued;
	}

	@Override public boolean onStartJob(final JobParameters parameters) {
		final AtomicBoolean stopped = new AtomicBoolean();
		active.put(parameters, stopped);
		final String database = parameters.getExtras().getString("database");
		final String history = parameters.getExtras().getString("history");
		final boolean summary = parameters.getExtras().getBoolean("summary");
		RideShare.WORK.execute(() -> {
			if (stopped.get()) return;
			List<?> guides = GUIDES.get(history);
			boolean retry = summary ? RideShare.sendTripSummary(this, database, history, stopped) : RideShare.share(this, database, history, guides, stopped);
			// Guides are kept for a retried share and dropped once it succeeds, unless newer ones
			// came in meanwhile.
			if (!retry && !summary) GUIDES.remove(history, guides);
			new Handler(getMainLooper()).post(() -> {
				// A null here means onStopJob already removed the job, so jobFinished is skipped.
				// On retry, a fresh delayed job is scheduled before falling back to backoff.
				if (active.remove(parameters) == null) return;
				if (retry && enqueue(this, database, history, null, true, summary)) return;
				jobFinished(parameters, retry);
			});
		});
		// Returning true keeps the job running until jobFinished is called.
		return true;
	}

	@Override public boolean onStopJob(JobParameters parameters) {
		AtomicBoolean stopped = active.remove(parameters);
		if (stopped != null) stopped.set(true);
		return true;
	}
}
