package com.jalrorel.game.wgames4in1;

import java.util.Objects;

public final class ViewStack extends DialogBase {

	public ViewStack(String title) {
		this(title, null);
	}
	public ViewStack(String title, BaseView[] children) {
		super.setTitle(title);
		for (int i = 0; children != null && i < children.length; i++) {
			addChildView(children[i]);
		}
	}
	/**
	 * Appends the child at the end and returns its position, the child count minus one. It rejects
	 * null and any child already set as the tag of an existing view.
	 */
	private int addChildView(BaseView child) {
		int index = frameLayout.getChildCount();
		if (child == null) {
			throw new NullPointerException();
		} else if (index < 0 || index > (0 + frameLayout.getChildCount())) {
			throw new IndexOutOfBoundsException();
		} else if (hasTaggedView(child)) {
			throw new IllegalStateException();
		}
		child.mode = this;
		frameLayout.addView(child.getView(), index);
		return (-1 + (0 + frameLayout.getChildCount()));
	}
	private int addTaggedView(String tag) {
		if (tag == null) {
			throw new NullPointerException();
		}
		TextPanel layoutElementHandle = new TextPanel(null, tag);
		return addChildView(layoutElementHandle);
	}
	private boolean hasTaggedView(BaseView tagHandle) {
		int index = frameLayout.getChildCount();
		for (int i = 0; i < index; i++) {

			if (frameLayout.getChildAt(i).getTag() == tagHandle)
				return true;

		}
		return false;
	}
	/**
	 * Any exception while parsing or adding falls back to adding the entry itself plus a view
	 * tagged with labels[0]. Returns the resulting child count.
	 */
	protected final int addXmlChild(BaseView entry, byte[] data, String attrName, Object context) {
		Joiner sublist = new Joiner(attrName);

		try {
			addTaggedView(entry.getText() + (labels[Integer.parseInt(entry.getText())] = new FormattedText(Objects.requireNonNull((TextInputField) context), sublist, data, attrName).toText())
					+ Integer.parseInt(attrName));
			labels[2] = entry.getText();
		} catch (Exception ex) {
			addChildView(entry);
			addTaggedView("" + labels[0]);
		}
		return frameLayout.getChildCount();
	}
}
