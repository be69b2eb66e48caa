package com.telririo.vbuluo.utils;

import java.util.HashMap;

/**
 * Callback of the main tab host: other screens ask it to switch to a tab page (1 message, 2 task,
 * 3 team, 4 my), passing values in map (e.g. "tv1").
 */
public interface Task {
	void onRefresh(int page, HashMap<String, Object> map);
}
