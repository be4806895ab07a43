/*
 * Extends ArrayList so that add, both remove forms and clear each call update afterwards. update
 * sets every registered button's enabled state to whether the list holds anything. Buttons join
 * through addListener, which ignores a button already registered.
 */
package com.baidu.collector.model;

import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection list that keeps its listening buttons enabled while it holds something and
 * disabled while it is empty.
 */
public class ArrayListWithListener<T> extends ArrayList<T> {

	private List<Button> listeners = new ArrayList<Button>();

	public void addListener(Button button) {
		if (!listeners.contains(button)) {
			listeners.add(button);
		}
	}

	public void removeListener(Button button) {
		listeners.remove(button);
	}

	/**
	 * Gives all registered buttons the same state; with no buttons registered it does nothing.
	 */
	public void update() {
		for (Button button : listeners) {
			button.setEnabled(!isEmpty());
		}
	}

	@Override
	public boolean add(T item) {
		boolean result = super.add(item);
		update();
		return result;
	}

	@Override
	public T remove(int index) {
		T result = super.remove(index);
		update();
		return result;
	}

	@Override
	public boolean remove(Object item) {
		boolean result = super.remove(item);
		update();
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		update();
	}
}
