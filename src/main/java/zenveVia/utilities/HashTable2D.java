/*
 * Sparse map of rows to maps of columns, created lazily by set, with lookups that treat a missing
 * cell as 0 and searches for a row's or column's largest cell.
 */
package zenveVia.utilities;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A two-dimensional table of Float values keyed by row and column. A cell that was never set reads
 * as 0.
 */
public class HashTable2D<T> implements Serializable {

	/**
	 * A row map exists only after a set in that row.
	 */
	private HashMap<T, HashMap<T, Float>> rows = new HashMap<T, HashMap<T, Float>>();
	
	public Float get(T row, T col) {
		HashMap<T, Float> cells = rows.get(row);
		Float value = (cells == null) ? null : cells.get(col);
		// A stored 0 and a never-set cell read the same, so callers cannot tell them apart here.
		return (value == null) ? 0f : value;
	}
	
	/**
	 * Returns the value replaced, 0 for a cell that was never set.
	 */
	public Float set(T row, T col, Float value) {
		HashMap<T, Float> cells = rows.get(row);
		if (cells == null) {
			cells = new HashMap<T, Float>();
			rows.put(row, cells);
		}
		Float old = cells.put(col, value);
		return (old == null) ? 0f : old;
	}
	
	/**
	 * The column and value of the largest cell in row, leaving out column notCol; null when there
	 * is none.
	 */
	public Map.Entry<T, Float> rowMaxButNot(T row, T notCol) {
		Map.Entry<T, Float> max = null;
		HashMap<T, Float> cells = rows.get(row);
		if (cells == null) return null;
		// Ties keep whichever cell HashMap iteration reaches first, an order that is not defined.
		// Example: row A holds {B=0.5, C=0.9}; rowMaxButNot(A, C) gives (B, 0.5).
		for (Map.Entry<T, Float> cell : cells.entrySet())
			if (!cell.getKey().equals(notCol) && (max == null || cell.getValue() > max.getValue()))
				max = cell;
		// Returns a copy, so setValue on the result does not write into the table.
		return (max == null) ? null : new AbstractMap.SimpleEntry<T, Float>(max);
	}
	
	/**
	 * The row and value of the largest cell in column col, leaving out row notRow; null when there
	 * is none.
	 */
	public Map.Entry<T, Float> colMaxButNot(T col, T notRow) {
		Map.Entry<T, Float> max = null;
		// Scans every row, so the cost grows with the number of rows; rows without col are
		// skipped.
		for (Map.Entry<T, HashMap<T, Float>> row : rows.entrySet()) {
			Float value = row.getValue().get(col);
			if (value != null && !row.getKey().equals(notRow) && (max == null || value > max.getValue()))
				max = new AbstractMap.SimpleEntry<T, Float>(row.getKey(), value);
		}
		return max;
	}
	
}
