/*
 * Runs one step of WidgetUpdateService's update chain on its own Timer thread. It starts the
 * service intent it was given and logs an IllegalStateException from that start instead of ending
 * the chain. It then polls the service's shared pendingIntents queue: a next intent gets a new
 * task on a new Timer two seconds later, while an empty queue sets pendingIntents to null so the
 * next queueUpdate call starts a fresh chain.
 */
package app.ui;

import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import logging.Logger;

public final class DelayedStartTask extends TimerTask
{
    public final WidgetUpdateService service;
    public final Intent intent;
    Timer timer;

    public DelayedStartTask(WidgetUpdateService service, Intent updateIntent)
    {
        this.service = service;
        this.intent = updateIntent;
    }

    public void run()
    {
        try
        {
            this.service.getApplicationContext().startService(this.intent);
        } catch (IllegalStateException e) {
            Logger.info("TimerTask", "widgetUpdateLoop() error=\"%s\"", e.getLocalizedMessage());
        }

        Intent intent = (this.service.pendingIntents.poll());
        if (intent != null) {
            DelayedStartTask next = new DelayedStartTask(this.service, intent);
            next.timer = new Timer();
            next.timer.schedule(next, 2000L);
        } else {
            this.service.pendingIntents = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
    }
}
