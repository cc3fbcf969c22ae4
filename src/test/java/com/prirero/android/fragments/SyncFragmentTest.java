/*
 * Checks that activation completes the event's initial load. It then drives the same node as a
 * remote server through PrireRoServer and PrireRoDatabase: opening and re-creating a database,
 * create, update and get, both delete calls, raw POST requests with JSON bodies, and the URL built
 * for a server that names no port. The pool counts before and after show that the calls hand their
 * connections back.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.squareup.okhttp.ConnectionPool;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncFragmentTest extends AppTestCase {

    @Test
    public void firstSyncOpensTheEventsHomeScreen() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        assertTrue(PrireRoApplication.getInstance().getActiveEvent().isInitialLoadCompleted());

        // the node's databases driven as a remote server: the node under a host name that isn't
        // the device's own, so each call goes over HTTP, with the key the activation handed out
        PrireRoServer server = new PrireRoServer("http", "LOCALHOST", new URL(mNode.getUrl()).getPort(), false,
                PrireRoApplication.getInstance().getActiveEvent().getAuthKey());
        ConnectionPool pool = ConnectionPool.getDefault();
        // Busy connections are the total minus the idle ones. Comparing the count before and after
        // openDatabase and createDatabase shows that no response kept a connection.
        int taken = pool.getConnectionCount() - pool.getIdleConnectionCount();
        PrireRoDatabase db = server.openDatabase("dbnode-evinq-expo17");
        // createDatabase answers false for a database that already exists.
        assertFalse("it is there already", server.createDatabase("dbnode-evinq-expo17"));
        assertEquals("the answers are released", taken, pool.getConnectionCount() - pool.getIdleConnectionCount());

        Map<String, Object> note = new HashMap<>();
        note.put("_id", "note_a");
        note.put("text", "first");
        db.create(note);
        note.put("text", "second");
        db.update(note);
        assertEquals("second", db.get(Map.class, "note_a").get("text"));
        db.delete("note_a");
        // _rev is removed so the map, reused for note_b, goes in as a new document without
        // note_a's revision.
        note.remove("_rev");
        note.put("_id", "note_b");
        db.create(note);
        // This delete form takes an extra false flag; either way, a later get must throw.
        db.delete("note_b", false);
        for (String id : new String[]{"note_a", "note_b"}) {
            try {
                db.get(Map.class, id);
                fail(id + " is deleted");
            } catch (DatabaseOperationException expected) {
            }
        }

        // requests with a JSON object body
        db.getStream(db.getUrlBuilder(), "POST", new ByteArrayInputStream("{\"_id\":\"note_c\"}".getBytes()), null).close();
        Map<?, ?> found = (Map<?, ?>) db.getObject(db.getUrlBuilder().pathSegment("_all_docs"), "POST",
                new ByteArrayInputStream("{\"keys\":[\"note_c\"]}".getBytes()), null);
        assertEquals("note_c", ((Map<?, ?>) ((List<?>) found.get("rows")).get(0)).get("id"));

        // a server URL that names no port takes the scheme's own
        assertEquals("https://node.example:443/db", new PrireRoDatabase(new PrireRoServer(new URL("https://node.example/")), "db").getUrlBuilder().toUrlString());
    }
}
