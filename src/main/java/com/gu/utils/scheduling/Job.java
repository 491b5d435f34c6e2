package com.gu.utils.scheduling;

/**
 * A job carries int-keyed properties. The negative keys below are reserved for the scheduler and
 * tracker, so other keys should avoid them.
 */
public interface Job
{
    /**
     * Key for finding a job id's in a property list.
     */
    int JOB_ID_PROPERTY = -1;

    /**
     * Property key for finding a job group id the job belongs to.
     */
    int JOB_GROUP_PROPERTY = -2;

    /**
     * Add a property that applies to this job.
     *
     * @param key      means to identify this job.
     * @param property value.
     * @throws UnknownJobKeyException thrown if the job key is not recognised.
     */
    void addProperty(int key, Object property) throws UnknownJobKeyException;

    /**
     * Get a property that has been associated with this job.
     *
     * @param key means to identify this job.
     * @return property value.
     * @throws UnknownJobKeyException thrown if the job key is not recognised.
     */
    Object getProperty(int key) throws UnknownJobKeyException;
}
