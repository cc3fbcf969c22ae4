package com.prirero.android.services;

import com.couchbase.lite.Database;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class ReplicationServiceTest extends AppTestCase {

    @Test
    public void flushPullsNodeChangesAndPushesLocalDocs() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        PrireRoDatabase local = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

        Map<String, Object> session = new HashMap<>();
        session.put("fp_type", "session");
        session.put("title", "Late talk");
        mNode.getDatabase("dbnode-ev-expo17").getDocument("s_late").putProperties(session);
        ServiceManager.getInstance().flushReplications();
        waitFor("the node's new doc in the app's DB", () -> local.getDatabase().getExistingDocument("s_late") != null);

        Map<String, Object> inquiry = new HashMap<>();
        inquiry.put("fp_type", "inquiry");
        String id = (String) local.create(inquiry).get("_id");
        Database inq = mNode.getDatabase("dbnode-evinq-expo17");
        waitFor("the local doc on the node", () -> inq.getExistingDocument(id) != null);
    }
}
