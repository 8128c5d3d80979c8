/*
 * Carries the scan settings from configuration to the scanners and the HTTP client. The key
 * arrives Base64-encoded, and setKey decodes it and checks that it holds a colon. Each read then
 * splits it at its first colon into username and password. Until setKey succeeds, isKeyAvailable
 * is false.
 */
package io.contextmap.spring.runtime.http;

import java.util.Base64;

public class Parameters {

   private String clearTextKey; //Key:Secret in ClearText
   private boolean scanningEnabled;
   private boolean dryRun;
   private String customHost; //Override default host

   private String multiModuleComponentName;
   private String defaultStorageSchema;
   private String defaultRabbitVirtualHost;

   private String defaultAzureServiceBusNamespace;
   private String defaultAzureEventHubNamespace;

   public boolean isKeyAvailable() {
      return clearTextKey != null && !clearTextKey.isEmpty();
   }

   public void setKey(String key) {
      if (key == null || key.isEmpty()) {
         throw new IllegalArgumentException("Missing required key configuration parameter");
      }

      String keyString;
      try {
         // Surrounding whitespace is trimmed before decoding. Invalid Base64 makes the decoder
         // throw, which is reported as an invalid key, and the bytes become text in the platform
         // default charset.
         byte[] data = Base64.getDecoder().decode(key.trim());
         keyString = new String(data);
      } catch (Exception e) {
         throw new IllegalArgumentException("Invalid key configuration parameter");
      }

      // At least one colon is required so that the username and password accessors always find a
      // separator.
      int colonIndex = keyString.indexOf(':');
      if (colonIndex < 0) {
         throw new IllegalArgumentException("Invalid key configuration parameter");
      }

      clearTextKey = keyString;
   }

   public String getUsername() {
      // Precondition: a key has been set, otherwise clearTextKey is null. Splitting at the first
      // colon means a decoded value like abc:de:f yields username abc and password de:f; an empty
      // part before or after the colon is allowed.
      int colonIndex = clearTextKey.indexOf(':');
      return clearTextKey.substring(0, colonIndex);
   }

   public String getPassword() {
      int colonIndex = clearTextKey.indexOf(':');
      return clearTextKey.substring(colonIndex + 1);
   }

   public boolean isScanningEnabled() {
      return scanningEnabled;
   }

   public boolean isDryRun() {
      return dryRun;
   }

   public void setScanningEnabled(boolean scanningEnabled) {
      this.scanningEnabled = scanningEnabled;
   }

   public String getMultiModuleComponentName() {
      return multiModuleComponentName;
   }

   public void setMultiModuleComponentName(String multiModuleComponentName) {
      this.multiModuleComponentName = multiModuleComponentName;
   }

   public String getCustomHost() {
      return customHost;
   }

   public void setCustomHost(String customHost) {
      this.customHost = customHost;
   }

   public void setDryRun(boolean dryRun) {
      this.dryRun = dryRun;
   }

   public String getDefaultStorageSchema() {
      return defaultStorageSchema;
   }

   public void setDefaultStorageSchema(String defaultStorageSchema) {
      this.defaultStorageSchema = defaultStorageSchema;
   }

   public String getDefaultRabbitVirtualHost() {
      return defaultRabbitVirtualHost;
   }

   public void setDefaultRabbitVirtualHost(String defaultRabbitVirtualHost) {
      this.defaultRabbitVirtualHost = defaultRabbitVirtualHost;
   }

   public String getDefaultAzureServiceBusNamespace() {
      return defaultAzureServiceBusNamespace;
   }

   public void setDefaultAzureServiceBusNamespace(String defaultAzureServiceBusNamespace) {
      this.defaultAzureServiceBusNamespace = defaultAzureServiceBusNamespace;
   }

   public String getDefaultAzureEventHubNamespace() {
      return defaultAzureEventHubNamespace;
   }

   public void setDefaultAzureEventHubNamespace(String defaultAzureEventHubNamespace) {
      this.defaultAzureEventHubNamespace = defaultAzureEventHubNamespace;
   }
}
