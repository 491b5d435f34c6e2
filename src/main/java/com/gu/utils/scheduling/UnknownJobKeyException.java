package com.gu.utils.scheduling;

/**
 * Exception thrown when a job key is not recognised.
 *
 */
public class UnknownJobKeyException extends Exception
{
    /**
     * Default constructor that sets the construct of the exception.
     */
    public UnknownJobKeyException()
    {
        // NOOP
    }

    /**
     * Detail message of the exception.
     *
     * @param e to derive encapsulated message.
     */
    public UnknownJobKeyException(Exception e)
    {
        // Only the message is kept, not the cause, so the original stack trace is lost.
        super(e.getMessage());
    }

    /**
     * Detail message of the exception.
     *
     * @param msg to encapsulate
     */
    public UnknownJobKeyException(String msg)
    {
        super(msg);
    }

    /**
     * Detail message of the exception.
     *
     * @param msg to encapsulate
     * @param e   to derive encapsulated message.
     */
    public UnknownJobKeyException(String msg, Exception e)
    {
        // Combined message looks like "msg->cause message", with "null" if the cause has no
        // message.
        this(msg + "->" + e.getMessage());
    }
}
