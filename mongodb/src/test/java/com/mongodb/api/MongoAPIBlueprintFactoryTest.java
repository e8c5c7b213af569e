/*
 * Drives the two resources that MongoAPIBlueprintFactory builds by calling process directly,
 * against an in-memory MongoDB server started once for the class. One test checks the resource
 * paths and walks a note through create, get, update and delete. The other checks the paging
 * parameters, and checks that bad JSON, a non-numeric limit and an unknown method all come back
 * INVALID.
 */
package com.mongodb.api;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import common.api.APIBlueprint;
import common.api.APIModel;
import common.api.APIProtocol;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.CreationRequire;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoAPIBlueprintFactoryTest
{

    public static class Note extends APIModel<String>
    {
        @DBPersistent(fieldName = "title")
        @CreationRequire
        @Updatable
        public String title;
    }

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
     * Builds a model on its own collection so that each test's counts see only its own notes; the
     * anonymous subclass hands initDB the collection name.
     */
    private static APIBlueprint blueprint(String collectionName) {
        MongoModel<Note> model = new MongoModel<Note>(Note.class) {
            @Override
            public void initDB(MongoDatabase db) {
                setCollection(db.getCollection(collectionName));
            }
        };
        model.initDB(client.getDatabase("test"));
        return MongoAPIBlueprintFactory.createBlueprint(APIProtocol.HTTP, "/notes", Note.class, model, "noteId");
    }

    /**
     * Responses are raw, so callers cast getFirst to Note.
     */
    private static APIResponse send(APIResource resource, String method, Map<String, String> variables, Map<String, String> parameters, String content) {
        return resource.process(new APIRequest(method, variables, parameters, content));
    }

    @Test
    public void servesModel() {
        APIBlueprint blueprint = blueprint("notes");
        APIResource list = blueprint.getResources().get(0);
        APIResource one = blueprint.getResources().get(1);
        // Index 0 is the collection resource at the base path, and index 1 is the item resource
        // under /{noteId}.
        assertEquals("", list.getPath());
        assertEquals("/{noteId}", one.getPath());

        Note first = (Note) send(list, "POST", Map.of(), Map.of(), "{\"title\":\"a\"}").getFirst();
        send(list, "POST", Map.of(), Map.of(), "{\"title\":\"b\"}");
        // A GET with no q counts both notes.
        assertEquals(2L, (long) send(list, "GET", Map.of(), Map.of(), null).total);

        Map<String, String> key = Map.of("noteId", first.id);
        assertEquals("a", ((Note) send(one, "GET", key, Map.of(), null).getFirst()).title);
        assertEquals(APIStatus.OK, send(one, "PUT", key, Map.of(), "{\"title\":\"c\"}").status);
        assertEquals("c", ((Note) send(one, "GET", key, Map.of(), null).getFirst()).title);
        // Empty content parses to null, which update refuses.
        assertEquals(APIStatus.INVALID, send(one, "PUT", key, Map.of(), "").status);
        assertEquals(APIStatus.OK, send(one, "DELETE", key, Map.of(), null).status);
        // After the delete, the same key is NOT_FOUND.
        assertEquals(APIStatus.NOT_FOUND, send(one, "GET", key, Map.of(), null).status);

        assertEquals(APIStatus.INVALID, send(list, "POST", Map.of(), Map.of(), "").status);
    }

    @Test
    public void readsQueryParameters() {
        APIResource list = blueprint("params").getResources().get(0);
        for (String title : new String[]{"a", "b", "b"}) {
            send(list, "POST", Map.of(), Map.of(), "{\"title\":\"" + title + "\"}");
        }

        // Two of the three notes match title b, so total is 2; offset 1 skips one of them and
        // limit 5 cuts nothing further, which leaves one item.
        APIResponse page = send(list, "GET", Map.of(), Map.of("q", "{\"title\":\"b\"}", "offset", "1", "limit", "5", "reverse", "true"), null);
        assertEquals(2L, (long) page.total);
        assertEquals(1, page.getContent().size());

        // Each case fails at a different step: q is not JSON, limit is not a number, the body is
        // an array instead of an object, and PATCH has no branch.
        assertEquals(APIStatus.INVALID, send(list, "GET", Map.of(), Map.of("q", "not json"), null).status);
        assertEquals(APIStatus.INVALID, send(list, "GET", Map.of(), Map.of("limit", "ten"), null).status);
        assertEquals(APIStatus.INVALID, send(list, "POST", Map.of(), Map.of(), "[1]").status);
        assertEquals(APIStatus.INVALID, send(list, "PATCH", Map.of(), Map.of(), null).status);
    }
}
