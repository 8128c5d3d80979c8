/*
 * Stand-in for an Azure Cosmos DB account, which can't be had here: the Cosmos client reads its
 * database account when it is built, over HTTPS. This serves that read on a loopback port, the
 * account's endpoints being the address the client asked; it holds no databases. It is no part of
 * the library.
 *
 * Start: java stubs/CosmosServerStub.java <port> <keystore>
 *   keystore a PKCS12 file, password "changeit", made with keytool when it is missing; the client
 *            trusts it with -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=changeit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CosmosServerStub {

   public static final String PASSWORD = "changeit";

   public static void main(String[] args) throws Exception {
      start(Integer.parseInt(args[0]), Path.of(args[1]));
      System.out.println("Cosmos DB stub listening on https://127.0.0.1:" + args[0] + "/");
   }

   public static HttpsServer start(int port, Path keystore) throws Exception {
      if (!Files.exists(keystore)) {
         Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
               "-genkeypair", "-alias", "cosmos", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
               "-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD)
               .inheritIO().start();
         if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
         }
      }
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore.toFile())) {
         store.load(in, PASSWORD.toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, PASSWORD.toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keys.getKeyManagers(), null, null);

      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext("/", CosmosServerStub::answer);
      server.start();
      return server;
   }

   private static void answer(HttpExchange exchange) throws IOException {
      String host = exchange.getRequestHeaders().getFirst("Host");
      String path = exchange.getRequestURI().getPath();
      String body;
      int status;
      // Only the presence of an Authorization header is checked, and its token is never verified,
      // unlike Cosmos DB, which rejects a bad signature.
      if (host == null || exchange.getRequestHeaders().getFirst("Authorization") == null) {
         status = 401;
         body = "{\"code\":\"Unauthorized\",\"message\":\"Required Header authorization is missing.\"}";
      } else if ("GET".equals(exchange.getRequestMethod()) && "/".equals(path)) {
         // the database account: one region, whose endpoint is the address that was asked
         String account = host.replaceFirst(":.*", "");
         String location = "{\"name\":\"local\",\"databaseAccountEndpoint\":\"https://" + host + "/\"}";
         status = 200;
         body = "{\"_self\":\"\",\"id\":\"" + account + "\",\"_rid\":\"" + host + "\",\"media\":\"//media/\",\"addresses\":\"//addresses/\",\"_dbs\":\"//dbs/\","
               + "\"writableLocations\":[" + location + "],\"readableLocations\":[" + location + "],\"enableMultipleWriteLocations\":false,"
               + "\"userReplicationPolicy\":{\"asyncReplication\":false,\"minReplicaSetSize\":1,\"maxReplicasetSize\":1},"
               + "\"userConsistencyPolicy\":{\"defaultConsistencyLevel\":\"Session\"},"
               + "\"systemReplicationPolicy\":{\"minReplicaSetSize\":1,\"maxReplicasetSize\":1},"
               + "\"readPolicy\":{\"primaryReadCoefficient\":1,\"secondaryReadCoefficient\":1}}";
      } else {
         status = 404;
         body = "{\"code\":\"NotFound\",\"message\":\"This stand-in holds no resource " + path + "\"}";
      }
      System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }
}
