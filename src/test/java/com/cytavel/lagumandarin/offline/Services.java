/*
 * Records the local broadcasts a test's services send, on top of AppHost's delivery of their
 * starts. The constructor registers one receiver for the prefixed action names, and that receiver
 * appends each intent to broadcasts in arrival order. await, find and names all read that one
 * list, so clearing it between cases resets all three. The receiver is registered after AppHost
 * has cleared the broadcast manager's singleton, so it lives on the fresh manager.
 */
package com.cytavel.lagumandarin.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** The app's host for a test, which also records the local broadcasts with the given action prefix and names. */
class Services extends AppHost {
    final List<Intent> broadcasts = new ArrayList<>();

    Services(String broadcastPrefix, String[] broadcastNames, Class<?>... run) {
        super(run);
        IntentFilter filter = new IntentFilter();
        for (String name : broadcastNames) {
            filter.addAction(broadcastPrefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs until a broadcast whose action ends with the name arrives; returns it. */
    Intent await(String name) throws InterruptedException {
        runUntil(() -> find(name) != null);
        Intent found = find(name);
        // runUntil gives up without throwing, so this check turns a timeout into a failure that
        // lists what did arrive.
        if (found == null) {
            throw new AssertionError("No " + name + " broadcast; got " + names());
        }
        return found;
    }

    Intent find(String name) {
        for (Intent intent : broadcasts) {
            // The leading dot keeps a name such as ERROR from matching an action that only ends in
            // those letters.
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so an action ending in ".RINGTONE_SET" gives
            // "RINGTONE_SET".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
