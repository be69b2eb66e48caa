/*
 * Serializable record of one label on a board: two integer ids, an index, the owning board id, a
 * name, and a creation time kept as a long rather than the string CheckList uses. Unset numbers
 * read as 0 and the name as null.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class LabelInfo implements Serializable {

    private int lId;
    private int id;
    private int labelIndex;
    private int boardId;
    private String labelName;
    private long createTime;

    public int getlId() {
        return lId;
    }

    public void setlId(int lId) {
        this.lId = lId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLabelIndex() {
        return labelIndex;
    }

    public void setLabelIndex(int labelIndex) {
        this.labelIndex = labelIndex;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

}
