/*
 * Keeps a set of Stateful members and passes create and destroy calls to each of them. Because it
 * is a HashSet, adding the same member twice keeps one copy, and the order of calls across members
 * is unspecified.
 */
package com.baidu.map.busrichman.basicwork.mapview;

import java.util.Collection;
import java.util.HashSet;

public class StatefulList {

	private Collection<Stateful> mStatefuls = new HashSet<Stateful>();

	/**
	 * Returns this so add and remove calls can be chained.
	 */
	public StatefulList add(Stateful stateful) {
		mStatefuls.add(stateful);
		return this;
	}

	public StatefulList remove(Stateful stateful) {
		mStatefuls.remove(stateful);
		return this;
	}


	public void create() {
		for (Stateful stateful : mStatefuls) {
			stateful.onStateCreate();
		}
	}

	public void destroy() {
		for (Stateful stateful : mStatefuls) {
			stateful.onStateDestroy();
		}
	}
}
