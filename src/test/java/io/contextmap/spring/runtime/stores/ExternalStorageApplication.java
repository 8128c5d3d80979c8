package io.contextmap.spring.runtime.stores;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.solr.core.SolrTemplate;

/**
 * An application with Cosmos DB templates and Elasticsearch clients (both from Spring Boot's
 * auto-configuration, by their properties) and a Solr template.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class ExternalStorageApplication {

	/**
	 * No Solr server runs at this address. The test only expects this base URL to become the
	 * storage name.
	 */
	@Bean
	public SolrTemplate solrTemplate() {
		return new SolrTemplate(new HttpSolrClient.Builder("http://127.0.0.1:8983/solr").build());
	}
}
