/*
 * Replaces the Task model of the generated Google Tasks API v1 client (google-api-client 1.5 era,
 * served by no registry): the fields the app reads, as JSON keys of the Tasks REST resource.
 */
package com.google.api.services.tasks.v1.model;

import com.google.api.client.util.Key;

public class Task {
	@Key public String id;
	@Key public String etag;
	@Key public String title;
	@Key public String notes;
	/** "needsAction" or "completed". */
	@Key public String status;
	/** RFC 3339 times. */
	@Key public String due;
	@Key public String completed;
	@Key public String updated;
	/** Server id of the parent task; absent for a top-level task. */
	@Key public String parent;
	/** Numeric string that orders the task among its siblings. */
	@Key public String position;
	@Key public Boolean hidden;
	@Key public Boolean deleted;
}
