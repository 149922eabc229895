/*
 * Tracks modules by id, each with a priority and a VAST-suitability flag. update() walks them from
 * highest to lowest priority, marks the first suitable one TRUE and every module after it FALSE.
 * Modules ahead of that winner, or all of them when none is suitable, keep their earlier state.
 */
package com.pelrorio.adman.variable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SwitchingAdmanView {

	private static class ModuleView {

		public int priority;

		public final boolean suitableVAST;

		public StateSuitableVAST state;

		public ModuleView(int priority, boolean suitableVAST,
				StateSuitableVAST state) {
			this.priority = priority;
			this.suitableVAST = suitableVAST;
			this.state = state;
		}

		public ModuleView(int priority, boolean suitableVAST) {
			this(priority, suitableVAST, StateSuitableVAST.NONE);
		}

		public int compareTo(ModuleView value) {
			return Integer.compare(priority, value.priority);
		}
	}

	public enum StateSuitableVAST {
		NONE, TRUE, FALSE
	};

	protected Map<String, ModuleView> modules;

	public SwitchingAdmanView() {
		modules = new HashMap<String, ModuleView>();
	}

	public void add(String id, int priority, boolean suitableVAST) {
		// Re-adding an id replaces its entry, which resets its state to NONE until the next
		// update().
		if (modules.containsKey(id))
			remove(id);

		modules.put(id, new ModuleView(priority, suitableVAST));
	}

	public void remove(String id) {
		modules.remove(id);
	}

	public StateSuitableVAST getState(String id) {
		// Unknown ids yield null, which is distinct from NONE.
		StateSuitableVAST state = null;
		if (modules.containsKey(id))
			state = modules.get(id).state;
		return state;
	}

	public void clear() {
		modules.clear();
	}

	public void update() {

		Map<String, ModuleView> sortModules = sortByValues(modules);
		boolean hasModule = false;
		
		for (String key : sortModules.keySet()) {
			// Reads from the original map because the sorted map's comparator never returns 0, so
			// the sorted map's own lookups cannot find keys.
			ModuleView module = modules.get(key);
			if (hasModule) {
				module.state = StateSuitableVAST.FALSE;
				continue;
			}
			
			if (module.suitableVAST) {
				module.state = StateSuitableVAST.TRUE;
				hasModule = true;
			}
		}

	}

	private static Map<String, ModuleView> sortByValues(
			final Map<String, ModuleView> map) {
		Comparator<String> valueComparator = new Comparator<String>() {
			@Override
			public int compare(String k1, String k2) {
				// The arguments are swapped to give descending priority, and ties return 1 so that
				// equal priorities keep both keys in the TreeMap.
				int compare = map.get(k2).compareTo(map.get(k1));
				if (compare == 0)
					return 1;
				else
					return compare;
			}
		};

		Map<String, ModuleView> sortedByValues = new TreeMap<String, ModuleView>(
				valueComparator);
		sortedByValues.putAll(map);
		return sortedByValues;
	}

}
