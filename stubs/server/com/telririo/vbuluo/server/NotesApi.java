// Part of the replacement of the app's server: notes, attachments and comments.
package com.telririo.vbuluo.server;

class NotesApi {
	private final ReplacementServer server;
	private final Store st;

	NotesApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
	}
}
