/*
 * Wraps a Note with a flag saying whether a draft exists and the name of its last editor. All
 * three fields change only through their setters.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;

public class ContainBenchNote implements Serializable {

    private boolean hasDraft;
    private Note note;
    private String lastEditor;

    public boolean isHasDraft() {
        return hasDraft;
    }

    public void setHasDraft(boolean hasDraft) {
        this.hasDraft = hasDraft;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public String getLastEditor() {
        return lastEditor;
    }

    public void setLastEditor(String lastEditor) {
        this.lastEditor = lastEditor;
    }

}
