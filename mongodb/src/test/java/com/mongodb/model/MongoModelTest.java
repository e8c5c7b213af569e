/*
 * Tests MongoModel against an in-memory MongoDB server shared by the class, with each test on its
 * own collection made by the model helper. It checks that updates change only updatable fields,
 * both with and without a cache map, and that after a delete, get, update and delete all give
 * NOT_FOUND. It also checks that queries page, reverse and count by example, that a multi-key get
 * can require every key or accept some, and that creation enforces required fields and counts
 * increment fields per model.
 */
package com.mongodb.model;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import common.api.APIModel;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.CreationRequire;
import common.api.annotation.DBIncrement;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.HashMap;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoModelTest
{

    /**
     * name is required on create but not updatable, price is updatable, and seq gets a count once
     * a counter is set.
     */
    public static class Item extends APIModel<String>
    {
        @DBPersistent(fieldName = "name")
        @CreationRequire
        public String name;

        @DBPersistent(fieldName = "price")
        @Updatable
        public Long price;

        @DBPersistent(fieldName = "seq")
        @DBIncrement
        public Long seq;
    }

    private static MongoServer server;
    private static MongoClient client;
    private static MongoDatabase db;

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        db = client.getDatabase("test");
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    /**
     * The anonymous subclass passes collectionName to initDB, which sets the collection before the
     * model is returned.
     */
    private static MongoModel<Item> model(String collectionName) {
        MongoModel<Item> model = new MongoModel<Item>(Item.class) {
            @Override
            public void initDB(MongoDatabase db) {
                setCollection(db.getCollection(collectionName));
            }
        };
        model.initDB(db);
        return model;
    }

    private static Item item(String name, Long price) {
        Item item = new Item();
        item.name = name;
        item.price = price;
        return item;
    }

    @Test
    public void storesRecords() {
        MongoModel<Item> model = model("records");
        Item created = model.create(item("pen", 5L)).getFirst();

        // The update carries name "ink", but name is not updatable, so only price changes, giving
        // pen and 7.
        assertEquals(APIStatus.OK, model.update(created.id, item("ink", 7L)).status);
        Item stored = model.get(created.id).getFirst();
        assertEquals("pen", stored.name);
        assertEquals(7L, (long) stored.price);

        // With a cache map enabled, a get, then an update with name null and price 9, then another
        // get must still read pen and 9.
        model.enableCache(new HashMap<>());
        model.get(created.id);
        model.update(created.id, item(null, 9L));
        Item cached = model.get(created.id).getFirst();
        assertEquals("pen", cached.name);
        assertEquals(9L, (long) cached.price);

        assertEquals(APIStatus.OK, model.delete(created.id).status);
        assertEquals(APIStatus.NOT_FOUND, model.get(created.id).status);
        assertEquals(APIStatus.NOT_FOUND, model.update(created.id, item("ink", 7L)).status);
        assertEquals(APIStatus.NOT_FOUND, model.delete(created.id).status);
    }

    @Test
    public void queriesRecords() {
        MongoModel<Item> model = model("queries");
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = model.create(item("n" + i, 1L)).getFirst().id;
        }
        model.create(item("other", 2L));

        // Three records have price 1: reverse puts the last created first, limit 2 keeps ids[2]
        // and ids[1], and total still counts all 3.
        APIResponse<Item> page = model.query(item(null, 1L), 0, 2, true);
        assertEquals(3L, (long) page.total);
        assertEquals(2, page.getContent().size());
        assertEquals(ids[2], page.getContent().get(0).id);
        assertEquals(ids[1], page.getContent().get(1).id);
        // Offset 2 without reverse skips ids[0] and ids[1], and limit 0 sets no cap.
        assertEquals(ids[2], model.query(item(null, 1L), 2, 0, false).getFirst().id);
        // No match gives NOT_FOUND rather than OK with empty content.
        assertEquals(APIStatus.NOT_FOUND, model.query(item(null, 3L), 0, 0, false).status);

        // queryOne takes either a stored field name and value, or an example whose null fields
        // play no part in the match.
        assertEquals(ids[1], model.queryOne("name", "n1").getFirst().id);
        assertEquals(ids[2], model.queryOne(item("n2", null)).getFirst().id);
        assertEquals(APIStatus.NOT_FOUND, model.queryOne("name", "none").status);

        // A fresh ObjectId is a well-formed key that no record has.
        String missing = new ObjectId().toHexString();
        // With false, one missing key makes the whole get NOT_FOUND; with true, the two found
        // records come back with total 2.
        assertEquals(APIStatus.NOT_FOUND, model.get(new String[]{ids[0], missing}, false).status);
        APIResponse<Item> some = model.get(new String[]{ids[0], missing, ids[2]}, true);
        assertEquals(APIStatus.OK, some.status);
        assertEquals(2L, (long) some.total);
    }

    @Test
    public void appliesCreationRules() {
        MongoModel<Item> model = model("rules");
        // name is required, so create refuses, and the query that follows finds nothing, showing
        // nothing was stored.
        assertEquals(APIStatus.INVALID, model.create(item(null, 1L)).status);
        assertEquals(APIStatus.NOT_FOUND, model.query(null, 0, 0, false).status);

        // One counter shared by two models still counts each model on its own: 1 and 2, then 1 for
        // other, then 3.
        MongoCounter counter = new MongoCounter(db.getCollection("counters"));
        model.setCounter(counter);
        MongoModel<Item> other = model("rules_other");
        other.setCounter(counter);
        assertEquals(1L, (long) model.create(item("a", 1L)).getFirst().seq);
        assertEquals(2L, (long) model.create(item("b", 1L)).getFirst().seq);
        assertEquals(1L, (long) other.create(item("c", 1L)).getFirst().seq);
        assertEquals(3L, (long) model.create(item("d", 1L)).getFirst().seq);
    }
}
