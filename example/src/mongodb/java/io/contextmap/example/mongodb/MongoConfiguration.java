package io.contextmap.example.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Starts an in-process MongoDB server on loopback and stores customers of two shapes, which the
 * scan merges into one schema (for the MongoTemplate and for the ReactiveMongoTemplate).
 */
@Configuration
public class MongoConfiguration {

    /**
     * shutdownNow stops the in-memory server when the context closes.
     */
    @Bean(destroyMethod = "shutdownNow")
    public MongoServer mongoServer(@Value("${app.mongo.port}") int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        // The server listens on loopback only, on the port from app.mongo.port.
        server.bind("127.0.0.1", port);
        return server;
    }

    @Bean
    public ApplicationRunner customers(MongoServer mongoServer, MongoTemplate mongoTemplate) {
        // The two shapes differ: address has a city in one and a street in the other, and only one
        // document has tags or age.
        return args -> mongoTemplate.getCollection("customers").insertMany(List.of(
                Document.parse("{name: 'Ann', address: {city: 'Ghent'}, tags: ['new']}"),
                Document.parse("{name: 'Bob', address: {street: 'Main'}, age: 42}")));
    }
}
