package com.evtelor.spark.os;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evtelor.spark.Updateable;
import com.evtelor.spark.util.Log;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Updateables are registered through the static scheduleUpdateable/cancelUpdateable, not through
 * the binder; onBind returns a plain Binder with no methods.
 */
public class UpdateService extends Service {

	private static final String TAG = "UpdateService";

	private static final int THREADPOOL_SIZE = 5;

	//InstanceID
	private static UpdateService instance;

	/**
	 * Static so Updateables can register before any instance exists; onStartCommand drains it into
	 * mUpdateRunnables.
	 */
	private static Vector<Updateable> mQueue = new Vector<Updateable>();

	//Current Update mode
	private int mUpdateMode = -1;

	//Binder given to clients
	private final IBinder mBinder = new Binder();

	// The threadpool of Updateables
	private ScheduledThreadPoolExecutor mThreadPool;

	// An array of active UpdateRunnables
	private Vector<UpdateRunnable> mUpdateRunnables;

	/*
	 * An UpdateRunnable takes an Updateable and schedules it to run in the
	 * threadpool. Once finished, if the Updateable remains in mUpdateRunnables,
	 * it will reschedule the Updateable to run at the correct interval;
	 */
	class UpdateRunnable implements Runnable {

		Updateable mUpdateable;
		ScheduledFuture mScheduledFuture;

		/**
		 * Constructor that takes the Updateable object to...well, update.
		 */
		UpdateRunnable(Updateable u) {
			mUpdateable = u;
		}

		/**
		 * Runs the updateable and schedules next run, if it should be run again.
		 */
		public void run() {
			// Run the updateable
			try {
				mUpdateable.update();
			}
			catch (Throwable t) {
				Log.error(TAG,"Error updating Updateable",t);
			}

			// Reschedule the updateable, if it should be rescheduled
			try {
				// Shares the lock with removeUpdateable, so a removal finished before this point
				// stops the reschedule. Matching is by identity (==), not equals().
				synchronized(mUpdateRunnables) {
					boolean found = false;
					for (int i=0; i<mUpdateRunnables.size(); i++) {
						UpdateRunnable r = mUpdateRunnables.elementAt(i);
						if (r.mUpdateable == mUpdateable) {
							found = true;
							schedule();
							break;
						}
					}
					// If not found, this Updateable has been removed from the updateables
					// list, and won't be rescheduled.  Null out the vars just in case.
					if (!found) {
						this.mUpdateable = null;
						this.mScheduledFuture = null;
					}
				}
			}
			catch (Throwable t) {
				Log.error(TAG,"Error re-scheduling Updateable",t);
			}
		}

		/**
		 * Schedules the updateable to run the next time, based on what the
		 * updateable reports its last update was.
		 */
		public void schedule() {
			try {
				// The frequency is in minutes. A value below 1 schedules nothing, so the
				// Updateable stops running but stays in mUpdateRunnables.
				int i = mUpdateable.getUpdateFrequency(mUpdateMode);
				if(i<1) {
					//minimum of one minute between updates.
				}
				else {
					long delay = 0;
					long lastUpdate = mUpdateable.getLastUpdated();
					// A lastUpdate of 0 or less, or an interval that has already passed, leaves
					// delay at 0 and runs it at once.
					if(lastUpdate>0) {
						// Example: i=15 gives 900000 ms; if the last update was 5 minutes ago,
						// delay = 600000 ms.
						long interval = i * 60 * 1000L;
						long now = System.currentTimeMillis();
						if (now - lastUpdate < interval) {
							// Calculate the next delay
							delay = lastUpdate + interval - now;
						}
					}
					Log.debug(TAG,"Scheduling Updateable "+mUpdateable+" in "+delay+" milliseconds...");
					// One-shot schedule of this same runnable; run() schedules it again. The
					// future is kept so removeUpdateable can find it in the pool queue.
					mScheduledFuture = mThreadPool.schedule(this, delay, TimeUnit.MILLISECONDS);
				}
			}
			catch (Throwable t) {
				Log.error(TAG,"Error scheduling next update",t);
			}
		}
	}

	/*
	 * Called by the system when service is first created.
	 */
	@Override
	public void onCreate() {
		Log.debug(TAG,"UpdateService onCreate()...");
		mUpdateRunnables = new Vector<UpdateRunnable>();
		mUpdateMode = 0;
		mThreadPool = new ScheduledThreadPoolExecutor(THREADPOOL_SIZE);
		// Set last, so scheduleUpdateable reaches addUpdateable only after the list and pool
		// exist.
		instance = this;
	}

	/*
	 * Called when a client attempts to bind to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.debug(TAG,"UpdateService onBind()...");
		return mBinder;
	}

	/*
	 * Called when a client invokes startService().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.debug(TAG,"UpdateService onStartCommand()...");
		synchronized (mQueue) {
			while (mQueue.isEmpty() == false) {
				// addUpdateable skips Updateables that are already scheduled.
				addUpdateable(mQueue.remove(0));
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/*
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		Log.debug(TAG,"UpdateService onDestroy()...");
		try {
			// shutdownNow interrupts running updates and drops all pending ones.
			mThreadPool.shutdownNow();
		}
		catch (Throwable t) {
			Log.error(TAG,"Error shutting down Updateables",t);
		}
		instance = null;
	}

	/**
	 * Called by Updateables themselves to schedule updates.  Adds to queue,
	 * if not instantiated yet.
	 */
	public static void scheduleUpdateable(Updateable u) {
		if (instance != null)
			instance.addUpdateable(u);
		else {
			synchronized(mQueue) {
				// Only add, if it's not present
				if (!mQueue.contains(u))
					mQueue.add(u);
			}
		}
	}

	/**
	 * Called by Updateables themselves to cancel further updates.
	 */
	public static void cancelUpdateable(Updateable u) {
		// Before the service exists this does nothing, so an Updateable still waiting in mQueue
		// stays queued.
		if(instance != null)
			instance.removeUpdateable(u);
	}

	/**
	 * Adds the Updateable to the runnable queue AND schedules it.
	 *
	 * @param u The Updateable to add. Cannot be null.
	 */
	private void addUpdateable(Updateable u) {
		try {
			synchronized(mUpdateRunnables) {
				boolean added = false;
				for (int i=0; i<mUpdateRunnables.size(); i++) {
					UpdateRunnable r = mUpdateRunnables.elementAt(i);
					if (r.mUpdateable == u) {
						added = true;
						break;
					}
				}
				if(!added) {
					UpdateRunnable uR = new UpdateRunnable(u);
					mUpdateRunnables.add(uR);
					uR.schedule();
				}
			}
		}
		catch (Throwable t) {
			Log.error(TAG,"Error scheduling updateable",t);
		}
	}

	/*
	 * Removes the Updateable from the runnable queue and cancels its
	 * running.
	 *
	 * @param u The Updateable to remove. Cannot be null.
	 */
	private void removeUpdateable(Updateable u) {
		try {
			synchronized(mUpdateRunnables) {
				for (int i=0; i<mUpdateRunnables.size(); i++) {
					UpdateRunnable r = mUpdateRunnables.elementAt(i);
					if (r.mUpdateable == u) {
						// The pool queue holds the futures returned by schedule(), so an identity
						// match finds this Updateable's pending run. A run already executing is
						// not in the queue; removing it from the list stops it rescheduling.
						BlockingQueue<Runnable> bq = mThreadPool.getQueue();
						Iterator it = bq.iterator();
						while (it.hasNext()){
							ScheduledFuture sf = (ScheduledFuture)it.next();
							if (sf == r.mScheduledFuture){
								r.mScheduledFuture.cancel(true);
								it.remove();
								Log.debug(TAG,"ScheduledFuture successfully removed");
								break;
							}
						}
						mUpdateRunnables.remove(i);
						break;
					}
				}
				if (mUpdateRunnables.isEmpty()) {
				}
			}
		}
		catch (Throwable t) {
			Log.error(TAG,"Error canceling updateable",t);
		}
	}
}
