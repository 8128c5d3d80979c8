/*
 * Runs a one-time metadata scan after the Spring application is ready and sends the result to a
 * server. The constructor chooses the scanners up front by probing the classpath for messaging and
 * storage libraries. On the ready event the listener checks the enabled flag, the key and the
 * application id, then starts one background thread guarded by a class-wide flag. That thread runs
 * every scanner in list order over one shared Scan object and, unless dry-run is set, hands it to
 * SendClient.
 */
package io.contextmap.spring.runtime;

import io.contextmap.spring.runtime.http.SendClient;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.ScanExecution;
import io.contextmap.spring.runtime.model.ScannedComponent;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.NameScanner;
import io.contextmap.spring.runtime.scanner.events.ObsoleteEventCleaner;
import io.contextmap.spring.runtime.scanner.events.azure.eventhub.AzureEventHubCloudStreamScanner;
import io.contextmap.spring.runtime.scanner.events.azure.eventhub.AzureEventHubScanner;
import io.contextmap.spring.runtime.scanner.events.azure.servicebus.AzureServiceBusCloudStreamScanner;
import io.contextmap.spring.runtime.scanner.events.jms.ActiveMQJmsScanner;
import io.contextmap.spring.runtime.scanner.events.kafka.KafkaCloudStreamScanner;
import io.contextmap.spring.runtime.scanner.events.kafka.KafkaScanner;
import io.contextmap.spring.runtime.scanner.events.rabbitmq.RabbitMQCloudStreamScanner;
import io.contextmap.spring.runtime.scanner.events.rabbitmq.RabbitMQScanner;
import io.contextmap.spring.runtime.scanner.storage.cache.CacheStorageScanner;
import io.contextmap.spring.runtime.scanner.storage.contextmap.ContextStorageScanner;
import io.contextmap.spring.runtime.scanner.storage.cosmosdb.CosmosStorageScanner;
import io.contextmap.spring.runtime.scanner.storage.elastic.ElasticStorageScanner;
import io.contextmap.spring.runtime.scanner.storage.jdbc.JdbcStorageScanner;
import io.contextmap.spring.runtime.scanner.storage.mongodb.MongoStorageScanner;
import io.contextmap.spring.runtime.scanner.storage.solr.SolrStorageScanner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

public class ScanAtStartup implements ApplicationListener<ApplicationReadyEvent> {

   private static final Logger logger = LoggerFactory.getLogger(ScanAtStartup.class);

   private final ScanApplicationContext applicationContext;
   private final List<AbstractRuntimeScanner> scanners;

   /**
    * Static, so the lock and the flag below are shared by every instance loaded by this class
    * loader; the flag is never reset, so only the first qualifying ready event starts a scan, and
    * later ones, e.g. from a second context, just log and return.
    */
   private static final Object LOCK = new Object();
   private static boolean scanned = false;

   public ScanAtStartup(ScanApplicationContext applicationContext) {
      this.applicationContext = applicationContext;
      this.scanners = createScanners();
   }

   @Override
   public void onApplicationEvent(ApplicationReadyEvent event) {
      if (! applicationContext.getParameters().isScanningEnabled()) {
         logger.info("ContextMap runtime scan is not enabled. To enable configure property \"contextmap.enabled=true\"");
         return;
      } else if (!applicationContext.getParameters().isKeyAvailable()) {
         return;
      }

      if (applicationContext.getApplicationId() == null || applicationContext.getApplicationId().isEmpty()) {
         logger.error("ContextMap is missing a required property: spring.application.name or contextmap.scan.component-name");
         return;
      }

      startScanThread();
   }

   private void startScanThread() {
      // Checking and setting the flag under the lock keeps two concurrent events from both
      // starting a thread; the flag is set before the thread starts, so a failed start is not
      // retried.
      synchronized (LOCK) {
         if (scanned) {
            logger.info("An additional scan request during startup was made but will be ignored.");
            return;
         }
         scanned = true;

         try {
            // Create a new thread and start it
            Thread scanThread = new Thread(this::scan, "contextmap-scan");
            scanThread.start();
         } catch (Throwable e) {
            logger.info("Error while scanning for metadata: " + e.getMessage());
         } finally {
            logger.debug("Finalized contextmap-scan thread");
         }
      }
   }

   private void scan() {

      logger.info("ContextMap is scanning for metadata...");

      Scan data = new Scan();
      data.setPluginName("io.contextmap.spring-runtime");
      data.setPluginVersion(getPluginVersion());
      data.setExecution(new ScanExecution());
      data.setScannedComponent(new ScannedComponent());

      // Each scanner adds to the same Scan object in creation order; an exception from any scanner
      // is not caught here and ends the thread before anything is sent.
      scanners.forEach(scanner -> scanner.scan(data));

      // Dry-run still runs all scanners and only skips sending.
      if (applicationContext.getParameters().isDryRun()) {
         logger.info("ContextMap dry-run completed. Remember to disable dry-run to actually send the scan to the server.");
         return;
      }

      SendClient client = new SendClient(applicationContext);

      // A false result logs nothing at this level.
      boolean success = client.send(data);
      if (success) {
         logger.info("ContextMap successfully scanned metadata");
      }
   }

   private String getPluginVersion() {
      // If the resource is absent the stream is null and Properties.load throws, which the catch
      // turns into a placeholder version; a present file without plugin.version gives a slightly
      // different placeholder.
      try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream("contextmap-java-spring-runtime.properties")) {
         Properties properties = new Properties();
         properties.load(stream);

         String version = properties.getProperty("plugin.version");
         if (version == null || version.isEmpty()) {
            return "unknown version";
         }

         return version;
      } catch (Exception e) {
         return "unknown-version";
      }
   }


   /**
    * Called once from the constructor. The name, JDBC, cache and context storage scanners are
    * always included, and the rest depend on classes found on the classpath. KafkaTemplate is
    * probed twice, so with both Spring Cloud Stream and Spring Kafka present the list gets both
    * KafkaCloudStreamScanner and KafkaScanner.
    */
   private List<AbstractRuntimeScanner> createScanners() {
      List<AbstractRuntimeScanner> scanners = new ArrayList<>();
      scanners.add(new NameScanner(applicationContext));
      scanners.add(new JdbcStorageScanner(applicationContext));
      scanners.add(new CacheStorageScanner(applicationContext));
      scanners.add(new ContextStorageScanner(applicationContext));

      if (isClassAvailable("org.springframework.amqp.core.Exchange")) {
         scanners.add(new RabbitMQScanner(applicationContext));
      }

      // A binder-specific Cloud Stream scanner is added only when the Cloud Stream BindingService
      // class is present as well as the client class for that broker.
      if (isClassAvailable("org.springframework.cloud.stream.binding.BindingService")) {
         if (isClassAvailable("org.springframework.amqp.rabbit.core.RabbitTemplate")) {
            scanners.add(new RabbitMQCloudStreamScanner(applicationContext));
         }
         if (isClassAvailable("com.azure.spring.messaging.servicebus.core.ServiceBusTemplate")) {
            scanners.add(new AzureServiceBusCloudStreamScanner(applicationContext));
         }
         if (isClassAvailable("org.springframework.kafka.core.KafkaTemplate")) {
            scanners.add(new KafkaCloudStreamScanner(applicationContext));
         }
         if (isClassAvailable("com.azure.spring.messaging.eventhubs.core.EventHubsTemplate")) {
            scanners.add(new AzureEventHubCloudStreamScanner(applicationContext));
         }
      }

      if (isClassAvailable("org.springframework.jms.core.JmsTemplate")) {
         scanners.add(new ActiveMQJmsScanner(applicationContext));
      }

      if (isClassAvailable("org.springframework.kafka.core.KafkaTemplate")) {
         scanners.add(new KafkaScanner(applicationContext));
      }

      if (isClassAvailable("com.azure.messaging.eventhubs.EventHubProducerClient")) {
         scanners.add(new AzureEventHubScanner(applicationContext));
      }

      if (isClassAvailable("org.springframework.data.mongodb.core.MongoTemplate")) {
         scanners.add(new MongoStorageScanner(applicationContext));
      }

      if (isClassAvailable("com.azure.spring.data.cosmos.core.CosmosTemplate")) {
         scanners.add(new CosmosStorageScanner(applicationContext));
      }

      if (isClassAvailable("org.elasticsearch.client.RestClient")) {
         scanners.add(new ElasticStorageScanner(applicationContext));
      }

      if (isClassAvailable("org.springframework.data.solr.core.SolrTemplate")) {
         scanners.add(new SolrStorageScanner(applicationContext));
      }

      scanners.add(new ObsoleteEventCleaner()); //Should be last scanner

      scanners.forEach(s -> logger.debug("Created scanner: " + s.getClass().getSimpleName()));
      return scanners;
   }

   /**
    * Loads the class without initializing it, so no static initializer runs; a
    * ClassNotFoundException or any other Exception gives false. The null check is always true once
    * forName returns.
    */
   public static boolean isClassAvailable(String className) {
      try {
         return Class.forName(className, false, ScanAtStartup.class.getClassLoader()) != null;
      } catch (Exception ex) {
         logger.debug("Class NOT available: " + className);
         return false;
      }
   }
}
