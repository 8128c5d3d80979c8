/*
 * Serializes a scan with a field-based mapper, posts it with Basic authentication to the
 * configured or default host, and reports success as a boolean. Failures are logged and never
 * thrown, so a caller only learns of them through the false result.
 */
package io.contextmap.spring.runtime.http;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Posts a scan as JSON to the scan server, authenticated with the user and secret of the key.
 */
public class SendClient {

   public static final String DEFAULT_HOST = "https://contextmap.io";
   public static final String SCAN_PATH = "/api/scans/runtime";

   private static final Logger logger = LoggerFactory.getLogger(SendClient.class);

   // The model is written by its fields, so it needs no getters
   private static final ObjectMapper MAPPER = new ObjectMapper()
         .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
         .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
         .setSerializationInclusion(JsonInclude.Include.NON_NULL);

   private final ScanApplicationContext applicationContext;

   public SendClient(ScanApplicationContext applicationContext) {
      this.applicationContext = applicationContext;
   }

   /**
    * Uses the same mapper as send, so callers see the JSON the server would get, with null fields
    * left out.
    */
   public static String toJson(Object value) throws JsonProcessingException {
      return MAPPER.writeValueAsString(value);
   }

   /**
    * @return true when the server accepted the scan with a 2xx answer
    */
   public boolean send(Scan scan) {
      Parameters parameters = applicationContext.getParameters();
      // A null or empty custom host falls back to the default.
      String host = parameters.getCustomHost() == null || parameters.getCustomHost().isEmpty() ? DEFAULT_HOST : parameters.getCustomHost();
      String credentials = parameters.getUsername() + ":" + parameters.getPassword();
      try {
         // Trailing slashes are stripped so the path joins with exactly one slash, e.g. a host
         // ending in "//" loses both.
         HttpRequest request = HttpRequest.newBuilder(URI.create(host.replaceAll("/+$", "") + SCAN_PATH))
               .timeout(Duration.ofSeconds(60))
               .header("Content-Type", "application/json")
               .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
               .POST(HttpRequest.BodyPublishers.ofString(toJson(scan)))
               .build();
         // A new client is built for each call; connecting may take 20 seconds and the whole
         // request 60.
         HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build()
               .send(request, HttpResponse.BodyHandlers.ofString());
         // Integer division maps 200 to 299 onto 2, e.g. 204 / 100 = 2, while 302 gives 3 and is
         // refused.
         if (response.statusCode() / 100 == 2) {
            return true;
         }
         logger.error("ContextMap server refused the scan with status " + response.statusCode() + ": " + response.body());
      } catch (Exception e) {
         // Any exception, including a JSON error, a malformed host or a timeout, ends here and
         // yields false.
         logger.error("ContextMap scan could not be sent to " + host + ": " + e.getMessage());
      }
      return false;
   }
}
