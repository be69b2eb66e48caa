/*
 * Links a card to its parent through both ids, the parent as a RelativeTask and the child cards as
 * a RelativeTask list. The ids default to 0 and the objects to null. Nothing here keeps the ids in
 * step with the objects.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ParentCard implements Serializable {

    private int cardId;
    private int parentCardId;
    private ArrayList<RelativeTask> sonCard;
    private RelativeTask parentCard;

    public RelativeTask getParentCard() {
        return parentCard;
    }

    public void setParentCard(RelativeTask parentCard) {
        this.parentCard = parentCard;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getParentCardId() {
        return parentCardId;
    }

    public void setParentCardId(int parentCardId) {
        this.parentCardId = parentCardId;
    }

    public ArrayList<RelativeTask> getSonCard() {
        return sonCard;
    }

    public void setSonCard(ArrayList<RelativeTask> sonCard) {
        this.sonCard = sonCard;
    }


}
