/*
 * Process-wide screen dimensions and limits, all starting at 0. Every reader shares this single
 * copy, and each value stays 0 until some caller assigns it.
 */
package com.telririo.vbuluo.model;

public class Device {
	public static int width=0;
	public static int height=0;
	public static int cellheight4=0;
	public static int cellheight5=0;
	public static int cellheight6=0;
	
	public static int cellheightTask4=0;
	public static int cellheightTask5=0;
	public static int cellheightTask6=0;
	
	public static int maxEventCount4=0;
	public static int maxEventCount5=0;
	public static int maxEventCount6=0;
	
	public static int maxTaskEventCount4=0;
	public static int maxTaskEventCount5=0;
	public static int maxTaskEventCount6=0;
	
	public static int barHeight=0;
	public static int deviceHeight=0;
	public static int benchHeight=0;
}
