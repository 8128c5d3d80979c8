package io.contextmap.example.stores;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.solr.core.SolrTemplate;

/**
 * A Solr template; the client connects to nothing until it is used. The Cosmos DB templates and
 * the Elasticsearch clients come from Spring Boot's auto-configuration, by their properties.
 */
@Configuration
public class SolrConfiguration {

    @Bean
    public SolrTemplate solrTemplate(@Value("${app.solr.url}") String url) {
        // The builder only records the URL; no request reaches Solr until the template is used.
        return new SolrTemplate(new HttpSolrClient.Builder(url).build());
    }
}
