/*
 * Checks replication between the app's event database and the test node. A document written on the
 * node appears locally after a flush, and a locally created inquiry reaches the node's inquiry
 * database. It then turns on on-demand replication through the config document, binds
 * ReplicationService to reach its handler, and checks that an on-demand REPLICATE message is still
 * pending after three seconds of looper time.
 */
package com.prirero.android.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.models.ReplStreamType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReplicationServiceTest extends AppTestCase {

    @Test
    public void flushPullsNodeChangesAndPushesLocalDocs() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        // The local database is the device database of the event that activateAndSync made active.
        PrireRoDatabase local = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

        Map<String, Object> session = new HashMap<>();
        session.put("fp_type", "session");
        session.put("title", "Late talk");
        // Written straight into the node's event database, so only the flush can bring it into the
        // app's database.
        mNode.getDatabase("dbnode-ev-expo17").getDocument("s_late").putProperties(session);
        ServiceManager.getInstance().flushReplications();
        // getExistingDocument returns null until the document exists, which makes it usable as a
        // poll condition.
        waitFor("the node's new doc in the app's DB", () -> local.getDatabase().getExistingDocument("s_late") != null);

        Map<String, Object> inquiry = new HashMap<>();
        inquiry.put("fp_type", "inquiry");
        // The local inquiry has to appear in the node's separate inquiry database rather than its
        // event database.
        String id = (String) local.create(inquiry).get("_id");
        Database inq = mNode.getDatabase("dbnode-evinq-expo17");
        waitFor("the local doc on the node", () -> inq.getExistingDocument(id) != null);

        // on-demand replication whose source names no docs has nothing to replicate: it waits for
        // the repeat interval, it isn't retried every 2 seconds
        Document config = local.getDatabase().getDocument("config");
        Map<String, Object> props = new HashMap<>(config.getProperties());
        props.put("on_demand_replication", Collections.singletonMap("enabled", true));
        // The config document is saved with on_demand_replication set to {enabled: true}. The test
        // then waits for the parsed config to report it.
        config.putProperties(props);
        waitFor("on-demand replication on", () -> PrireRoApplication.getInstance().getActiveEvent().getConfigDoc().isOnDemandReplicationEnabled());
        // A one-element array lets the binding callback hand the service out of its anonymous
        // class.
        ReplicationService[] service = new ReplicationService[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, ReplicationService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((ReplicationService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor("the service", () -> service[0] != null);
        // Flushing only the ON_DEMAND stream with nothing named to replicate should leave a later
        // REPLICATE message queued.
        ServiceManager.getInstance().flushReplication(ReplStreamType.ON_DEMAND);
        // A message counts only if its what is REPLICATE and its object is ON_DEMAND.
        waitFor("the next on-demand replication", () -> service[0].mHandler.hasMessages(ReplicationService.Action.REPLICATE.value, ReplStreamType.ON_DEMAND));
        // Moving the handler's looper three seconds ahead passes a two-second delay. The message
        // still being queued means it is scheduled further out.
        shadowOf(service[0].mHandler.getLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service[0].mHandler.hasMessages(ReplicationService.Action.REPLICATE.value, ReplStreamType.ON_DEMAND));
    }
}
