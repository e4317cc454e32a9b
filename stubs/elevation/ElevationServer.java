// Stand-in for the elevation web service, which can't be reached here: a small server on loopback
// that answers GET <any path>?locations=LAT,LON with the ground height of the nearest place in
// heights.csv, as {"results":[{"latitude":..,"longitude":..,"elevation":..}]}.
// Start: java -cp target/classes elevation.ElevationServer [port] [heights.csv]
package elevation;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ElevationServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, args.length > 1 ? args[1] : "stubs/elevation/heights.csv");
        System.out.println("Elevation stand-in on http://localhost:" + server.getAddress().getPort() + "/api/v1/lookup");
    }

    /** Port 0 takes a free one. */
    public static HttpServer start(int port, String heightsFile) throws IOException {
        final List<double[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(heightsFile))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.split(",");
                places.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Double.parseDouble(fields[2])});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            try {
                String query = exchange.getRequestURI().getQuery();
                // Only one LAT,LON pair is read, so a request listing several points joined by |
                // gets a 400 here, where the web service answers with one result per point.
                String[] point = query.substring(query.indexOf("locations=") + 10).split("&")[0].split(",");
                double lat = Double.parseDouble(point[0]);
                double lon = Double.parseDouble(point[1]);
                double[] nearest = places.get(0);
                for (double[] place : places) {
                    if (Math.hypot(place[0] - lat, place[1] - lon) < Math.hypot(nearest[0] - lat, nearest[1] - lon)) {
                        nearest = place;
                    }
                }
                answer = "{\"results\":[{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"elevation\":" + nearest[2] + "}]}";
            } catch (RuntimeException e) {
                status = 400;
                answer = "{\"error\":\"give locations=LAT,LON\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
