package com.mongodb.model;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * Keeps one document per counter name, keyed by _id, holding a Long "value" that is raised by one
 * per call.
 */
public class MongoCounter {
	
	private static final Logger LOGGER = Logger.getLogger(MongoModel.class);
	
	protected MongoCollection collection;
	protected String model;
	protected FindOneAndUpdateOptions opt;

	public MongoCounter(MongoCollection _collection, String _defaultModel)
	{
		collection = _collection;
		model = _defaultModel;
		opt = new FindOneAndUpdateOptions();
		// Upsert lets the first increment of an unknown name create its counter document.
		opt.upsert(true);
	}
	
	public MongoCounter(MongoCollection _collection)
	{
		this(_collection, null);
	}
	
	public Long incre()
	{
		// With no default model there is no counter key, so nothing is incremented.
		if (model==null)
			return null;
		
		try
		{
			// Create model counter if it is not existed
	        Document update = (Document) collection.findOneAndUpdate(
					new BasicDBObject("_id", model),
					new BasicDBObject("$inc", new BasicDBObject("value", 1L)),
					opt);
	        
			// findOneAndUpdate with default options returns the document as it was before $inc, so
			// one is added here; on a first upsert there was none, and the new counter holds 1.
			return update==null ? 1L : (Long)update.get("value") + 1;
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}
		
		return null;
	}
	
	public Long incre(String model)
	{
		try
		{
			// Create model counter if it is not existed
	        Document update = (Document) collection.findOneAndUpdate(
					new BasicDBObject("_id", model),
					new BasicDBObject("$inc", new BasicDBObject("value", 1L)),
					opt);
	        
			// Same before-update value plus one as incre(), and 1 for a new counter; returns null
			// when the call failed.
			return update==null ? 1L : (Long)update.get("value") + 1;
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}
		
		return null;
	}
}
