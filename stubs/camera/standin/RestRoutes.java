/*
 * Part of the camera stand-in (stubs/camera): the camera's REST routes and item files over HTTP.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class RestRoutes {
    private RestRoutes() {
    }

    static void install(HttpServer server, CameraItems items) {
    }
}
