// Part of the replacement of the app's server: teams, boards, lists, members and team feeds.
package com.telririo.vbuluo.server;

class TeamsApi {
	private final ReplacementServer server;
	private final Store st;

	TeamsApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
	}
}
