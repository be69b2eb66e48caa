// Part of the replacement of the app's server: cards, checklists, categories and the task bench.
package com.telririo.vbuluo.server;

class CardsApi {
	private final ReplacementServer server;
	private final Store st;

	CardsApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
	}
}
