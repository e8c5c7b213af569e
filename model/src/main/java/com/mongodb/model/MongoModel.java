/*
 * Maps model objects to Mongo documents and back by reflection, and offers create, get, update,
 * delete and query calls that each return an APIResponse carrying a status, a message and the
 * objects found. setupDoc turns an object into a filter (GET), a new document with counter values
 * and timestamps (INSERT) or a $set update (UPDATE), and setupObject turns each stored document
 * back into a new instance of type. A collection must be given, by constructor or setCollection,
 * before any database call; otherwise the call's exception handler reports ERROR. When a cache map
 * is set, every read puts its results in by id, update stores the refreshed object and delete
 * removes the key.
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
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Common handler for Mongo collection
 * @param <K>
 */
public class MongoModel<K extends APIModel<String>> extends APIModelService<String, K> {

	private static final Logger LOGGER = Logger.getLogger(MongoModel.class);
	
	protected MongoCollection collection;
	protected String name;
	/**
	 * Used by setupObject to create instances, so the type needs a public constructor that takes
	 * no arguments.
	 */
	protected Class<K> type;
	/**
	 * When null, DBIncrement fields are written from their own values like any other persisted
	 * field.
	 */
	protected MongoCounter counter;
	/**
	 * Keyed by the hex id string; null turns caching off for every method.
	 */
	protected Map<String, K> cache;
	
	public MongoModel(MongoCollection _collection, Class<K> type)
	{
		collection = _collection;
		name = type.getSimpleName();
		this.type = type;
	}
	
	public MongoModel(String modelName, Class<K> type)
	{
		// Only the name is known here, so every database call fails until setCollection supplies a
		// collection.
		collection = null;
		name = modelName;
		this.type = type;
	}
	
	public void enableCache(Map<String, K> cache)
	{
		this.cache = cache;
	}
	
	public void clearCache()
	{
		this.cache = null;
	}
	
	protected MongoModel setCollection(MongoCollection _collection)
	{
		collection = _collection;
		return this;
	}
	
	public void initDB(MongoDatabase db)
	{}
	
	private static enum DBAction {
		GET, INSERT, UPDATE
	}
	
	private APIResponse setupDoc(K obj, DBAction action)
	{
		Document doc = new Document();
		
		// getDeclaredFields returns only fields of the runtime class itself, so inherited fields
		// are never persisted or used as conditions.
		Field[] declaredFields = obj.getClass().getDeclaredFields();
		for (Field f : declaredFields) {
			Annotation[] annotations = f.getAnnotations();
			String persistentName = null;
			boolean increment = false;
			Object value = null;
			boolean required = false;
			boolean updatable = false;
			
			// Get DBPersistent and Increment annotation
			String fName = f.getName();
			// For the id field the value is never read, so _id never enters a filter, insert or
			// update document built here.
			if ("id".equals(fName))
			{
				persistentName = "_id";
			}
			else
			{
				for (Annotation a: annotations)
				{
					if (a instanceof DBPersistent)
					{
						try
						{
							persistentName = ((DBPersistent)a).fieldName();
							// If the field cannot be read, the exception is printed and value
							// stays null, so the field is left out but still counts as missing for
							// CreationRequire.
							value = f.get(obj);
						}
						catch (Exception ex) 
						{
							ex.printStackTrace();
						}
					}
					// Counter values are drawn only when inserting and only after setCounter gave
					// a counter.
					if (action==DBAction.INSERT 
							&& a instanceof DBIncrement 
							&& counter!=null)
					{
						increment = true;
					}
					if (a instanceof CreationRequire)
					{
						required = true;
					}
					if (a instanceof Updatable)
					{
						updatable = true;
					}
				}
			}
			
			// Update field data
			if (persistentName!=null)
			{
				if (increment)
				{
					// The counter key joins collection and field name, for example collection
					// users and field seq give the key users.seq.
					String increName = collection.getNamespace().getCollectionName()+"."+persistentName;
					// Throws NullPointerException, caught by the calling method, if no collection
					// has been set.
					Long increValue = counter.incre(increName);
					if (increValue!=null)
						doc.put(persistentName, increValue);
					else // When counter problem doesn't miss valid value for data
						doc.put(persistentName, 1L);
				}
				else if (value!=null)
				{
					// GET and INSERT keep every non-null value; UPDATE keeps only Updatable ones,
					// so null fields are never conditions and are never cleared.
					if (action != DBAction.UPDATE)
						doc.put(persistentName, value);
					else if (updatable)
						doc.append(persistentName, value);
				}
			}
			
			// Check requirement fields
			if (action==DBAction.INSERT && required && value==null)
			{
				// Returns as soon as the first missing required field is met, with the field's
				// Java name in the message.
				return new APIResponse(APIStatus.INVALID, "Require '"+f.getName()+"' valid to create "+obj.getClass().getSimpleName()+".");
			}
		}
		
		if (action==DBAction.INSERT)
		{
			// One Date is shared, so a new document starts with equal created and updated times.
			Date d = new Date(System.currentTimeMillis());
			doc.put("created_time", d);
			doc.put("last_updated_time", d);
		}
		else if (action==DBAction.UPDATE)
		{
			doc.append("last_updated_time", new Date(System.currentTimeMillis()));
			
			// Set SET operation for document
			doc = new Document("$set", doc);
		}
		
		APIResponse<Document> resp = new APIResponse<Document>();
		resp.status = APIStatus.OK;
		resp.addContent(doc);
		return resp;
	}
	
	private K setupObject(Document doc)
	{
		try
		{
			Constructor<?>[] constructors = type.getConstructors();
			// Takes the first public constructor and calls it with no arguments; if that fails,
			// the catch below makes the whole method return null.
			K newInstance = (K)constructors[0].newInstance();
	
			Field[] declaredFields = type.getDeclaredFields();
			
			Object value = doc.get("_id");
			if (value!=null)
				newInstance.id = ((ObjectId)value).toHexString();
			value = doc.get("created_time");
			if (value!=null)
				newInstance.createdTime = (Date)value;
			value = doc.get("last_updated_time");
			if (value!=null)
				newInstance.lastUpdatedTime = (Date)value;
			for (Field f : declaredFields) {
				Annotation[] annotations = f.getAnnotations();

				// Get DBPersistent annotation
				for (Annotation a : annotations) {
					if (a instanceof DBPersistent) {
						try {
							String persistentName = ((DBPersistent) a).fieldName();
							// The stored value is set as it is, so its type must fit the field; a
							// failed set is printed and only that field stays unset.
							value = doc.get(persistentName);
							if (value!=null)
								f.set(newInstance, value);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Only the first DBPersistent annotation of a field is used.
						break;
					}
				}
			}
			return newInstance;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	public MongoModel setCounter(MongoCounter counter)
	{
		this.counter = counter;
		return this;
	}
	
	public APIResponse<K> create(K v)
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Create "+name+" successfully.");
		
		try
		{
			APIResponse docResult = setupDoc(v, DBAction.INSERT);
			if (docResult.status != APIStatus.OK)
				return docResult;
			
			Document doc = (Document)docResult.getFirst();
			// insertOne adds a generated _id to doc when it has none, which lets setupObject read
			// the new id back.
			collection.insertOne(doc);
			
			K inserted = setupObject(doc);
			response.addContent(inserted);
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			response.status = APIStatus.ERROR;
			response.message = "Internal error: "+ex.getMessage();
		}
		return response;
	}
	
	@Override
	public APIResponse<K> get(String key) 
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Get "+name+" successfully.");
		try
		{
			// Get data from cache if it is existed
			if (cache!=null)
			{
				// A cache hit answers without touching the database and reports total 1.
				K cachedItem = cache.get(key);
				if (cachedItem!=null)
				{
					response.addContent(cachedItem);
					response.total = 1L;
					return response;
				}
			}
			// Get data from DB if it is existed
			FindIterable fi = collection.find(new BasicDBObject("_id", new ObjectId(key))).limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);
			fi.forEach(new Block() {
				@Override
				public void apply(Object result) {
					K outputData = setupObject((Document)result);
					if (outputData!=null)
					{
						response.addContent(outputData);
						
						// Update cache
						if (cache!=null)
							cache.put(outputData.id, outputData);
					}
				}
			});
			if (response.data==null || response.data.isEmpty())
			{
				response.status = APIStatus.NOT_FOUND;
				response.message = name+" with key "+key+" is not found.";
			}
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			response.status = APIStatus.ERROR;
			response.message = "Internal error: "+ex.getMessage();
		}
		return response;
	}
		
	@Override
	public APIResponse update(String key, K value)
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Update "+name+" successfully.");
		try
		{
			//Get old value of object for update
			APIResponse<K> getResult = get(key);
			if (getResult.status != APIStatus.OK)
				return getResult;
			
			K old = getResult.getFirst();
			// updateAttr works on the object read by get; the database update below is built from
			// value itself.
			updateAttr(old, value);
			
			// Update in DB
			APIResponse docResult = setupDoc(value, DBAction.UPDATE);
			if (docResult.status != APIStatus.OK)
				return docResult;
			
			UpdateResult result = collection.updateOne(new BasicDBObject("_id", new ObjectId(key)), (Document)docResult.getFirst());
			if (result.getMatchedCount() <= 0)
			{
				response.status = APIStatus.NOT_FOUND;
				response.message = name+" with key "+key+" is not found.";
			}
			else if (!result.isModifiedCountAvailable() || result.getModifiedCount() < 1)
				response.message = "Nothing change.";
			
			if (cache!=null)
			{
				// Runs after updateOne whatever its counts, so the cache holds the object from get
				// as changed by updateAttr.
				cache.put(key, old);
			}
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			response.status = APIStatus.ERROR;
			response.message = "Internal error: "+ex.getMessage();
		}
		return response;
	}
	
	@Override
	public APIResponse delete(String key)
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Delete "+name+" successfully.");
		try
		{
			// Delete in DB
			DeleteResult result = collection.deleteOne(new BasicDBObject("_id", new ObjectId(key)));
			if (result.getDeletedCount() < 1)
			{
				response.status = APIStatus.NOT_FOUND;
				response.message = name+" with key "+key+" is not found.";
			}
			
			// Delete in cache
			if (cache!=null)
				cache.remove(key);
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			response.status = APIStatus.ERROR;
			response.message = "Internal error: "+ex.getMessage();
		}
		return response;
	}
	
	public APIResponse<K> query(K obj, long offset, long limit, boolean reverse)
	{
		try
		{
			// Every non-null persisted field of obj becomes an equality condition; an object with
			// none matches all documents.
			APIResponse docResult = setupDoc(obj, DBAction.GET);
			if (docResult.status != APIStatus.OK)
				return docResult;
			
			Document doc = (Document)docResult.getFirst();
			
			return queryMongoDB(doc, offset, limit, reverse);
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: "+ex.getMessage());
		}
	}
	
	/**
	 * Query one object with via the condition on one field
	 * @param field
	 * @param value
	 * @return 
	 */
	public APIResponse<K> queryOne(String field, Object value)
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Query "+name+" successfully.");
		try
		{
			Document doc = new Document();
			doc.put(field, value);
			FindIterable find = collection.find(doc).limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);
			find.forEach(new Block() {
				@Override
				public void apply(Object result) {
					K outputData = setupObject((Document)result);
					if (outputData!=null)
					{
						response.addContent(outputData);
						
						// Update cache
						if (cache!=null)
							cache.put(outputData.id, outputData);
					}
				}
			});
			
			if (response.data==null || response.data.isEmpty())
			{
				response.status = APIStatus.NOT_FOUND;
				response.message = "No "+name+" is found.";
			}
			else
			{
				// The find is limited to one document, so total is 1 whenever something was found.
				response.total = 1l;
			}
			
			return response;
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: "+ex.getMessage());
		}
	}
	
	/**
	 * Query one object with via the all conditions (equals) of fields
	 * @param obj
	 * @return 
	 */
	public APIResponse<K> queryOne(K obj)
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Query "+name+" successfully.");
		try
		{
			APIResponse docResult = setupDoc(obj, DBAction.GET);
			if (docResult.status != APIStatus.OK)
				return docResult;
			
			Document doc = (Document)docResult.getFirst();
			
			FindIterable find = collection.find(doc).limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);
			find.forEach(new Block() {
				@Override
				public void apply(Object result) {
					K outputData = setupObject((Document)result);
					if (outputData!=null)
					{
						response.addContent(outputData);
						
						// Update cache
						if (cache!=null)
							cache.put(outputData.id, outputData);
					}
				}
			});
			
			if (response.data==null || response.data.isEmpty())
			{
				response.status = APIStatus.NOT_FOUND;
				response.message = "No "+name+" is found.";
			}
			else
			{
				response.total = 1l;
			}
			
			return response;
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: "+ex.getMessage());
		}
	}
	
	public APIResponse<K> queryMongoDB(Document doc, long offset, long limit, boolean reverse)
	{
		APIResponse response = new APIResponse(APIStatus.OK, "Query "+name+" successfully.");
		try
		{
			// total is the count of all matching documents, not the size of the page returned.
			response.total = collection.count(doc);
			if (response.total==0)
			{
				response.status = APIStatus.NOT_FOUND;
				response.message = "No "+name+" is found.";
				return response;
			}
			
			// With offset 20 and limit 10, documents 21 to 30 in _id order come back; reverse
			// sorts by descending _id, and a limit of 0 means no limit in Mongo.
			FindIterable find = collection.find(doc).skip((int)offset).limit((int)limit).maxAwaitTime(1000, TimeUnit.MILLISECONDS).sort(new BasicDBObject("_id", reverse?-1:1));
			find.forEach(new Block() {
				@Override
				public void apply(Object result) {
					K outputData = setupObject((Document)result);
					if (outputData!=null)
					{
						response.addContent(outputData);
						
						// Update cache
						if (cache!=null)
							cache.put(outputData.id, outputData);
					}
				}
			});
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
			response.status = APIStatus.ERROR;
			response.message = "Internal error: "+ex.getMessage();
		}
		return response;
	}
}
