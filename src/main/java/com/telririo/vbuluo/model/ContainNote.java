/*
 * Wraps a Note with a draft flag, its last editor, and comment and resource counts. The counts are
 * ints that read 0 until set.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ContainNote implements Serializable {

    private boolean hasDraft;
    private Note note;
    private String lastEditor;
    private int commentCount;
    private int resourceCount;

    public int getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(int resourceCount) {
        this.resourceCount = resourceCount;
    }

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

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Lists every field except resourceCount, and shows note through the Note's own toString.
     */
    @Override
    public String toString() {
        return "ContainNote [hasDraft=" + hasDraft + ", note=" + note
                + ", lastEditor=" + lastEditor + ", commentCount="
                + commentCount + "]";
    }

}
