package com.lanvebex.enovfederationaccess.enovfedeutils;

import java.util.Objects;

/**
 * Stores pairs in two parallel arrays, so keys[i] goes with values[i]. Entries fill indices 0 to
 * nbElements-1 in insertion order, and lookups scan them with equals.
 */
public class ENOVMap {

	private Object [] keys = new Object[ENOVMap.buffer];

	private Object[] values = new Object[ENOVMap.buffer];

	private int nbElements = 0;

	/**
	 * Growth step and starting capacity. A full map grows by this many slots, so 8 slots become
	 * 16, then 24.
	 */
	private static int buffer = 8;

	/**
	 * Put an element in the map
	 * @param key the key
	 * @param value the value
	 * @return old value corresponding to the key if the key already exists.
	 */
	public Object put(Object key, Object value) {

		Object oldValue = null;
		int keyIndex = this.getKeyIndex (key);
		// An existing key keeps its position and only its value changes, so the size stays the
		// same.
		if (keyIndex > -1) {
			oldValue = this.values[keyIndex];
			this.values[keyIndex] = value;
			return oldValue;
		}
		// When every slot is used, both arrays are rebuilt with room for buffer more pairs. With 8
		// entries the arrays become 16 long and the new pair lands at index 8.
		if (this.nbElements == this.keys.length) {
			Object[] tempKeys = new Object[this.nbElements + ENOVMap.buffer];
			System.arraycopy (this.keys, 0, tempKeys, 0, this.nbElements);
			tempKeys[this.nbElements] = key;
			this.keys = tempKeys;

			Object[] tempValues = new Object[this.nbElements + ENOVMap.buffer];
			System.arraycopy (this.values, 0, tempValues, 0, this.nbElements);
			tempValues[this.nbElements] = value;
			this.values = tempValues;
		} else {
			this.keys[this.nbElements] = key;
			this.values[this.nbElements] = value;
		}

		this.nbElements ++;

		return oldValue;
	}

	/**
	 * Retrieve a value of the map from the key
	 * @param key the key
	 * @return the value corresponding to the key
	 */
	public Object get(Object key) {
		int keyIndex = this.getKeyIndex(key);
		if (keyIndex > -1) {
			return this.values[keyIndex];
		} else {
			return null;
		}
	}

	/**
	 * Clear the map
	 */
	public void clear () {
		this.keys = new Object[ENOVMap.buffer];
		this.values = new Object[ENOVMap.buffer];
		this.nbElements = 0;
	}

	/**
	 * Test if the map contain a key
	 * @param key the key to test
	 * @return true if the key is contained in the map else false
	 */
	public boolean containsKey(Object key) {
		// if the key is not contains in the keys array the index is -1
		if (this.getKeyIndex (key) > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test if the map contains a value
	 * @param value the value to test
	 * @return true if a key is associated to this value else false will be return
	 */
	public boolean containsValue(Object value) {
		if (this.getValueIndex (value) > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test if the map is empty
	 * @return true if the map is empty else false will be return
	 */
	public boolean isEmpty () {
		if (this.nbElements == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieve the number of elements in the map
	 * @return the number of elements contains in the map
	 */
	public int size () {
		return this.nbElements;
	}

	/**
	 * Retrieve the keys
	 * @return an array of the keys
	 */
	public Object[] keys () {
		// Returns the backing array itself. It can be longer than size(), and the slots past
		// size() are null.
		return this.keys;
	}

	/**
	 * Retrieve the values
	 * @return an array of values
	 */
	public Object[] values () {
		return this.values;
	}

	public Object remove (Object key) {

		int keyIndex = this.getKeyIndex(key);
		if (keyIndex > -1) {
			Object removed = this.values[keyIndex];
			this.values[keyIndex] = null;
			this.keys[keyIndex] = null;
			this.nbElements --;
			// Compacts the remaining pairs to the front in their old order. Each array shrinks to
			// exactly nbElements, so the next put grows it again, for example from 2 slots to 10.
			this.trimToSize (keyIndex);
			return removed;
		}
		return null;
	}

	public String toString () {
		StringBuffer result = new StringBuffer ("{");
		for (int i = 0; i < this.nbElements; i++) {
			result.append (this.keys[i] + "=" + this.values[i]);
			if (i < this.nbElements -1) {
				result.append(", ");
			}
		}
		result.append("}");
		return result.toString();
	}

	/*
	 * ---------------------------------------------------------
	 * Internal methods
	 * ---------------------------------------------------------
	 */

	/**
	 * Reduce the size of the structure for fit to the size of the elements contain in the map
	 * @param removedIndex the slot of the pair just removed
	 */
	private void trimToSize (int removedIndex) {
		// if there are elements left
		if (this.nbElements > 0) {
			// skip the removed pair to reduce the size of the structures; null keys and values stay
			Object [] temp = new Object[this.nbElements];
			// keep the other keys of the nbElements + 1 slots used before the removal
			int keyPos = 0;
			for (int keyIdx = 0; keyIdx <= this.nbElements; keyIdx++) {
				if (keyIdx != removedIndex) {
					temp[keyPos] = this.keys[keyIdx];
					keyPos ++;
				}
			}
			this.keys = new Object[this.nbElements];
			System.arraycopy(temp, 0, this.keys, 0, this.nbElements);
			// keep the other values
			int valuePos = 0;
			for (int valueIdx = 0; valueIdx <= this.nbElements; valueIdx++) {
				if (valueIdx != removedIndex) {
					temp[valuePos] = this.values[valueIdx];
					valuePos ++;
				}
			}
			this.values = new Object[this.nbElements];
			System.arraycopy(temp, 0, this.values, 0, this.nbElements);
		} else {
			this.values = new Object[ENOVMap.buffer];
			this.keys = new Object[ENOVMap.buffer];
		}

	}

	/**
	 * retrieve the index of a key in the keys array
	 * @param key the key for which one we are searching the index
	 * @return the index of key -1 if there is no corresponding key
	 */
	private int getKeyIndex (Object key) {
		int result = -1;
		// Only the occupied slots are scanned. The stored key's equals is called with the
		// argument, and the first match wins; a null key matches null.
		for (int index = 0; index < this.nbElements; index++) {
			if (Objects.equals(this.keys[index], key)) {
				result = index;
				break;
			}
		}
		return result;
	}

	/**
	 * retrieve the index of a value in the values array
	 * @param value the value for which one we are searching the index
	 * @return the index of value -1 if there is no corresponding value
	 */
	private int getValueIndex (Object value) {
		int result = -1;
		for (int index = 0; index < this.nbElements; index++) {
			if (Objects.equals(this.values[index], value)) {
				result = index;
				break;
			}
		}
		return result;
	}
}
