/*
 * Part of the camera stand-in (stubs/camera): the camera's REST routes and item files over HTTP.
 * Written from what the app calls (upload.UploadApi):
 *   GET    upload/items       the items whose upload is not done, as a JSON array of
 *                            {"id", "url", "fileName"}; url is where the item's bytes are served
 *   PATCH  upload/items/{id}  a status update (JSON keys status, amountUploaded, allDone, each
 *                            optional); kept on the item; 404 for an unknown id
 *   DELETE upload/items      empties the list
 *   GET    files/{id}/{name}  the item's bytes; 404 for an unknown item or one added without bytes
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class RestRoutes {
    private RestRoutes() {
    }

    static void install(HttpServer server, CameraItems items) {
        server.createContext("/upload/items", exchange -> {
            try {
                handleItems(exchange, items);
            } finally {
                exchange.close();
            }
        });
        server.createContext("/files/", exchange -> {
            try {
                handleFile(exchange, items);
            } finally {
                exchange.close();
            }
        });
    }

    private static void handleItems(HttpExchange exchange, CameraItems items) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/upload/items") || path.equals("/upload/items/")) {
            if (method.equals("GET")) {
                InetSocketAddress local = exchange.getLocalAddress();
                String base = "http://" + local.getAddress().getHostAddress() + ":" + local.getPort() + "/files/";
                JSONArray list = new JSONArray();
                try {
                    for (CameraItems.Item item : items.list()) {
                        if (!"uploadDone".equals(item.status)) {
                            list.put(new JSONObject()
                                    .put("id", item.id)
                                    .put("url", base + item.id + "/" + item.fileName)
                                    .put("fileName", item.fileName));
                        }
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                send(exchange, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("DELETE")) {
                items.clear();
                send(exchange, 200, null, new byte[0]);
            } else {
                send(exchange, 405, null, new byte[0]);
            }
            return;
        }
        String id = path.substring("/upload/items/".length());
        CameraItems.Item item = items.find(id);
        if (!method.equals("PATCH")) {
            send(exchange, 405, null, new byte[0]);
        } else if (item == null) {
            send(exchange, 404, null, new byte[0]);
        } else {
            try {
                JSONObject update = new JSONObject(readBody(exchange));
                if (update.has("status")) {
                    item.status = update.getString("status");
                }
                if (update.has("amountUploaded")) {
                    item.amountUploaded = update.getInt("amountUploaded");
                }
                if (update.has("allDone")) {
                    item.allDone = update.getBoolean("allDone");
                }
            } catch (JSONException e) {
                send(exchange, 400, null, new byte[0]);
                return;
            }
            send(exchange, 200, null, new byte[0]);
        }
    }

    private static void handleFile(HttpExchange exchange, CameraItems items) throws IOException {
        // files/{id}/{fileName}
        String[] parts = exchange.getRequestURI().getPath().substring("/files/".length()).split("/", 2);
        CameraItems.Item item = parts.length == 2 ? items.find(parts[0]) : null;
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, null, new byte[0]);
        } else if (item == null || item.data == null || !item.fileName.equals(parts[1])) {
            send(exchange, 404, null, new byte[0]);
        } else {
            send(exchange, 200, item.isVideo() ? "video/mp4" : "image/jpeg", item.data);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        // -1 tells the server there is no body.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
