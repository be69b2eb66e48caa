/*
 * Empty class with no columns, SQL or conversion methods.
 */
package com.telririo.vbuluo.database.table;

public class TlistTable {
}
