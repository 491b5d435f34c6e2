package com.gu.utils.scheduling;

import java.util.ArrayList;

/**
 * Job scheduler to pull jobs off a queue and apply workers.
 *
 */
public class JobScheduler
{
    /**
     * Default maximum number of jobs in the schedule before puts start to block.
     */
    public static final int DEFAULT_MAX_NON_BLOCKING_JOBS = 40;

    /**
     * Protected array extension for internal scheduler implementation.
     *
     */
    protected class JobSchedulerQueue extends ArrayList {

        private JobTracker jobTracker;
        /**
         * Constructor.
         */
        public JobSchedulerQueue()
        {
            jobTracker = new JobTracker();
        }

        public JobTracker getJobTracker() {
            return jobTracker;
        }

        /**
         * remove(0) throws on an empty list rather than returning null, so callers must check
         * empty() first.
         */
        public Job pop() {
            Job job = (Job)remove(0);
            if (job != null) {
                jobTracker.removeJobGroupMember(job);
            }
            return job;
        }

        /**
         * The job is queued before it is added to its group, so group membership counts jobs
         * waiting in the queue.
         */
        public void push(Job job) {
            add(job);
            jobTracker.addJobGroupMember(job);
        }

        /**
         * Determines if the queue is empty.
         *
         * @return true if the queue is empty false otherwise.
         */
        public boolean empty()
        {
            return size() == 0;
        }
    }

    private JobSchedulerQueue schedule = new JobSchedulerQueue();

    /**
     * These counters are changed only inside synchronized methods; stopScheduler waits on
     * putsWaiting.
     */
    private int putsWaiting = 0;
    private int getsWaiting = 0;
    private volatile boolean isRunning = true;
    private int maxNonBlockingJobs;


    /**
     * Basic constructor with the default setting of 40 jobs.
     */
    public JobScheduler()
    {
        this(DEFAULT_MAX_NON_BLOCKING_JOBS);
    }

    /**
     * Constructor to provide a value for the maximum number of jobs to add to the scheduler.
     *
     * @param maxJobs number of consecutive jobs to add to scheduler without blocking.
     */
    public JobScheduler(int maxJobs)
    {
        setMaxJobs(maxJobs);
    }

    public JobTracker getJobTracker() {
        return schedule.getJobTracker();
    }

    /**
     * Sets the maximum number of jobs allowed when adding to the job scheduler allowed before blocking on the puts.
     *
     * @param maxJobs number of jobs (puts) to add without blocking.  When this maximum is reached then the scheduler
     *                will hold the put call until a get call has been made removing the associated type of job.
     */
    public synchronized void setMaxJobs(int maxJobs)
    {
        maxNonBlockingJobs = maxJobs;

    }

    /**
     * Returns the number of threads that are waiting to add a job.
     *
     * @return number of puts waiting.
     */
    public synchronized int getPutsWaiting()
    {
        return putsWaiting;
    }

    /**
     * Returns the number of threads that are waiting to consume a result.
     *
     * @return number of gets waiting.
     */
    public synchronized int getGetsWaiting()
    {
        return getsWaiting;
    }

    /**
     * Stops the scheduler.  This method will hang until there are no puts waiting on the queue and that any results in
     * the scheduler have been processed.
     */
    public synchronized void stopScheduler()
    {
        isRunning = false;
        // After isRunning goes false, no new jobs are pushed, but stopping still waits until
        // consumers have drained every queued job.
        while (putsWaiting > 0 || !schedule.empty())
        {
            try
            {
                // Wakes the waiting threads; wait then holds here until a get or put notifies back.
                notifyAll();
                wait();
            }
            catch (java.lang.IllegalMonitorStateException ms)
            {
                // Ignore
            }
            catch (InterruptedException ie)
            {
                // Ignore
            }
        }
        // Wakes every thread still blocked, so each one sees isRunning false and returns.
        notifyAll();
    }

    /**
     * Returns whether the scheduler is currently running.
     *
     * @return flag to indicate whether the scheduler is processing results.
     */
    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Returns the next job in the scheduler.
     *
     * @return job that has been at the scheduler instance the longest.
     */
    public synchronized Job get()
    {
        Job ret = null;
        getsWaiting++;

        // Returns null only once stopped, or interrupted, with an empty queue. While running it
        // loops until a job arrives.
        while (isRunning && schedule.empty())
        {
            try
            {
                wait();
            }
            catch (java.lang.IllegalMonitorStateException ms)
            {
                // Ignore
            }
            catch (InterruptedException ie)
            {
                // An interrupted consumer keeps its interrupt and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        getsWaiting--;
        if (!schedule.empty())
        {
            ret = schedule.pop();
        }

        // Wakes every waiting thread, so a put blocked on a full queue or stopScheduler is never
        // passed over for another get.
        notifyAll();
        return ret;
    }

    /**
     * Returns the next job in the scheduler.  This method will wait for the specified time for a job
     * to arrive.  If a job is not available then null will be returned.
     *
     * @param timeoutMs specific time (in milliseconds) to wait for a job before returning.
     * @return next job from the scheduler, or null if none is available.
     * @throws java.lang.IllegalArgumentException thrown if the value provided for timeout is negative.
     */
    public synchronized Job get(long timeoutMs) throws IllegalArgumentException
    {
        Job ret = null;

        // Only a single timed wait: a notify from another get or put may wake this early with the
        // queue still empty, so it returns null before the timeout ends. A negative timeout makes
        // wait throw IllegalArgumentException.
        if (isRunning && schedule.empty())
        {
            getsWaiting++;
            try
            {
                wait(timeoutMs);
            }
            catch (java.lang.IllegalMonitorStateException ms)
            {
                // Ignore
            }
            catch (InterruptedException ie)
            {
                // Ignore
            }
            finally
            {
                getsWaiting--;
            }
        }
        if (!schedule.empty())
        {
            ret = schedule.pop();
            notifyAll();

        }

        return ret;
    }

    /**
     * Adds a new job to the scheduler.  This method will wait for the specified time for room in the scheduler and if
     * the job was successfully inserted then the flag will be true.
     *
     * @param result    job to add to the scheduler.
     * @param timeoutMs timeout when waiting for the scheduler to allow room on the job scheduler queue.
     * @return flag to indicate whether the job was successfully added to the scheduler within the specified timeout
     *         value.
     * @throws IllegalArgumentException thrown if the value provided for timeout is less than 0.
     */
    public synchronized boolean put(Job result, long timeoutMs) throws IllegalArgumentException
    {
        boolean ret = false;

        // Blocking starts when the queue holds maxNonBlockingJobs jobs: 40 with the default.
        if (isRunning && schedule.size() >= maxNonBlockingJobs)
        {
            putsWaiting++;
            try
            {
                wait(timeoutMs);
            }
            catch (java.lang.IllegalMonitorStateException ms)
            {
                // Ignore
            }
            catch (InterruptedException ie)
            {
                // Ignore
            }
            finally
            {
                putsWaiting--;
            }
        }
        // Rechecked after the wait, so a timeout or early wakeup with the queue still full returns
        // false.
        if (isRunning && schedule.size() < maxNonBlockingJobs)
        {
            schedule.push(result);
            ret = true;

        }

        notifyAll();
        return ret;
    }

    /**
     * Adds the job to the scheduler.  This will block indefinitely.  To set the number of puts that can be made
     * without blocking then the method setMaxJobs can be invoked.
     *
     * @param result job to add to the pool for processing.
     */
    public synchronized boolean put(Job result)
    {
        putsWaiting++;
        while (isRunning && schedule.size() >= maxNonBlockingJobs)
        {
            try
            {
                wait();
            }
            catch (java.lang.IllegalMonitorStateException ms)
            {
                // Ignore

            }
            catch (InterruptedException ie)
            {
                // Ignore
            }
        }
        putsWaiting--;
        // Once stopped, the job is dropped and false is returned.
        if (isRunning)
        {
            schedule.push(result);

        }

        notifyAll();
        return isRunning;
    }
}
