/*
 * Empty placeholder class with no columns, SQL or helper methods.
 */
package com.telririo.vbuluo.database.table;

public class ChecklistTable {
}
