package com.gu.utils.scheduling;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Friend helper class for job scheduler.
 */
public class JobTracker
{
    /**
     * Members are the group's jobs still queued. Once complete, no new members are accepted, but
     * existing ones can still be removed.
     */
    protected class JobGroup
    {
        private static final int MEMBERS_DEFAULT_SIZE = 2;
        private ArrayList groupMembers = new ArrayList(MEMBERS_DEFAULT_SIZE);
        private boolean groupComplete = false;

        public JobGroup(Object groupId)
        {
            // NOOP
        }

        /**
         * Adds a member to the group.
         *
         * @param member to add to the group.
         * @return flag to indicate if the member could be added to the group.
         */
        public boolean addMember(Job member) {
            // Jobs of a finished group are still queued by the scheduler; they just are not
            // tracked.
            boolean ret = !groupComplete;

            if (ret)
            {
                groupMembers.add(member);
            }
            return ret;
        }

        /**
         * Removes the first instance of the job from the group members.
         *
         * @param member to remove.
         * @return flag that is true if the member was successfully removed from the group membership.
         */
        public boolean removeMember(Job member)
        {
            int ind = groupMembers.indexOf(member);
            // Removes by equals(), so among equal jobs the first one added is removed.
            return ind != -1 && groupMembers.remove(ind) != null;
        }

        public Iterator getMembers()
        {
            return groupMembers.iterator();
        }

        public int getMemberCount()
        {
            return groupMembers.size();
        }

        public void completedGroup()
        {
            groupComplete = true;
        }

        public boolean isGroupComplete()
        {
            return groupComplete;
        }
    }

    /**
     * Maps group id to JobGroup. A Hashtable rejects null keys, which is why the Job overloads
     * check for a null id first.
     */
    private Hashtable groups = new Hashtable();

    /**
     * Default constructor for instantiation by job scheduler.
     */
    protected JobTracker()
    {
            // NOOP
    }

    /**
     * A job that throws UnknownJobKeyException for the group key is treated as having no group.
     */
    protected static Object getJobGroupId(Job job) {
        Object ret = null;
        try {
            ret = job.getProperty(Job.JOB_GROUP_PROPERTY);
        } catch (UnknownJobKeyException ujk) {
            // Ignore
        }
        return ret;
    }

    protected boolean addJobGroupMember(Job job) {
        boolean ret = false;

        Object groupId = getJobGroupId(job);
        if (groupId != null) {
            JobGroup jobGroup = (JobGroup)groups.get(groupId);
            // Jobs whose group was never started, or was closed, are not tracked.
            if (jobGroup != null) {
                ret = jobGroup.addMember(job);
            }
        }
        return ret;
    }

    protected boolean removeJobGroupMember(Job job) {
        boolean ret = false;

        Object groupId = getJobGroupId(job);
        if (groupId != null) {
            JobGroup jobGroup = (JobGroup)groups.get(groupId);
            if (jobGroup != null) {
                ret = jobGroup.removeMember(job);
            }
        }
        return ret;
    }

    /**
     * Add the job group defined in the job.
     *
     * @param jobInGroup job that identifies the group.
     * @return flag to indicate that the group was added to the tracking successfully.
     */
    public boolean startJobGroup(Job jobInGroup)
    {
        boolean ret = false;

        Object groupId = getJobGroupId(jobInGroup);
        if (groupId != null) {
            ret = startJobGroup(groupId);
        }
        return ret;
    }

    /**
     * A null groupId throws NullPointerException from the Hashtable. An already tracked id returns
     * false and keeps its existing members.
     */
    public boolean startJobGroup(Object groupId)
    {
        // Under the table's own lock, so two starts of one id cannot both add it.
        synchronized (groups)
        {
            //check if the group is already being tracked
            boolean ret = !groups.containsKey(groupId);

            if (ret)
            {
                groups.put(groupId, new JobGroup(groupId));
            }
            return ret;
        }
    }

    /**
     * Notes the parent job completed.
     *
     * @param jobInGroup parent group being tracked.
     */
    public boolean finishJobGroup(Job jobInGroup)
    {
        boolean ret = false;
        Object groupId = getJobGroupId(jobInGroup);
        if (groupId != null) {
            ret = finishJobGroup(groupId);
        }
        return ret;
    }

    public boolean finishJobGroup(Object groupId)
    {
        boolean ret = false;
        JobGroup jobGroup = (JobGroup)groups.get(groupId);

        if (jobGroup != null)
        {
            ret = true;
            jobGroup.completedGroup();
        }
        return ret;
    }

    public boolean isGroupFinished(Job jobInGroup)
    {
        Object groupId = getJobGroupId(jobInGroup);

        if (groupId != null) {
            return isGroupFinished(groupId);
        }
        return false;
    }

    public boolean isGroupFinished(Object groupId)
    {
        JobGroup jobGroup = (JobGroup) groups.get(groupId);


        // Finished means the group was marked complete and none of its jobs remain queued. A group
        // with no jobs counts as soon as it is marked complete.
        return jobGroup != null && (jobGroup.getMemberCount() == 0 && jobGroup.isGroupComplete());
    }

    /**
     * Requests if the group is already being tracked.
     *
     * @param groupId unique identifier to a group.
     * @return flag to indicate whether a group is currently being tracked.
     */
    public boolean isGroupTracked(Object groupId)
    {
        return groups.containsKey(groupId);
    }

    /**
     * Requests group member count.
     *
     * @param jobInGroup provides the group to check member count.
     * @return number of members in the group.
     */
    public int countJobGroupMembers(Job jobInGroup)
    {
        Object groupId = getJobGroupId(jobInGroup);

        if (groupId != null) {
            return countJobGroupMembers(groupId);
        }
        // -1 means no group id or an untracked group, unlike 0, which means a tracked group with
        // no queued jobs.
        return -1;
    }

    public int countJobGroupMembers(Object groupId)
    {
        JobGroup jobGroup = (JobGroup) groups.get(groupId);

        return jobGroup != null ? jobGroup.getMemberCount() : -1;
    }

    /**
     * Provides an iterator to the current group member instances.
     *
     * @param jobInGroup job containing the group membership key.
     * @return iterator of current group members.
     */
    public Iterator getJobGroupMembers(Job jobInGroup)
    {
        Object groupId = getJobGroupId(jobInGroup);

        if (groupId != null) {
            return getJobGroupMembers(groupId);
        }
        return null;
    }

    public Iterator getJobGroupMembers(Object groupId)
    {
        JobGroup jobGroup = (JobGroup) groups.get(groupId);

        // The iterator is live over the member list; jobs popped by the scheduler while iterating
        // can make it throw ConcurrentModificationException.
        return jobGroup != null ? jobGroup.getMembers() : null;
    }

    /**
     * This requests that the group provided be removed from tracking.  If the group does
     * not exist then there is no effect 'no operation is performed'.
     *
     * @param jobInGroup job identifying the group name.
     */
    public void closeGroup(Job jobInGroup)
    {
        Object groupId = getJobGroupId(jobInGroup);
        if (groupId != null) {
            closeGroup(groupId);
        }
    }

    public void closeGroup(Object groupId)
    {
        // Jobs of this group still queued are later ignored on pop, because the group lookup finds
        // nothing.
        groups.remove(groupId);
}
}
