/*
 * Checks MongoModel built directly from a collection on an in-memory MongoDB server. An update
 * leaves name, which is not updatable, and sets price. A query by example for price 5 finds only
 * the record that kept that price and reports a total of 1. After a delete, both get and a second
 * delete give NOT_FOUND.
 */
package com.mongodb.model;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import common.api.APIModel;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.Test;

public class MongoModelTest
{
	/**
	 * name is stored but not updatable; only price is.
	 */
	public static class Item extends APIModel<String>
	{
		@DBPersistent(fieldName = "name")
		public String name;

		@DBPersistent(fieldName = "price")
		@Updatable
		public Long price;
	}

	private static Item item(String name, Long price)
	{
		Item item = new Item();
		item.name = name;
		item.price = price;
		return item;
	}

	@Test
	public void storesAndQueriesRecords()
	{
		MongoServer server = new MongoServer(new MemoryBackend());
		try (MongoClient client = new MongoClient(new ServerAddress(server.bind())))
		{
			MongoModel<Item> model = new MongoModel<>(client.getDatabase("test").getCollection("items"), Item.class);
			Item created = model.create(item("pen", 5L)).getFirst();
			model.create(item("cup", 5L));

			assertEquals(APIStatus.OK, model.update(created.id, item("ink", 7L)).status);
			Item stored = model.get(created.id).getFirst();
			assertEquals("pen", stored.name);
			assertEquals(7L, (long)stored.price);

			// Price 5 now matches only cup, since the update moved pen to 7, and limit 0 does not
			// cut the result.
			APIResponse<Item> found = model.query(item(null, 5L), 0, 0, false);
			assertEquals(1L, (long)found.total);
			assertEquals("cup", found.getFirst().name);

			assertEquals(APIStatus.OK, model.delete(created.id).status);
			assertEquals(APIStatus.NOT_FOUND, model.get(created.id).status);
			assertEquals(APIStatus.NOT_FOUND, model.delete(created.id).status);
		}
		finally
		{
			server.shutdownNow();
		}
	}
}
