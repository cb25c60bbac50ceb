// Stand-in for Google's Tasks server (tasks.googleapis.com), which these machines can't reach. It
// is a small local HTTP server with the REST calls of the Tasks API v1 that the app's sync
// (app.ui.GoogleTaskSyncService, through the real google-api-services-tasks client) makes:
// task lists list/insert/get/update/delete and tasks list/insert/get/update/delete/move/clear. It
// keeps task lists and tasks in memory, answers in the JSON shapes of the real API (it writes the
// client's own model classes) and wants a bearer token on every call. The app talks to it when the
// preference "preferences_key_google_tasks_root_url" holds its root URL (getRootUrl()).
//
// In a test: GoogleTasksServer server = GoogleTasksServer.start(0); ... server.stop();
// On its own: java -cp <class path of the build> googletasks.GoogleTasksServer [port]
package googletasks;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Serves each request through handle: it rejects calls without a bearer header, then holds the
 * instance lock while route splits the decoded path after the prefix and dispatches to task-list
 * or task operations on the in-memory StoredList entries. A non-null result is written as JSON
 * with 200, null gives 204, an HttpError becomes a JSON error body with its status, and any
 * RuntimeException, such as a non-numeric page token, becomes 400. The public test helpers are
 * synchronized on the same instance, so they never interleave with a request. Writes refresh the
 * etag and updated time through touch, and place renumbers every task's position after each insert
 * or move.
 */
public final class GoogleTasksServer {
    private static final String PREFIX = "/tasks/v1/";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final JsonFactory json = GsonFactory.getDefaultInstance();
    private final HttpServer server;
    /** The task lists in the order the server lists them, each with its tasks in list order. */
    private final List<StoredList> lists = new ArrayList<>();
    private long nextId = 1;
    private long nextEtag = 1;

    private static final class StoredList {
        final TaskList list;
        final List<Task> tasks = new ArrayList<>();

        StoredList(TaskList list) {
            this.list = list;
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private GoogleTasksServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static GoogleTasksServer start(int port) throws IOException {
        return new GoogleTasksServer(port);
    }

    public static void main(String[] args) throws IOException {
        GoogleTasksServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Google Tasks stand-in at " + server.getRootUrl());
    }

    /** The root URL to give the client, e.g. "http://127.0.0.1:40123/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a task list as if made in another client of the account; returns its id. */
    public synchronized String addTaskList(String title) {
        TaskList list = new TaskList();
        list.setTitle(title);
        return insertList(list).getId();
    }

    /** Adds a task at the top of a list as if made in another client; returns its id. */
    public synchronized String addTask(String listId, String title) throws IOException {
        Task task = new Task();
        task.setTitle(title);
        try {
            return insertTask(find(listId), task, null).getId();
        } catch (HttpError e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Deletes a task list as if deleted in another client. */
    public synchronized void deleteTaskList(String listId) throws IOException {
        try {
            lists.remove(find(listId));
        } catch (HttpError e) {
            throw new IOException(e.getMessage());
        }
    }

    /** A copy of the task lists the server holds. */
    public synchronized List<TaskList> getTaskLists() {
        List<TaskList> result = new ArrayList<>();
        for (StoredList stored : lists) {
            result.add(stored.list.clone());
        }
        return result;
    }

    /** A copy of the tasks of a list in list order, deleted ones left out. */
    public synchronized List<Task> getTasks(String listId) throws IOException {
        List<Task> result = new ArrayList<>();
        try {
            for (Task task : find(listId).tasks) {
                if (!Boolean.TRUE.equals(task.getDeleted())) {
                    result.add(task.clone());
                }
            }
        } catch (HttpError e) {
            throw new IOException(e.getMessage());
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty value after "Bearer " passes and the token itself is never checked,
            // unlike the real Tasks service, which validates the OAuth token and answers 401 for
            // one that is invalid or expired.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                throw new HttpError(401, "Request is missing required authentication credential.");
            }
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            if (result == null) {
                status = 204;
                body = null;
            } else {
                status = 200;
                body = json.toByteArray(result);
            }
        } catch (HttpError e) {
            status = e.status;
            body = ("{\"error\":{\"code\":" + e.status + ",\"message\":" + json.toString(e.getMessage())
                    + ",\"errors\":[{\"message\":" + json.toString(e.getMessage())
                    + ",\"domain\":\"global\",\"reason\":\"" + (e.status == 404 ? "notFound"
                    : e.status == 401 ? "required" : "invalid") + "\"}]}}")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = ("{\"error\":{\"code\":400,\"message\":\"Invalid request.\"}}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException, HttpError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!path.startsWith(PREFIX)) {
            throw new HttpError(404, "Not Found");
        }
        String[] parts = path.substring(PREFIX.length()).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        if (parts.length >= 3 && parts[0].equals("users") && parts[1].equals("@me") && parts[2].equals("lists")) {
            if (parts.length == 3 && method.equals("GET")) {
                return listLists(query);
            }
            if (parts.length == 3 && method.equals("POST")) {
                return insertList(read(exchange, TaskList.class)).clone();
            }
            if (parts.length == 4) {
                StoredList stored = find(parts[3]);
                switch (method) {
                    case "GET":
                        return stored.list.clone();
                    case "PUT":
                    case "PATCH":
                        TaskList sent = read(exchange, TaskList.class);
                        if (sent.getTitle() != null || method.equals("PUT")) {
                            stored.list.setTitle(sent.getTitle());
                        }
                        touch(stored.list);
                        return stored.list.clone();
                    case "DELETE":
                        lists.remove(stored);
                        return null;
                    default:
                        break;
                }
            }
        } else if (parts.length >= 2 && parts[0].equals("lists")) {
            StoredList stored = find(parts[1]);
            if (parts.length == 3 && parts[2].equals("clear") && method.equals("POST")) {
                // Completed tasks are hidden, as the real server does.
                for (Task task : stored.tasks) {
                    if ("completed".equals(task.getStatus())) {
                        task.setHidden(true);
                        touch(task);
                    }
                }
                return null;
            }
            if (parts.length == 3 && parts[2].equals("tasks")) {
                if (method.equals("GET")) {
                    return listTasks(stored, query);
                }
                if (method.equals("POST")) {
                    return insertTask(stored, read(exchange, Task.class), query.get("previous")).clone();
                }
            }
            if (parts.length >= 4 && parts[2].equals("tasks")) {
                Task task = findTask(stored, parts[3]);
                if (parts.length == 5 && parts[4].equals("move") && method.equals("POST")) {
                    String previous = query.get("previous");
                    if (previous != null) {
                        findTask(stored, previous);
                    }
                    stored.tasks.remove(task);
                    place(stored, task, previous);
                    touch(task);
                    return task.clone();
                }
                if (parts.length == 4) {
                    switch (method) {
                        case "GET":
                            return task.clone();
                        case "PUT":
                        case "PATCH":
                            update(task, read(exchange, Task.class), method.equals("PUT"));
                            return task.clone();
                        case "DELETE":
                            task.setDeleted(true);
                            touch(task);
                            return null;
                        default:
                            break;
                    }
                }
            }
        }
        throw new HttpError(404, "Not Found");
    }

    private TaskLists listLists(Map<String, String> query) {
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 1000;
        List<TaskList> items = new ArrayList<>();
        for (int i = start; i < lists.size() && items.size() < max; i++) {
            items.add(lists.get(i).list.clone());
        }
        TaskLists page = new TaskLists();
        page.setKind("tasks#taskLists");
        page.setEtag(etag());
        page.setItems(items);
        if (start + items.size() < lists.size()) {
            page.setNextPageToken(String.valueOf(start + items.size()));
        }
        return page;
    }

    private Tasks listTasks(StoredList stored, Map<String, String> query) {
        boolean showCompleted = !"false".equals(query.get("showCompleted"));
        boolean showHidden = "true".equals(query.get("showHidden"));
        boolean showDeleted = "true".equals(query.get("showDeleted"));
        List<Task> shown = new ArrayList<>();
        for (Task task : stored.tasks) {
            boolean completed = "completed".equals(task.getStatus());
            if ((!completed || showCompleted)
                    && (!Boolean.TRUE.equals(task.getHidden()) || showHidden)
                    && (!Boolean.TRUE.equals(task.getDeleted()) || showDeleted)) {
                shown.add(task);
            }
        }
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 20;
        List<Task> items = new ArrayList<>();
        for (int i = start; i < shown.size() && items.size() < max; i++) {
            items.add(shown.get(i).clone());
        }
        Tasks page = new Tasks();
        page.setKind("tasks#tasks");
        page.setEtag(etag());
        page.setItems(items);
        if (start + items.size() < shown.size()) {
            page.setNextPageToken(String.valueOf(start + items.size()));
        }
        return page;
    }

    private TaskList insertList(TaskList sent) {
        TaskList list = new TaskList();
        list.setKind("tasks#taskList");
        list.setId(newId());
        list.setTitle(sent.getTitle());
        list.setSelfLink(getRootUrl() + "tasks/v1/users/@me/lists/" + list.getId());
        touch(list);
        lists.add(new StoredList(list));
        return list;
    }

    private Task insertTask(StoredList stored, Task sent, String previous) throws HttpError {
        if (previous != null) {
            findTask(stored, previous);
        }
        Task task = new Task();
        task.setKind("tasks#task");
        task.setId(newId());
        task.setSelfLink(getRootUrl() + "tasks/v1/lists/" + stored.list.getId() + "/tasks/" + task.getId());
        update(task, sent, true);
        place(stored, task, previous);
        return task;
    }

    /** Takes the fields a client may write; the server keeps id, links and position. */
    private void update(Task task, Task sent, boolean replace) {
        if (replace || sent.getTitle() != null) {
            task.setTitle(sent.getTitle());
        }
        if (replace || sent.getNotes() != null) {
            task.setNotes(sent.getNotes());
        }
        if (replace || sent.getDue() != null) {
            // Only the date of a due time is kept, as midnight UTC.
            task.setDue(sent.getDue() == null ? null : new DateTime(false,
                    Math.floorDiv(DateTime.parseRfc3339(sent.getDue()).getValue(), DAY) * DAY, 0)
                    .toStringRfc3339());
        }
        if (replace || sent.getStatus() != null) {
            String status = "completed".equals(sent.getStatus()) ? "completed" : "needsAction";
            task.setStatus(status);
            if (status.equals("completed")) {
                task.setCompleted(sent.getCompleted() != null ? sent.getCompleted() : now());
            } else {
                task.setCompleted(null);
                task.setHidden(null);
            }
        }
        if (sent.getDeleted() != null) {
            task.setDeleted(sent.getDeleted());
        }
        touch(task);
    }

    /** Puts the task right after "previous", or first when there is none. */
    private void place(StoredList stored, Task task, String previous) {
        int index = 0;
        for (int i = 0; previous != null && i < stored.tasks.size(); i++) {
            if (previous.equals(stored.tasks.get(i).getId())) {
                index = i + 1;
            }
        }
        stored.tasks.add(index, task);
        for (int i = 0; i < stored.tasks.size(); i++) {
            stored.tasks.get(i).setPosition(String.format("%020d", i));
        }
    }

    private StoredList find(String listId) throws HttpError {
        for (StoredList stored : lists) {
            if (stored.list.getId().equals(listId)) {
                return stored;
            }
        }
        throw new HttpError(404, "Task list not found.");
    }

    private Task findTask(StoredList stored, String taskId) throws HttpError {
        for (Task task : stored.tasks) {
            if (task.getId().equals(taskId)) {
                return task;
            }
        }
        throw new HttpError(404, "Task not found.");
    }

    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return json.createJsonParser(in, StandardCharsets.UTF_8).parseAndClose(type);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private void touch(TaskList list) {
        list.setEtag(etag());
        list.setUpdated(now());
    }

    private void touch(Task task) {
        task.setEtag(etag());
        task.setUpdated(now());
    }

    private String newId() {
        return "id" + Long.toString(nextId++, 36) + Long.toString(System.nanoTime() & 0xffffff, 36);
    }

    private String etag() {
        return "\"etag" + (nextEtag++) + "\"";
    }

    private static String now() {
        return new DateTime(false, System.currentTimeMillis(), 0).toStringRfc3339();
    }
}
