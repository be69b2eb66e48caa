package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * Declared as a field by the board screens but never read or filled; the recent boards
 * themselves come in FrequentlyBoard's latestBoardList.
 */
public class LatestBoardList implements Serializable {

}
