/*
 * Replaces the Tasks model of the generated Google Tasks API v1 client (google-api-client 1.5 era,
 * served by no registry): the answer of tasks.list.
 */
package com.google.api.services.tasks.v1.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Tasks {
	@Key public List<Task> items;
	/** Asks for the next page when more items follow. */
	@Key public String nextPageToken;
}
