/*
 * Checks that MongoCounter keeps one count per name in a collection, starting at 1, and that incre
 * with no argument uses the name given to the constructor.
 */
package com.mongodb.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.Test;

public class MongoCounterTest
{
	@Test
	public void countsPerName()
	{
		MongoServer server = new MongoServer(new MemoryBackend());
		try (MongoClient client = new MongoClient(new ServerAddress(server.bind())))
		{
			MongoCollection collection = client.getDatabase("test").getCollection("counters");
			MongoCounter counter = new MongoCounter(collection, "orders");

			assertEquals(1L, (long)counter.incre("a"));
			assertEquals(1L, (long)counter.incre());
			assertEquals(2L, (long)counter.incre("a"));
			assertEquals(1L, (long)counter.incre("b"));
			assertEquals(2L, (long)counter.incre());
			// The no-argument calls counted under "orders", so naming it here continues that count
			// at 3.
			assertEquals(3L, (long)counter.incre("orders"));
			assertEquals(3L, (long)counter.incre("a"));
			// With no constructor name, the no-argument incre returns null.
			assertNull(new MongoCounter(collection).incre());
		}
		finally
		{
			server.shutdownNow();
		}
	}
}
