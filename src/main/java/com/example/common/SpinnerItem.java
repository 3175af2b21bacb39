/*
 * Holds one spinner choice: the adapter shows toString's text, and GetID gives the value to send.
 */
package com.example.common;

//下拉列表项：ID 是提交的值，Text 是显示的文字
public class SpinnerItem {
	private final String ID;
	private final String Text;

	public SpinnerItem(String id, String text) {
		ID = id;
		Text = text;
	}

	public String GetID() {
		return ID;
	}

	@Override
	public String toString() {
		return Text;
	}
}
