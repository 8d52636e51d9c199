/*
 * Stand-in Spotify Web API, a small working replacement for the tests and the example: an HTTP
 * server on 127.0.0.1 that serves a library read from a JSON file (stubs/spotify-library.json is a
 * sample) to one bearer token. Each page is computed from the library by limit and offset, with
 * "next" and the hrefs pointing back to this server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyWebApi {

    private final HttpServer server;
    private final String token;
    private final JSONObject library;
    private final Map<String, JSONObject> albums = new HashMap<>();
    private final Map<String, JSONObject> trackAlbums = new HashMap<>();
    private final Map<String, JSONObject> tracks = new HashMap<>();
    private final Map<String, JSONObject> playlists = new HashMap<>();

    public SpotifyWebApi(Path libraryFile, String token) throws IOException, JSONException {
        this.token = token;
        library = new JSONObject(Files.readString(libraryFile));
        JSONArray albumArray = library.getJSONArray("albums");
        for (int i = 0; i < albumArray.length(); i++) {
            JSONObject album = albumArray.getJSONObject(i);
            albums.put(album.getString("id"), album);
            JSONArray albumTracks = album.getJSONArray("tracks");
            for (int j = 0; j < albumTracks.length(); j++) {
                tracks.put(albumTracks.getJSONObject(j).getString("id"), albumTracks.getJSONObject(j));
                trackAlbums.put(albumTracks.getJSONObject(j).getString("id"), album);
            }
        }
        JSONArray playlistArray = library.getJSONArray("playlists");
        for (int i = 0; i < playlistArray.length(); i++) {
            playlists.put(playlistArray.getJSONObject(i).getString("id"), playlistArray.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** This server's address, such as "http://127.0.0.1:40123". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            if (exchange.getRequestURI().getQuery() != null) {
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    // Query values are not URL-decoded here, and a pair without "=" throws and is
                    // answered with a 500 error object.
                    query.put(pair.split("=")[0], pair.split("=")[1]);
                }
            }
            String[] parts = path.split("/");
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = error(401, "Invalid access token");
            } else if (path.equals("/v1/me/tracks")) {
                body = page(path, query, library.getJSONArray("savedTracks"), id -> new JSONObject().put("track", track(id)));
            } else if (path.equals("/v1/me/albums")) {
                body = page(path, query, library.getJSONArray("savedAlbums"), id -> new JSONObject().put("album", album(id, true)));
            } else if (path.equals("/v1/browse/new-releases")) {
                body = new JSONObject().put("albums", page(path, query, library.getJSONArray("newReleases"), id -> album(id, false)));
            } else if (path.equals("/v1/me/playlists")) {
                body = page(path, query, library.getJSONArray("playlists"), this::playlist);
            } else if (parts.length == 4 && parts[2].equals("albums") && albums.containsKey(parts[3])) {
                body = album(parts[3], true);
            } else if (parts.length == 5 && parts[2].equals("playlists") && parts[4].equals("tracks") && playlists.containsKey(parts[3])) {
                body = page(path, query, playlists.get(parts[3]).getJSONArray("tracks"), id -> new JSONObject().put("track", track(id)));
            } else {
                status = 404;
                body = error(404, "Not found");
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = error(500, String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Item {
        Object of(String id) throws JSONException;
    }

    /** A paging object over the given ids: limit (20 by default), offset, total and next. */
    private JSONObject page(String path, Map<String, String> query, JSONArray ids, Item item) throws JSONException {
        // Neither limit nor offset is range-checked, so a limit above 50 yields a larger page,
        // whereas Spotify rejects such a limit with a 400 error.
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(offset + limit, ids.length()); i++) {
            Object entry = ids.get(i);
            items.put(item.of(entry instanceof JSONObject ? ((JSONObject) entry).getString("id") : (String) entry));
        }
        Object next = offset + limit < ids.length() ? baseUrl() + path + "?limit=" + limit + "&offset=" + (offset + limit) : JSONObject.NULL;
        // The href carries only the path, without the query string Spotify includes, and the
        // paging object has no "previous" field, unlike Spotify's paging objects.
        return new JSONObject().put("href", baseUrl() + path).put("items", items).put("limit", limit)
                .put("offset", offset).put("total", ids.length()).put("next", next);
    }

    private JSONObject track(String id) throws JSONException {
        JSONObject album = trackAlbums.get(id);
        return simpleTrack(id).put("album", new JSONObject().put("name", album.getString("name"))
                .put("artists", artists(album)).put("images", images(album)));
    }

    private JSONObject simpleTrack(String id) throws JSONException {
        JSONObject track = tracks.get(id);
        return new JSONObject().put("id", id).put("name", track.getString("name"))
                .put("duration_ms", track.getInt("duration_ms")).put("uri", "spotify:track:" + id)
                .put("artists", artists(track));
    }

    /** An album object; the full one embeds the first page of its tracks. */
    private JSONObject album(String id, boolean full) throws JSONException {
        JSONObject album = albums.get(id);
        // Albums carry only id, name, artists, images, href and, when full, tracks; Spotify's
        // album objects add fields such as album_type, release_date and uri.
        JSONObject object = new JSONObject().put("id", id).put("name", album.getString("name"))
                .put("artists", artists(album)).put("images", images(album)).put("href", baseUrl() + "/v1/albums/" + id);
        if (full) {
            JSONArray trackIds = new JSONArray();
            for (int i = 0; i < album.getJSONArray("tracks").length(); i++) {
                trackIds.put(album.getJSONArray("tracks").getJSONObject(i).getString("id"));
            }
            object.put("tracks", page("/v1/albums/" + id + "/tracks", new HashMap<>(), trackIds, this::simpleTrack));
        }
        return object;
    }

    private JSONObject playlist(String id) throws JSONException {
        JSONObject playlist = playlists.get(id);
        return new JSONObject().put("id", id).put("name", playlist.getString("name")).put("images", images(playlist))
                .put("tracks", new JSONObject().put("href", baseUrl() + "/v1/playlists/" + id + "/tracks")
                        .put("total", playlist.getJSONArray("tracks").length()));
    }

    private static JSONArray artists(JSONObject owner) throws JSONException {
        JSONArray artists = new JSONArray();
        for (int i = 0; i < owner.getJSONArray("artists").length(); i++) {
            artists.put(new JSONObject().put("name", owner.getJSONArray("artists").getString(i)));
        }
        return artists;
    }

    private static JSONArray images(JSONObject owner) throws JSONException {
        JSONArray images = new JSONArray();
        for (int i = 0; i < owner.getJSONArray("images").length(); i++) {
            images.put(new JSONObject().put("url", owner.getJSONArray("images").getString(i)));
        }
        return images;
    }

    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
