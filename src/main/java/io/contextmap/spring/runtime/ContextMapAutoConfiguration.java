/*
 * Builds the startup scan listener as a Spring bean from application properties, each defaulting
 * to empty text or false when absent. The bean method picks the component name. Then getParameters
 * copies the property values into a Parameters object, falling back to JVM system properties for
 * the enabled flag and the key when the properties leave them off or empty. Both go into a
 * ScanApplicationContext, which the returned ScanAtStartup reads once the application is ready.
 */
package io.contextmap.spring.runtime;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.model.ScanApplicationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ContextMapAutoConfiguration {

   private static final Logger logger = LoggerFactory.getLogger(ContextMapAutoConfiguration.class);

   @Value("${spring.application.name:}")
   private String appName;

   @Value("${spring.rabbitmq.virtual-host:}")
   private String defaultRabbitVirtualHost;

   @Value("${spring.cloud.azure.servicebus.namespace:}")
   private String defaultAzureServiceBusNamespace;

   @Value("${spring.cloud.azure.eventhubs.namespace:}")
   private String defaultAzureEventHubNamespace;

   @Value("${spring.jpa.properties.hibernate.default_schema:}")
   private String defaultStorageSchema;

   @Value("${contextmap.key:}")
   private String key;

   @Value("${contextmap.host:}")
   private String customHost;

   @Value("${contextmap.enabled:false}")
   private boolean scanningEnabled;

   @Value("${contextmap.dryRun:false}")
   private boolean dryRun;

   @Value("${contextmap.scan.multi-module-component-name:}")
   private String multiModuleComponentName;

   //Optional
   @Value("${contextmap.scan.component-name:}")
   private String componentName;

   @Bean
   public ScanAtStartup scanAtStartup(ApplicationContext applicationContext, ConfigurableBeanFactory beanFactory) {

      // An explicit component-name wins only when it is non-empty; otherwise
      // spring.application.name is used, so with neither set the name is empty text.
      String name = componentName != null && !componentName.isEmpty() ? componentName : appName;

      ScanApplicationContext scanContext = new ScanApplicationContext(applicationContext, beanFactory, getParameters(), name);
      return new ScanAtStartup(scanContext);
   }

   private Parameters getParameters() {
      Parameters params = new Parameters();
      params.setMultiModuleComponentName(multiModuleComponentName);

      params.setDefaultStorageSchema(defaultStorageSchema);
      params.setDefaultRabbitVirtualHost(defaultRabbitVirtualHost);
      params.setDefaultAzureServiceBusNamespace(defaultAzureServiceBusNamespace);
      params.setDefaultAzureEventHubNamespace(defaultAzureEventHubNamespace);

      params.setDryRun(dryRun);
      params.setCustomHost(customHost);


      //If scanning is false and system property is specified, check it as well
      if (! scanningEnabled) {
         // Boolean.getBoolean is true only when the system property contextmap.enabled equals true
         // ignoring case, e.g. -Dcontextmap.enabled=true, and the result is written back to the
         // field.
         scanningEnabled = Boolean.getBoolean("contextmap.enabled");
      }

      params.setScanningEnabled(scanningEnabled);

      //Fall back to the system property when no key is configured
      if (scanningEnabled) {
         // The key is resolved only when scanning ends up enabled; an empty configured key falls
         // back to the contextmap.key system property, and a failed lookup just leaves the key
         // empty.
         if (key == null || key.isEmpty()) {
            try {
               key = System.getProperty("contextmap.key");
            } catch (Exception ignored) {}
         }

         // With no key only an error is logged and the key stays unset, so isKeyAvailable reports
         // false and the listener skips the scan; a key that setKey rejects instead throws out of
         // this bean creation.
         if (key == null || key.isEmpty()) {
            logger.error("Missing required \"contextmap.key\" configuration parameter");
         } else {
            params.setKey(key);
         }
      }

      return params;
   }
}
