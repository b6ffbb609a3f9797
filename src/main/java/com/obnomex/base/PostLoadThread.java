/*
 * A thread started at the end of finishLoading for fresh online states: it refreshes issue
 * reminders for the current app state, then resumes stalled downloads.
 */
package com.obnomex.base;

final class PostLoadThread extends Thread {

    final StartupLoader owner;

    PostLoadThread(StartupLoader pOwner) {
        super();
        this.owner = pOwner;

    }

    @Override
    public final void run() {
        System.currentTimeMillis();

        App.getInstance().getIssueManager().refreshReminders(App.getInstance().getAppState());

        System.currentTimeMillis();
        App.getInstance();
        App.resumeStalledDownloads();

    }

}
