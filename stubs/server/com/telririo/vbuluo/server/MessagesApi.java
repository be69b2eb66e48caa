// Part of the replacement of the app's server: notifications, contacts and invitations.
package com.telririo.vbuluo.server;

class MessagesApi {
	private final ReplacementServer server;
	private final Store st;

	MessagesApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
	}
}
