/*
 * Stores records of one model type across several MongoDB collections, one per month or year of
 * each record's date. A partition_master collection lists those collections, each with the lowest
 * and highest record id it holds and a record count. setDatabase must run first, since it loads
 * this model type's master entries into memory. create builds an ObjectId whose timestamp is the
 * record's date, so ids sort by date. get, update and delete then route a key to the collection
 * whose id range contains it, and collections are opened lazily through getModel and cached.
 */
package com.mongodb.model.partition;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.model.MongoModel;

import common.api.APIModelService;
import common.api.APIResponse;
import common.api.APIStatus;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * K must carry the date that picks both the collection and the id timestamp; subclasses supply
 * initCollection to bind a model to one collection.
 */
public abstract class MongoPartitionedModel<K extends PartitionedModel> extends APIModelService<String, K> {

    private final static Logger LOGGER = Logger.getLogger(MongoPartitionedModel.class);
    public Class<K> type;
    private MongoDatabase db;
    private PartitionType partitionType;
    /**
     * Cache from collection name to its opened model, filled by getModel.
     */
    private Map<String, MongoModel<K>> dbMap;
    /**
     * In-memory copy of this model type's partition_master entries, in load order and then
     * creation order; a copy-on-write list lets lookups iterate while getModel appends.
     */
    private List<PartitionMasterModel> partitionMaster;
    private MongoModel<PartitionMasterModel> masterModel;

    public MongoPartitionedModel(Class<K> modelType) {

        this.type = modelType;
        dbMap = new ConcurrentHashMap<>();
        partitionMaster = new CopyOnWriteArrayList<>();

    }

    /**
     * Must be called before any other operation, since db and masterModel stay null until then.
     * Entries already stored under this model's simple class name are loaded into partitionMaster;
     * a failure is printed and leaves the list partly or wholly empty.
     */
    public void setDatabase(MongoDatabase database, PartitionType newPartitionType) {
        this.db = database;
        this.partitionType = newPartitionType;
        try {
            // Fails when the collection already exists, and that failure is ignored.
            db.createCollection("partition_master");
        } catch (Exception ex) {
        }
        try {
            masterModel = new MongoModel<PartitionMasterModel>(PartitionMasterModel.class) {

                @Override
                public void initDB(MongoDatabase db) {
                    MongoCollection<Document> coll = db.getCollection("partition_master");
                    setCollection(coll);
                    try {
                        coll.createIndex(new BasicDBObject("model_name", 1));
                    } catch (Exception ex) {
                    }
                }

            };
            masterModel.initDB(db);

            PartitionMasterModel query = new PartitionMasterModel();
            query.modelName = type.getSimpleName();

            // Offset 0 and limit Integer.MAX_VALUE load every matching entry in one call.
            APIResponse<PartitionMasterModel> queryResult = masterModel.query(query, 0, Integer.MAX_VALUE, false);
            if (queryResult.status == APIStatus.OK) {
                List<PartitionMasterModel> content = queryResult.getContent();
                for (PartitionMasterModel p : content) {
                    partitionMaster.add(p);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subclasses return a MongoModel bound to the named collection in the given database.
     */
    protected abstract MongoModel<K> initCollection(String colName, MongoDatabase database);

    /**
     * Builds the partition collection name. For a model class Order under MONTH, a date in the
     * third month gives order_3_ followed by the year, and YEAR drops the month part. The calendar
     * uses the default time zone, so the same instant can map to another partition on a host in a
     * different zone.
     */
    private String getNameFromDate(Date value) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(value);
        switch (partitionType) {
            case MONTH:
                return type.getSimpleName().toLowerCase() + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR);
            case YEAR:
                return type.getSimpleName().toLowerCase() + "_" + calendar.get(Calendar.YEAR);
            default:
                return type.getSimpleName();
        }
    }

    /**
     * Synchronized so two callers never both initialize and register the same collection. A
     * collection with no loaded entry gets a master entry with count 0 and no id range, and that
     * entry joins partitionMaster only when the insert reports OK.
     */
    private synchronized MongoModel<K> getModel(String colName) {
        MongoModel<K> model = dbMap.get(colName);
        if (model == null) {
            model = initCollection(colName, db);
            dbMap.put(colName, model);

            PartitionMasterModel exist = null;
            for (PartitionMasterModel m : partitionMaster) {
                if (m.collectionName == null ? colName == null : m.collectionName.equals(colName)) {
                    exist = m;
                    break;
                }
            }
            if (exist != null) {
                return model;
            }
            exist = new PartitionMasterModel();
            exist.count = 0L;
            exist.collectionName = colName;
            exist.modelName = type.getSimpleName();
            APIResponse<PartitionMasterModel> createResult = masterModel.create(exist);
            if (createResult.status == APIStatus.OK) {
                partitionMaster.add(createResult.getFirst());
            }
        }
        return model;
    }

    /**
     * Refreshes the master entry for the model's collection after a create (add true) or a delete
     * (add false). start_id and end_id are taken from the first record read in forward and in
     * reverse order, or set to "0" when that read is not OK, and the entry is rewritten only if
     * one of them changed. The count then moves by one both in memory and in the stored entry.
     */
    private void updatePartitionMaster(MongoModel<K> model, boolean add) {

        APIResponse<K> getFirst = model.query(null, 0, 1, false);
        APIResponse<K> getLast = model.query(null, 0, 1, true);

        String colName = model.getCollectionName();
        // Name of the partition that a record created now would go to.
        String current = getNameFromDate(new Date());
        partitionMaster.stream().filter((m) -> (m.collectionName == null ? colName == null : m.collectionName.equals(colName))).map((m) -> {
            boolean needUpdate = false;

            if (getFirst.status == APIStatus.OK) {
                String realFirstId = getFirst.getFirst().id;
                if (realFirstId != m.startId) {
                    m.startId = realFirstId;
                    needUpdate = true;
                }
            } else {
                m.startId = "0";
                needUpdate = true;
            }

            // Compares references, not values: the two strings are never the same object, so end_id
            // is refreshed for every collection, the current period's included.
            if (current != colName) {
                if (getLast.status == APIStatus.OK) {
                    String realLastId = getLast.getFirst().id;
                    if (realLastId != m.endId) {
                        m.endId = realLastId;
                        needUpdate = true;
                    }
                } else {
                    m.endId = "0";
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                masterModel.update(m.id, m);
            }
            return m;
        }).forEach((m) -> {
            m.count = m.count + (add ? 1 : -1);
            FindOneAndUpdateOptions opt = new FindOneAndUpdateOptions();
            opt.upsert(true);
            // $inc adds to the stored count on the server instead of writing the in-memory value.
            masterModel.getCollection().findOneAndUpdate(
                    new BasicDBObject("_id", new ObjectId(m.id)),
                    new BasicDBObject("$inc", new BasicDBObject("count", add ? 1L : -1L)),
                    opt
            );
        });
    }

    /**
     * Routes a hex id to the first entry, in list order, whose inclusive start_id to end_id range
     * contains it, and returns null when none does. A key that is not hex makes BigInteger throw,
     * which the callers turn into an ERROR response.
     */
    private MongoModel<K> getModelByKey(String key) {
        if (partitionMaster.isEmpty()) {
            return null;
        }
        BigInteger number = new BigInteger(key, 16);

        for (PartitionMasterModel p : partitionMaster) {
            // A null start_id or end_id reads as "0", as updatePartitionMaster writes for an empty
            // collection, so a partition with no records yet only matches key zero.
            BigInteger start = new BigInteger(p.startId == null ? "0" : p.startId, 16);
            BigInteger end = new BigInteger(p.endId == null ? "0" : p.endId, 16);
            if (number.compareTo(start) >= 0 && number.compareTo(end) <= 0) {
                //Exists
                return getModel(p.collectionName);
            }
        }
        return null;
    }

    /**
     * Builds an ObjectId whose leading timestamp is the given date in seconds, so ids sort by
     * record date and fall inside that date's partition range.
     */
    public ObjectId genIdFromDate(Date date) {
        int timestamp = (int) (date.getTime() / 1000);
        long time = System.currentTimeMillis();
        // Machine and counter parts come from the clock, not the host; the machine part is cut to
        // the three bytes ObjectId accepts. A date before 1970 or after 2038 overflows the int
        // timestamp.
        int machine = (int) (time / 100000 % 16777216);
        short process = (short) (Thread.currentThread().hashCode() % 65536);
        // time % 100000 is 0 to 99999; times 160 plus 0 to 159 gives at most 15999999, below the
        // 16777216 limit of the three-byte counter.
        int rand = (int) ((time % 100000) * 160 + Math.random() * 160);
        try {
            return new ObjectId(timestamp, machine, process, rand);
        } catch (Exception ex) {
            System.out.println("Error: " + timestamp + " " + machine + " " + process + " " + rand);
            ex.printStackTrace();
            // A null here makes create fail on toHexString, and its catch turns that into an ERROR
            // response.
            return null;
        }
    }

    /**
     * A missing date is set to now before the id and the collection name are both derived from it,
     * so the two agree. The master entry is refreshed only after an insert that reports OK.
     */
    @Override
    public APIResponse create(K newInstance) {
        try {

            if (newInstance.date == null) {
                newInstance.date = new Date();
            }

            newInstance.id = genIdFromDate(newInstance.date).toHexString();

            String colName = getNameFromDate(newInstance.date);

            MongoModel<K> model = getModel(colName);
            APIResponse<K> result = model.create(newInstance);
            if (result.status == APIStatus.OK) {
                updatePartitionMaster(model, true);
            }
            return result;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    @Override
    public APIResponse get(String key) {
        try {
            MongoModel<K> model = getModelByKey(key);
            if (model == null) {
                return new APIResponse(APIStatus.NOT_FOUND, type.getSimpleName() + " with key " + key + " is not found.");
            }
            return model.get(key);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    @Override
    public APIResponse update(String key, K value) {
        try {
            MongoModel<K> model = getModelByKey(key);
            if (model == null) {
                return new APIResponse(APIStatus.NOT_FOUND, type.getSimpleName() + " with key " + key + " is not found.");
            }
            return model.update(key, value);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    @Override
    public APIResponse delete(String key) {
        try {
            MongoModel<K> model = getModelByKey(key);
            if (model == null) {
                return new APIResponse(APIStatus.NOT_FOUND, type.getSimpleName() + " with key " + key + " is not found.");
            }
            APIResponse result = model.delete(key);
            if (result.status == APIStatus.OK) {
                updatePartitionMaster(model, false);
            }
            return result;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    @Override
    public APIResponse query(K query, long offset, long limit, boolean reverse) {
        try {
            if (partitionMaster.isEmpty()) {
                return new APIResponse(APIStatus.NOT_FOUND, type.getSimpleName() + " is not found.");
            }
            MongoModel<K> model;
            if (query == null || query.date == null) {
                PartitionMasterModel master = partitionMaster.get(partitionMaster.size() - 1);
                model = getModel(master.collectionName);
            } else {
                String colName = getNameFromDate(query.date);
                model = getModel(colName);
            }
            return model.query(query, offset, limit, reverse);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }
}
