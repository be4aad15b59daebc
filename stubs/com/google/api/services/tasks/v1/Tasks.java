/*
 * Replaces the generated Google Tasks API v1 client (com.google.api.services.tasks.v1.Tasks of the
 * google-api-client 1.5 era), which no registry serves. It sends the Tasks REST calls the app makes
 * through the served google-http-client: the given transport, the request initializer (the access
 * resource, which sets the Authorization header) and the given JSON factory. A non-2xx answer throws
 * HttpResponseException from HttpRequest.execute(). The root URL is the system property
 * "tasks.rootUrl", by default the Google service; runs and tests point it at the replacement server
 * (com.google.api.services.tasks.v1.server.TasksServer).
 */
package com.google.api.services.tasks.v1;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.google.api.services.tasks.v1.model.TaskLists;

import java.io.IOException;

public class Tasks {

	public static final String ROOT_URL_PROPERTY = "tasks.rootUrl";
	public static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/tasks/v1/";

	/** API key, sent as the "key" parameter. */
	public String accessKey;
	public final TasklistsOperations tasklists = new TasklistsOperations();
	public final TasksOperations tasks = new TasksOperations();

	private final HttpRequestFactory requestFactory;
	private final JsonFactory jsonFactory;
	private String applicationName;

	public Tasks(HttpTransport transport, HttpRequestInitializer initializer, JsonFactory jsonFactory) {
		requestFactory = transport.createRequestFactory(initializer);
		this.jsonFactory = jsonFactory;
	}

	/** Sent as the User-Agent. */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/** One REST call; the @Key fields of a subclass are sent as query parameters. */
	public class Request<T> {
		private final HttpMethod method;
		private final String path;
		private final Object content;
		private final Class<T> type;

		Request(HttpMethod method, String path, Object content, Class<T> type) {
			this.method = method;
			this.path = path;
			this.content = content;
			this.type = type;
		}

		/** The parsed answer, null for a call that answers nothing. */
		public T execute() throws IOException {
			GenericUrl url = new GenericUrl(System.getProperty(ROOT_URL_PROPERTY, DEFAULT_ROOT_URL) + path);
			url.putAll(Data.mapOf(this));
			url.put("key", accessKey);
			HttpRequest request = requestFactory.buildRequest(method, url,
					content == null ? null : new JsonHttpContent(jsonFactory, content));
			request.getHeaders().setUserAgent(applicationName);
			request.addParser(new JsonHttpParser(jsonFactory));
			HttpResponse response = request.execute();
			if (type == null) {
				response.ignore();
				return null;
			}
			return response.parseAs(type);
		}
	}

	public class TasklistsOperations {

		public Request<TaskLists> list() {
			return new Request<TaskLists>(HttpMethod.GET, "users/@me/lists", null, TaskLists.class);
		}

		public Request<TaskList> get(String tasklist) {
			return new Request<TaskList>(HttpMethod.GET, "users/@me/lists/" + tasklist, null, TaskList.class);
		}

		public Request<TaskList> insert(TaskList content) {
			return new Request<TaskList>(HttpMethod.POST, "users/@me/lists", content, TaskList.class);
		}

		public Request<TaskList> update(String tasklist, TaskList content) {
			return new Request<TaskList>(HttpMethod.PUT, "users/@me/lists/" + tasklist, content, TaskList.class);
		}

		public Request<Void> delete(String tasklist) {
			return new Request<Void>(HttpMethod.DELETE, "users/@me/lists/" + tasklist, null, null);
		}
	}

	public class TasksOperations {

		public List list(String tasklist) {
			return new List(tasklist);
		}

		public Request<Task> get(String tasklist, String task) {
			return new Request<Task>(HttpMethod.GET, "lists/" + tasklist + "/tasks/" + task, null, Task.class);
		}

		public Insert insert(String tasklist, Task content) {
			return new Insert(tasklist, content);
		}

		public Request<Task> update(String tasklist, String task, Task content) {
			return new Request<Task>(HttpMethod.PUT, "lists/" + tasklist + "/tasks/" + task, content, Task.class);
		}

		public Request<Void> delete(String tasklist, String task) {
			return new Request<Void>(HttpMethod.DELETE, "lists/" + tasklist + "/tasks/" + task, null, null);
		}

		public Move move(String tasklist, String task) {
			return new Move(tasklist, task);
		}

		/** Hides the list's completed tasks. */
		public Request<Void> clear(String tasklist) {
			return new Request<Void>(HttpMethod.POST, "lists/" + tasklist + "/clear", null, null);
		}

		public class List extends Request<com.google.api.services.tasks.v1.model.Tasks> {
			@Key public Boolean showDeleted;
			@Key public Boolean showHidden;
			/** RFC 3339: only tasks updated since then. */
			@Key public String updatedMin;
			/** The nextPageToken of the page before. */
			@Key public String pageToken;

			List(String tasklist) {
				super(HttpMethod.GET, "lists/" + tasklist + "/tasks", null, com.google.api.services.tasks.v1.model.Tasks.class);
			}
		}

		/** Places the new task under parent (none: top level) after previous (none: first). */
		public class Insert extends Request<Task> {
			@Key public String parent;
			@Key public String previous;

			Insert(String tasklist, Task content) {
				super(HttpMethod.POST, "lists/" + tasklist + "/tasks", content, Task.class);
			}
		}

		/** Moves the task under parent (none: top level) after previous (none: first), into destinationTasklist if given. */
		public class Move extends Request<Task> {
			@Key public String parent;
			@Key public String previous;
			@Key public String destinationTasklist;

			Move(String tasklist, String task) {
				super(HttpMethod.POST, "lists/" + tasklist + "/tasks/" + task + "/move", null, Task.class);
			}
		}
	}
}
