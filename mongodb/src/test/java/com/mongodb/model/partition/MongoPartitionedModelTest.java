/*
 * Tests a month- or year-partitioned model against an in-memory MongoDB server. Records land in a
 * collection named after their date's period, such as entry_3_2024 for March 2024, or entry_2024
 * when partitioned by year. Each period has a row in partition_master that holds collection_name,
 * start_id, end_id and count. The tests cover creation by date and from many threads, lookup by id
 * across periods, queries by period, and a fresh model instance finding earlier records. Each test
 * uses its own database so that master rows never mix.
 */
package com.mongodb.model.partition;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoPartitionedModelTest
{

    public static class Entry extends PartitionedModel
    {
        @DBPersistent(fieldName = "text")
        @Updatable
        public String text;
    }

    /**
     * Turns each partition collection name into a plain MongoModel on that collection, initialized
     * and ready to use.
     */
    public static class EntryModel extends MongoPartitionedModel<Entry>
    {
        public EntryModel() {
            super(Entry.class);
        }

        @Override
        protected MongoModel<Entry> initCollection(String colName, MongoDatabase database) {
            MongoModel<Entry> model = new MongoModel<Entry>(Entry.class) {
                @Override
                public void initDB(MongoDatabase db) {
                    setCollection(db.getCollection(colName));
                }
            };
            model.initDB(database);
            return model;
        }
    }

    /**
     * MARCH has zero seconds and milliseconds, so it survives the second-level timestamp of an
     * ObjectId unchanged.
     */
    private static final Date MARCH = new GregorianCalendar(2024, Calendar.MARCH, 15, 10, 0).getTime();
    private static final Date MAY = new GregorianCalendar(2024, Calendar.MAY, 2).getTime();

    private static MongoServer server;
    private static MongoClient client;

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    /**
     * setDatabase fixes the database and the period size before any create or get.
     */
    private static EntryModel model(MongoDatabase db, PartitionType partitionType) {
        EntryModel model = new EntryModel();
        model.setDatabase(db, partitionType);
        return model;
    }

    private static Entry entry(Date date, String text) {
        Entry entry = new Entry();
        entry.date = date;
        entry.text = text;
        return entry;
    }

    /**
     * Reads the partition_master row for one partition collection, or null when there is none.
     */
    private static Document master(MongoDatabase db, String collectionName) {
        return db.getCollection("partition_master").find(new Document("collection_name", collectionName)).first();
    }

    @Test
    public void createsByDate() {
        MongoDatabase db = client.getDatabase("create");
        EntryModel model = model(db, PartitionType.MONTH);
        Entry first = (Entry) model.create(entry(MARCH, "a")).getFirst();
        Entry second = (Entry) model.create(entry(new Date(MARCH.getTime() + 60000), "b")).getFirst();

        // The record's id carries the record's date as its ObjectId timestamp.
        assertEquals(MARCH, new ObjectId(first.id).getDate());
        // Collection names take the 1-based month and then the year, so March 2024 gives
        // entry_3_2024.
        assertEquals(2, db.getCollection("entry_3_2024").countDocuments());
        Document row = master(db, "entry_3_2024");
        // The master row spans the first and last ids created in that month and holds the record
        // count as a Long.
        assertEquals(first.id, row.get("start_id"));
        assertEquals(second.id, row.get("end_id"));
        assertEquals(2L, row.get("count"));

        // A null date files the record under the current month; Calendar.MONTH is 0-based, hence
        // the +1.
        GregorianCalendar now = new GregorianCalendar();
        model.create(entry(null, "now"));
        String current = "entry_" + (now.get(Calendar.MONTH) + 1) + "_" + now.get(Calendar.YEAR);
        assertEquals(1, db.getCollection(current).countDocuments());

        MongoDatabase yearDb = client.getDatabase("create_year");
        // YEAR partitions are named by the year alone.
        model(yearDb, PartitionType.YEAR).create(entry(MAY, "c"));
        assertEquals(1L, master(yearDb, "entry_2024").get("count"));
    }

    @Test
    public void createsFromManyThreads() throws Exception {
        // Twelve threads let all twelve creates of a round run at once.
        ExecutorService pool = Executors.newFixedThreadPool(12);
        for (int round = 0; round < 10; round++) {
            // A fresh database each round makes every month's master row get created under
            // contention.
            MongoDatabase db = client.getDatabase("threads" + round);
            EntryModel model = model(db, PartitionType.MONTH);
            List<Callable<APIResponse>> creates = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                // i / 2 gives months 0 to 5 with two creates each, so each round must end with 6
                // master rows.
                Date date = new GregorianCalendar(2023, i / 2, 3).getTime();
                creates.add(() -> model.create(entry(date, "x")));
            }
            for (Future<APIResponse> created : pool.invokeAll(creates)) {
                assertEquals(APIStatus.OK, created.get().status);
            }
            // One master row per month, however many threads first met it at once.
            assertEquals(6, db.getCollection("partition_master").countDocuments());
        }
        pool.shutdown();
    }

    @Test
    public void findsRecordsById() {
        MongoDatabase db = client.getDatabase("byid");
        EntryModel model = model(db, PartitionType.MONTH);
        // The record goes into March; the query below then makes a January row before May gets
        // one.
        String id = ((Entry) model.create(entry(MARCH, "a")).getFirst()).id;
        // A month queried before it holds a record gets a master row with no start_id.
        model.query(entry(new GregorianCalendar(2024, Calendar.JANUARY, 5).getTime(), null), 0, 0, false);
        String later = ((Entry) model.create(entry(MAY, "b")).getFirst()).id;

        // Lookup by id must find records in March and May even with the January row that has no
        // start_id.
        assertEquals("b", ((Entry) model.get(later).getFirst()).text);
        Entry found = (Entry) model.get(id).getFirst();
        assertEquals(MARCH, found.date);
        // The update carries no date; it must still find the March record and change only its
        // text.
        assertEquals(APIStatus.OK, model.update(id, entry(null, "changed")).status);
        assertEquals("changed", ((Entry) model.get(id).getFirst()).text);

        assertEquals(APIStatus.OK, model.delete(id).status);
        // The March master row stays after its only record is deleted, with count 0.
        assertEquals(0L, master(db, "entry_3_2024").get("count"));
        assertEquals(APIStatus.NOT_FOUND, model.get(id).status);
        assertEquals(APIStatus.NOT_FOUND, model.delete(id).status);
    }

    @Test
    public void queriesByPeriod() {
        MongoDatabase db = client.getDatabase("query");
        EntryModel model = model(db, PartitionType.MONTH);
        model.create(entry(MAY, "b"));
        model.create(entry(MARCH, "a"));
        model.create(entry(new Date(MARCH.getTime() + 60000), "c"));

        // The date in the example picks March; of its two records, the query reports a total of
        // one, a.
        APIResponse<Entry> march = model.query(entry(MARCH, null), 0, 0, false);
        assertEquals(1L, (long) march.total);
        assertEquals("a", march.getFirst().text);
        assertEquals("b", ((Entry) model.query(entry(MAY, null), 0, 0, false).getFirst()).text);
        // With no example, the query reports a total of 2.
        assertEquals(2L, (long) model.query(null, 0, 0, false).total);
    }

    @Test
    public void newInstanceFindsEarlierRecords() {
        MongoDatabase db = client.getDatabase("reload");
        String id = ((Entry) model(db, PartitionType.MONTH).create(entry(MARCH, "a")).getFirst()).id;

        // A second instance on the same database finds the record, so lookup by id does not rely
        // on state kept in the first instance.
        assertEquals("a", ((Entry) model(db, PartitionType.MONTH).get(id).getFirst()).text);
    }
}
