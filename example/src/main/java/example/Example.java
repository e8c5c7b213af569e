/*
 * Runs create, get, update, query and delete against the MongoDB database "example" in three ways.
 * The first is a BookModel with a counter and a cache map, the second is an EventModel split into
 * monthly collections, and the third is the collection and item resources of a blueprint built
 * over that same BookModel, so the blueprint's requests also reach the "books" collection. Each
 * step prints its response's status, message, total and content as JSON.
 */
package example;

import com.google.gson.Gson;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.api.MongoAPIBlueprintFactory;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoCounter;
import com.mongodb.model.MongoModel;
import com.mongodb.model.partition.MongoPartitionedModel;
import com.mongodb.model.partition.PartitionType;
import com.mongodb.model.partition.PartitionedModel;

import common.api.APIBlueprint;
import common.api.APIModel;
import common.api.APIProtocol;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponse;
import common.api.annotation.CreationRequire;
import common.api.annotation.DBIncrement;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uses the library against the MongoDB server at the address given as the first argument
 * (default mongodb://localhost:27017): a plain model, a partitioned model and a blueprint.
 */
public class Example
{

    /**
     * Stored fields on top of APIModel's: title must be set on create and may change later, price
     * may change, and number is marked for incrementing and is not updatable.
     */
    public static class Book extends APIModel<String>
    {
        @DBPersistent(fieldName = "title")
        @CreationRequire
        @Updatable
        public String title;

        @DBPersistent(fieldName = "price")
        @Updatable
        public Long price;

        @DBPersistent(fieldName = "number")
        @DBIncrement
        public Long number;
    }

    /**
     * Binds Book to the "books" collection; main runs initDB before any other call on it, since
     * initDB is where the collection gets set.
     */
    public static class BookModel extends MongoModel<Book>
    {
        public BookModel() {
            super(Book.class);
        }

        @Override
        public void initDB(MongoDatabase db) {
            setCollection(db.getCollection("books"));
        }
    }

    public static class Event extends PartitionedModel
    {
        @DBPersistent(fieldName = "text")
        @Updatable
        public String text;
    }

    public static class EventModel extends MongoPartitionedModel<Event>
    {
        public EventModel() {
            super(Event.class);
        }

        /**
         * Takes a partition's collection name and returns a plain MongoModel over that collection,
         * already initialized so it can be used at once.
         */
        @Override
        protected MongoModel<Event> initCollection(String colName, MongoDatabase database) {
            // The anonymous subclass captures colName because initDB itself receives only the
            // database.
            MongoModel<Event> model = new MongoModel<Event>(Event.class) {
                @Override
                public void initDB(MongoDatabase db) {
                    setCollection(db.getCollection(colName));
                }
            };
            model.initDB(database);
            return model;
        }
    }

    private final static Gson GSON = new Gson();

    /**
     * Content prints as null when the response holds no items, since data stays null until the
     * first item is added.
     */
    private static void print(String step, APIResponse response) {
        System.out.println(step + ": " + response.status + " \"" + response.message + "\" total=" + response.total
                + " content=" + GSON.toJson(response.getContent()));
    }

    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "mongodb://localhost:27017";
        // try-with-resources closes the client after the last step or when any step throws.
        try (MongoClient client = new MongoClient(new MongoClientURI(address))) {
            MongoDatabase db = client.getDatabase("example");

            BookModel books = new BookModel();
            books.initDB(db);
            // The counts live in the "counters" collection of the same database.
            books.setCounter(new MongoCounter(db.getCollection("counters")));
            books.enableCache(new ConcurrentHashMap<>());
            Book book = new Book();
            book.title = "Dune";
            book.price = 10L;
            APIResponse<Book> created = books.create(book);
            print("create book", created);
            String bookId = created.getFirst().id;
            print("get book", books.get(bookId));
            // Only price is set, and updateAttr skips null fields, so the stored title stays
            // "Dune".
            Book change = new Book();
            change.price = 12L;
            print("update book", books.update(bookId, change));
            print("get book", books.get(bookId));
            // A null example with limit 0 asks for every book; in the shown tests a limit of 0
            // puts no cap on the result.
            print("query books", books.query(null, 0, 10, false));
            print("delete book", books.delete(bookId));

            EventModel events = new EventModel();
            // MONTH puts each event in the collection for its date's month; an event with no date
            // goes to the current month, as the partition tests show.
            events.setDatabase(db, PartitionType.MONTH);
            Event event = new Event();
            event.text = "started";
            APIResponse<Event> logged = events.create(event);
            print("create event", logged);
            String eventId = logged.getFirst().id;
            print("get event", events.get(eventId));
            Event note = new Event();
            note.text = "running";
            print("update event", events.update(eventId, note));
            print("query events", events.query(null, 0, 10, false));
            print("delete event", events.delete(eventId));

            // The factory returns the collection resource at index 0 with path "" and the item
            // resource at index 1 with path "/{bookId}", both over books.
            APIBlueprint blueprint = MongoAPIBlueprintFactory.createBlueprint(APIProtocol.HTTP, "/books", Book.class, books, "bookId");
            APIResource list = blueprint.getResources().get(0);
            APIResource one = blueprint.getResources().get(1);
            // The JSON body is parsed into a Book; it sets title, which creation requires.
            APIResponse<Book> posted = list.process(new APIRequest("POST", Map.of(), Map.of(), "{\"title\":\"Emma\",\"price\":8}"));
            print("POST " + blueprint.getBasePath(), posted);
            // The item resource reads the key from the path variable named bookId.
            Map<String, String> key = Map.of("bookId", posted.getFirst().id);
            String path = blueprint.getBasePath() + "/" + posted.getFirst().id;
            print("GET " + path, one.process(new APIRequest("GET", key, Map.of(), null)));
            print("PUT " + path, one.process(new APIRequest("PUT", key, Map.of(), "{\"price\":9}")));
            // q holds a JSON example; offset and limit default to 0 and reverse to false.
            print("GET " + blueprint.getBasePath(), list.process(new APIRequest("GET", Map.of(), Map.of("q", "{\"title\":\"Emma\"}"), null)));
            print("DELETE " + path, one.process(new APIRequest("DELETE", key, Map.of(), null)));
        }
    }
}
