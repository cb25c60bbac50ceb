package app.ui;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

/**
 * Builds the Google Tasks client that GoogleTaskSyncService talks to, from the OAuth tokens the
 * sign-in stored. GoogleTaskSyncService creates the one instance per process and sets rootUrl from
 * the default SharedPreferences (PREFERENCE_KEY_ROOT_URL) before each sync; without that value the
 * client talks to Google's server (Tasks.DEFAULT_ROOT_URL).
 */
public final class TasksClientProvider {
    /** Preference key of the Tasks API root URL, for example "http://127.0.0.1:8080/". */
    public static final String PREFERENCE_KEY_ROOT_URL = "preferences_key_google_tasks_root_url";

    public static TasksClientProvider instance = null;

    /** Created on first use when null. */
    public HttpTransport transport;
    /** Created on first use when null. */
    public JsonFactory jsonFactory;
    /** The credential of the last client built. */
    public Credential credential;
    public String rootUrl = Tasks.DEFAULT_ROOT_URL;

    /**
     * Every request carries the access token as a bearer token. The refresh token is not used
     * here: renewing an access token needs the app's OAuth client id, which this code does not
     * hold, so an expired token fails the request and the sync reports the failure.
     */
    public final Tasks createTasksService(String accessToken, String refreshToken) {
        if (this.transport == null) {
            this.transport = new NetHttpTransport();
        }
        if (this.jsonFactory == null) {
            this.jsonFactory = GsonFactory.getDefaultInstance();
        }
        this.credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken(accessToken);

        return new Tasks.Builder(this.transport, this.jsonFactory, this.credential)
                .setRootUrl(this.rootUrl)
                .build();
    }
}
