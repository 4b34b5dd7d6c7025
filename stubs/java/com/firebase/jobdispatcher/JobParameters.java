// Stand-in for the Firebase JobDispatcher's JobParameters: what a running job is told about itself.
package com.firebase.jobdispatcher;

public final class JobParameters {

    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
