package app.ad.core.resource;

import app.ad.error.ui.PlayerHelper;

/** Posted on the helper's handler when a player stalls: the surface is given up until it resumes. */
public class ResourceReleaseTask implements Runnable {
    public final PlayerHelper helper;

    public ResourceReleaseTask(PlayerHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.releaseSurface();
    }
}
