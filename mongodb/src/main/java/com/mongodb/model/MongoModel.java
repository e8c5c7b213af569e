/*
 * Maps model objects of type K to BSON Documents and back by reflection, and runs create, read,
 * update, delete and query-by-example calls against one MongoCollection. Persisted fields are
 * found through annotations. setupDoc turns an object into an insert document, an update document
 * or a filter, depending on DBAction. setupObject rebuilds an object from a stored document, and
 * every read path passes its results through it. An optional cache map, keyed by id, is filled by
 * reads, refreshed by update and emptied per key by delete. Calls that reach the collection need
 * it set first, through the constructor or setCollection; otherwise they fail with an ERROR
 * response.
 */
package com.mongodb.model;

import com.mongodb.BasicDBObject;
import com.mongodb.Block;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import common.api.APIModel;
import common.api.APIModelService;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.CreationRequire;
import common.api.annotation.DBIncrement;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

public abstract class MongoModel<K extends APIModel<String>> extends APIModelService<String, K>
{

    private final static Logger LOGGER = Logger.getLogger(MongoModel.class);

    /**
     * Null after the two constructors that take no collection, until setCollection is called.
     */
    protected MongoCollection collection;
    /**
     * Used only in response messages; comes from the simple class name or from cName.
     */
    protected String name;
    protected Class<K> type;
    /**
     * Only consulted on insert for DBIncrement fields; while null, those fields are stored from
     * their own values like any other field.
     */
    protected MongoCounter counter;
    /**
     * Map of id to object; null disables caching. enableCache stores the given map itself, and
     * clearCache only drops this reference without emptying the map.
     */
    protected Map<String, K> cache;

    public MongoModel(MongoCollection _collection, Class<K> _ptype) {
        collection = _collection;
        name = _ptype.getSimpleName();
        type = _ptype;
    }

    public MongoModel(String cName, Class<K> _ptype) {
        collection = null;
        name = cName;
        type = _ptype;
    }

    public MongoModel(Class<K> _ptype) {
        collection = null;
        name = _ptype.getSimpleName();
        type = _ptype;
    }

    public void enableCache(Map<String, K> map) {
        cache = map;
    }

    public void clearCache() {
        cache = null;
    }

    protected MongoModel setCollection(MongoCollection _collection) {
        collection = _collection;
        return this;
    }

    public MongoCollection getCollection() {
        return collection;
    }

    public abstract void initDB(MongoDatabase db);

    /**
     * Selects how setupDoc treats each field: GET builds a filter, INSERT a full document, and
     * UPDATE a $set document limited to Updatable fields.
     */
    private enum DBAction
    {
        GET,
        INSERT,
        UPDATE
    }

    public String getCollectionName() {
        // Returns null while no collection is set.
        return collection == null ? null : collection.getNamespace().getCollectionName();
    }

    /**
     * Adds this class's share of fields to doc and returns INVALID at the first missing required
     * field on insert. A field named exactly "id" maps to "_id" whatever its annotations; other
     * fields are persisted only when they carry DBPersistent. A failed reflective read is printed
     * and leaves value null.
     */
    private APIResponse setupDoc(Document doc, Field[] fields, DBAction action, K obj) {
        for (Field field : fields) {
            Annotation[] annotations = field.getAnnotations();

            String persistentName = null;
            boolean increment = false;
            Object value = null;
            boolean required = false;
            boolean updatable = false;

            String fName = field.getName();
            // Annotations on the id field are not examined, so it is never incremented, required
            // or Updatable, and therefore never goes into an update's $set.
            if ("id".equals(fName)) {
                persistentName = "_id";
                try {
                    value = field.get(obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                for (Annotation annotation : annotations) {
                    if (annotation instanceof DBPersistent) {
                        try {
                            persistentName = ((DBPersistent) annotation).fieldName();
                            value = field.get(obj);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (action == DBAction.INSERT) {
                        if (annotation instanceof DBIncrement) {
                            // With no counter set, DBIncrement is ignored and the field is stored
                            // from its value.
                            if (counter != null) {
                                increment = true;
                            }
                        }
                    }
                    if (annotation instanceof CreationRequire) {
                        required = true;
                    }
                    if (annotation instanceof Updatable) {
                        updatable = true;
                    }
                }
            }

            if (persistentName != null) {
                if (increment) {
                    // The counter key joins the collection and stored names, for example
                    // collection "users" and field "seq" give "users.seq"; a null counter result
                    // stores 1L.
                    String increName = collection.getNamespace().getCollectionName() + "." + persistentName;
                    Long increValue = counter.incre(increName);
                    if (increValue != null) {
                        doc.put(persistentName, increValue);
                    } else {
                        doc.put(persistentName, 1L);
                    }
                } else if (value != null) {
                    if (action != DBAction.UPDATE) {
                        if ("_id".equals(persistentName)) {
                            if (value instanceof String) {
                                String str = (String) value;
                                // Only a 24-character string id is turned into an ObjectId, for
                                // both insert and filter. For example, a 24-hex-digit string
                                // becomes an ObjectId, while "abc" is kept as a plain string; a
                                // failed conversion also keeps the string.
                                if (str.length() == 24) {
                                    // Mongo's id
                                    try {
                                        value = new ObjectId(str);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        doc.put(persistentName, value);
                    } else {
                        // On UPDATE, only Updatable fields reach the document; the rest are
                        // dropped even when non-null.
                        if (updatable) {
                            doc.append(persistentName, value);
                        }
                    }
                }
            }
            if (action == DBAction.INSERT) {
                if (required) {
                    // The check uses the object's own field value, not a counter value. Returning
                    // here discards the partly built doc.
                    if (value == null) {
                        return new APIResponse(APIStatus.INVALID, "Require '" + field.getName() + "' valid to create " + obj.getClass().getSimpleName() + ".");
                    }
                }
            }
        }
        return new APIResponse(APIStatus.OK, "Success");
    }

    /**
     * Walks the object's declared fields, then each superclass up to Object, all into one doc, so
     * a later class's field with the same stored name overwrites an earlier one. A null object
     * gives an empty Document for GET, which matches every record, and INVALID for insert or
     * update.
     */
    public APIResponse setupDoc(K obj, DBAction action) {
        // build db object
        Document doc = new Document();
        if (obj == null) {
            if (action == DBAction.GET) {
                APIResponse<Document> resp = new APIResponse();
                resp.status = APIStatus.OK;
                resp.addContent(doc);
                return resp;
            } else {
                return new APIResponse(APIStatus.INVALID, "Insert / update action require valid input. Current input is NULL.");
            }
        }
        Field[] declaredFields = obj.getClass().getDeclaredFields();
        APIResponse result = setupDoc(doc, declaredFields, action, obj);
        if (result.status != APIStatus.OK) {
            return result;
        }
        // check super
        Class<?> superclass = obj.getClass().getSuperclass();
        while (superclass != null) {
            if (superclass == Object.class) {
                break;
            }
            // get super fields
            Field[] superFields = superclass.getDeclaredFields();
            result = setupDoc(doc, superFields, action, obj);
            if (result.status != APIStatus.OK) {
                return result;
            }
            // next
            superclass = superclass.getSuperclass();
        }
        // Insert sets both timestamps to the same instant; update refreshes only
        // last_updated_time; GET adds none, so filters never include them.
        Date d = new Date(System.currentTimeMillis());
        if (action == DBAction.INSERT) {
            doc.put("created_time", d);
            doc.put("last_updated_time", d);
        } else if (action == DBAction.UPDATE) {
            doc.append("last_updated_time", d);
            // Wrapping in $set makes updateOne change only the listed fields instead of replacing
            // the whole record.
            doc = new Document("$set", doc);
        }
        APIResponse<Document> resp = new APIResponse();
        resp.status = APIStatus.OK;
        resp.addContent(doc);
        return resp;
    }

    /**
     * Rebuilds an object from a stored document, or returns null if construction or a Date cast
     * fails. The first public constructor from getConstructors is called with no arguments, so it
     * must take none or the call throws.
     */
    public K setupObject(Document doc) {
        try {
            Constructor<?>[] constructors = type.getConstructors();
            K newInstance = (K) constructors[0].newInstance();

            // Fields declared on type and on its superclasses are read, as setupDoc writes them.
            List<Field> declaredFields = new ArrayList<>();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                declaredFields.addAll(Arrays.asList(c.getDeclaredFields()));
            }
            // set internal
            Object value = doc.get("_id");
            // An ObjectId becomes its hex string; any other id is turned into a string, for
            // example Long 5 becomes "5".
            if (value != null) {
                if (value instanceof ObjectId) {
                    newInstance.id = ((ObjectId) value).toHexString();
                } else {
                    newInstance.id = value.toString();
                }
            }

            value = doc.get("created_time");
            if (value != null) {
                // A stored value that is not a Date throws here, and the whole object is lost as
                // null.
                newInstance.createdTime = (Date) value;
            }
            value = doc.get("last_updated_time");
            if (value != null) {
                newInstance.lastUpdatedTime = (Date) value;
            }

            // Each field takes the document value under its first DBPersistent name, assigned
            // without conversion. A type mismatch is printed and skips only that field, and absent
            // values leave the constructor's default.
            for (Field field : declaredFields) {
                Annotation[] annotations = field.getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation instanceof DBPersistent) {
                        try {
                            String persistentName = ((DBPersistent) annotation).fieldName();
                            value = doc.get(persistentName);
                            if (value != null) {
                                field.set(newInstance, value);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
            }
            return newInstance;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public MongoModel setCounter(MongoCounter counter) {
        this.counter = counter;
        return this;
    }

    /**
     * On success the response holds the object rebuilt from the inserted document; insertOne adds
     * a generated _id to doc when it has none, so the result carries the new id. The cache is not
     * touched here.
     */
    public APIResponse<K> create(K v) {
        APIResponse response = new APIResponse(APIStatus.OK, "Create " + name + " successfully.");
        try {
            APIResponse docResult = setupDoc(v, DBAction.INSERT);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            Document doc = (Document) docResult.getFirst();
            collection.insertOne(doc);
            K inserted = setupObject(doc);
            response.addContent(inserted);

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        return response;
    }

    @Override
    public APIResponse<K> get(String key) {
        // Tries the cache first; a hit sets total to 1, while a database hit leaves total as
        // created.
        APIResponse response = new APIResponse(APIStatus.OK, "Get " + name + " successfully.");
        try {
            if (cache != null) {
                K cachedItem = cache.get(key);
                if (cachedItem != null) {
                    response.addContent(cachedItem);
                    response.total = 1L;
                    return response;
                }
            }
            // key must parse as an ObjectId; any other string throws and yields ERROR, so records
            // stored with plain string ids cannot be fetched here.
            FindIterable fi = collection.find(new BasicDBObject("_id", new ObjectId(key)))
                    .limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);

            fi.forEach(new Block()
            {

                @Override
                public void apply(final Object result) {

                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                        if (cache != null) {
                            cache.put(outputData.id, outputData);
                        }
                    }
                }
            });

            // With limit 1 the callback adds at most one item, so an empty data list means no
            // record has this id.
            if (response.data == null || response.data.isEmpty()) {

                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with key " + key + " is not found.";
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        return response;
    }

    /**
     * Fetches each key in order, from the cache or the database. With force false, the first key
     * that finds nothing returns a fresh NOT_FOUND response, and items already found are dropped;
     * with force true, missing keys are skipped.
     */
    public APIResponse<K> get(String[] keys, boolean force) {
        APIResponse response = new APIResponse(APIStatus.OK, "Get " + name + " successfully.");
        response.total = 0L;
        try {
            for (String key : keys) {
                if (cache != null) {
                    K cachedItem = cache.get(key);
                    if (cachedItem != null) {
                        response.addContent(cachedItem);
                        response.total++;
                        continue;
                    }
                }
                FindIterable fi = collection.find(new BasicDBObject("_id", new ObjectId(key)))
                        .limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);

                // Holds the count before this key's lookup, to compare after the callback has run.
                Long lastTotal = response.total;

                fi.forEach(new Block()
                {

                    @Override
                    public void apply(final Object result) {

                        K outputData = setupObject((Document) result);
                        if (outputData != null) {
                            response.addContent(outputData);
                            response.total++;
                            if (cache != null) {
                                cache.put(outputData.id, outputData);
                            }
                        }
                    }
                });

                if (lastTotal == response.total && !force) {

                    return new APIResponse(APIStatus.NOT_FOUND, name + " with key " + key + " is not found.");
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        return response;
    }

    /**
     * Requires the key to exist: get's NOT_FOUND or ERROR response is returned unchanged. The $set
     * document is built from value, not from old, so only value's non-null Updatable fields are
     * written.
     */
    @Override
    public APIResponse update(String key, K value) {
        APIResponse response = new APIResponse(APIStatus.OK, "Update " + name + " successfully.");
        try {
            APIResponse<K> getResult = get(key);
            if (getResult.status != APIStatus.OK) {
                return getResult;
            }
            K old = getResult.getFirst();
            // updateAttr comes from APIModelService and runs on the object returned by get, which
            // may be the cached instance itself.
            updateAttr(old, value);

            APIResponse docResult = setupDoc(value, DBAction.UPDATE);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            UpdateResult result = collection.updateOne(
                    new BasicDBObject("_id", new ObjectId(key)),
                    (Document) docResult.getFirst()
            );
            if (result.getMatchedCount() <= 0) {
                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with key " + key + " is not found.";
            } else if (!result.isModifiedCountAvailable() || result.getModifiedCount() < 1) {
                // A matched but unchanged record still returns OK, with only the message changed.
                response.message = "Nothing change.";
            }
            // Runs whenever updateOne returned, including the NOT_FOUND case, and stores the
            // object returned by get under the key.
            if (cache != null) {
                cache.put(key, old);
            }

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        return response;
    }

    @Override
    public APIResponse delete(String key) {

        APIResponse response = new APIResponse(APIStatus.OK, "Delete " + name + " successfully.");
        try {
            // A key that is not a valid ObjectId throws and yields ERROR.
            DeleteResult result = collection.deleteOne(new BasicDBObject("_id", new ObjectId(key)));
            if (result.getDeletedCount() < 1) {
                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with key " + key + " is not found.";
            }

            // The cache entry is removed even when nothing was deleted.
            if (cache != null) {
                cache.remove(key);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        return response;
    }

    /**
     * Query by example: the object's non-null persisted fields form an equality filter, and a null
     * object matches every record.
     */
    public APIResponse<K> query(K obj, long offset, long limit, boolean reverse) {
        try {

            APIResponse docResult = setupDoc(obj, DBAction.GET);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            Document doc = (Document) docResult.getFirst();
            return queryMongoDB(doc, offset, limit, reverse);

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    /**
     * Single equality match on one stored field name; value is used as given, so a string id is
     * not turned into an ObjectId here.
     */
    public APIResponse<K> queryOne(String field, Object value) {
        APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");
        try {
            Document doc = new Document();
            doc.put(field, value);

            FindIterable find = collection.find(doc).limit(1)
                    .maxAwaitTime(1000, TimeUnit.MILLISECONDS);

            find.forEach(new Block()
            {
                @Override
                public void apply(final Object result) {

                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                        if (cache != null) {
                            cache.put(outputData.id, outputData);
                        }
                    }
                }
            });

            if (response.data != null && !response.data.isEmpty()) {
                // total is set only when an item was found.
                response.total = 1L;
            } else {
                // not found
                response.status = APIStatus.NOT_FOUND;
                response.message = "No " + name + " is found.";
            }
            return response;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    /**
     * Same as the field-based queryOne, but the filter comes from the object's non-null persisted
     * fields, as in query.
     */
    public APIResponse<K> queryOne(K obj) {
        APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");
        try {
            APIResponse docResult = setupDoc(obj, DBAction.GET);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            Document doc = (Document) docResult.getFirst();

            FindIterable find = collection.find(doc).limit(1)
                    .maxAwaitTime(1000, TimeUnit.MILLISECONDS);

            find.forEach(new Block()
            {
                @Override
                public void apply(final Object result) {

                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                        if (cache != null) {
                            cache.put(outputData.id, outputData);
                        }
                    }
                }
            });

            if (response.data != null && !response.data.isEmpty()) {
                response.total = 1L;
            } else {
                // not found
                response.status = APIStatus.NOT_FOUND;
                response.message = "No " + name + " is found.";
            }
            return response;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    /**
     * Counts matches first and returns NOT_FOUND without running find when the count is 0. total
     * is the full match count, not the page size: with 25 matches, offset 20 and limit 10, total
     * is 25 and 5 items are returned. offset and limit are cast to int, and results are sorted by
     * _id, descending when reverse is true.
     */
    public APIResponse<K> queryMongoDB(Document doc, long offset, long limit, boolean reverse) {
        APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");
        try {
            response.total = collection.count(doc);
            if (response.total == 0) {
                response.status = APIStatus.NOT_FOUND;
                response.message = "No " + name + " is found.";
                return response;
            }
            FindIterable find = collection.find(doc).skip((int) offset).limit((int) limit)
                    .maxAwaitTime(1000, TimeUnit.MILLISECONDS)
                    .sort(new BasicDBObject("_id", reverse ? -1 : 1));

            find.forEach(new Block()
            {
                @Override
                public void apply(final Object result) {

                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                        if (cache != null) {
                            cache.put(outputData.id, outputData);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        return response;
    }

}
