/*
 * Plain holder for a background record: an integer id and a board background string, each read and
 * written through its own getter and setter.
 */
package com.telririo.vbuluo.model;

public class Background {
	private int BackgroundId;
	private String boardBackgroud;
	public Background() {
	}
	public int getBackgroundId() {
		return BackgroundId;
	}
	public void setBackgroundId(int backgroundId) {
		BackgroundId = backgroundId;
	}
	public String getBoardBackgroud() {
		return boardBackgroud;
	}
	public void setBoardBackgroud(String boardBackgroud) {
		this.boardBackgroud = boardBackgroud;
	}
	
}
