/*
 * Stand-in for the scan server, which can't be had here: it takes the scans that SendClient posts,
 * on a loopback port, and stores nothing but the last scan in a file. It is no part of the library.
 *
 * Start: java stubs/ScanServerStub.java <port> <key> [file]
 *   key  the key it accepts (Base64 of "user:secret", as in contextmap.key); other credentials get 401
 *   file where the last scan is kept, last-scan.json by default
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class ScanServerStub {

   public static void main(String[] args) throws IOException {
      int port = Integer.parseInt(args[0]);
      String accepted = new String(Base64.getDecoder().decode(args[1].trim()), StandardCharsets.UTF_8);
      Path file = Path.of(args.length > 2 ? args[2] : "last-scan.json");

      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/api/scans/runtime", exchange -> {
         if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
         } else if (!accepted.equals(credentials(exchange))) {
            System.out.println("Refused a scan: wrong credentials");
            answer(exchange, 401, "Unauthorized");
         } else {
            String scan = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(file, scan);
            System.out.println("Received scan: " + scan);
            answer(exchange, 201, "");
         }
      });
      server.start();
      System.out.println("Scan server stub listening on http://127.0.0.1:" + port + "/api/scans/runtime");
   }

   private static String credentials(HttpExchange exchange) {
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      if (header == null || !header.startsWith("Basic ")) {
         return null;
      }
      try {
         return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   private static void answer(HttpExchange exchange, int status, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }
}
