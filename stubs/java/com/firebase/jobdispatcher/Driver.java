// Stand-in for the Firebase JobDispatcher's Driver: what runs the jobs a dispatcher schedules.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
