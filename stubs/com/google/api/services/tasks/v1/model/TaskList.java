/*
 * Replaces the TaskList model of the generated Google Tasks API v1 client (google-api-client 1.5
 * era, served by no registry): the fields the app reads.
 */
package com.google.api.services.tasks.v1.model;

import com.google.api.client.util.Key;

public class TaskList {
	@Key public String id;
	@Key public String etag;
	@Key public String title;
}
