package com.telririo.vbuluo.model;

/**
 * A card colour label; checked marks the one chosen in the list.
 */
public class CardLabel {
	private int labelIndex;
	private String labelName;
	private boolean checked;

	public CardLabel() {
	}

	public CardLabel(int labelIndex, String labelName, boolean checked) {
		this.labelIndex = labelIndex;
		this.labelName = labelName;
		this.checked = checked;
	}

	public int getLabelIndex() {
		return labelIndex;
	}

	public String getLabelName() {
		return labelName;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
