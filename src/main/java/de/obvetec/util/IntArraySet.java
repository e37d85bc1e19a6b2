package de.obvetec.util;

import java.util.Arrays;

/**
 * Holds the set as a sorted prefix intArray[0..sortedCount) plus a small unsorted buffer of values
 * not yet merged in. A value is never in both parts, so cardinality() is simply the sum of the two
 * counts.
 */
public class IntArraySet extends AbstractIntSet {

	private static final int DEFAULT_OR_BUFFER_LENGTH = 256;

	// int[] intArray must always be sorted up to sortedCount!
	private int[] intArray;
	private int sortedCount = 0;
	private int unsortedCount = 0;
	// current maximum array length
	private int arrayLength = 8;
	// current unsorted array length
	private int unsortedLength = 4;
	// values not yet merged into intArray. it is created only, if needed!
	private int[] unsortedArray = null;
	/**
	 * Collects raw values between startOrBuffer() and endOrBuffer(). Duplicates are allowed here
	 * and are only removed in endOrBuffer().
	 */
	private int[] orBuffer = null;
	// current or buffer size
	private int orBufferSize = 0;
	
	public IntArraySet() {
		super();
		this.intArray = new int[this.arrayLength];
	}

	/**
	 * 
	 * @param arrayLength
	 *            initial array length. if <= 0 then 1 will be set.
	 */
	public IntArraySet(int arrayLength) {
		super();
		if (arrayLength <= 0) {
			arrayLength = 1;
		}
		this.arrayLength = arrayLength;
		this.intArray = new int[this.arrayLength];
	}

	/**
	 * Copies the start values, so later changes to the caller's array do not affect this set, and
	 * then sorts them, keeping a repeated value once.
	 */
	public IntArraySet(int[] startValues) {
		super();
		if ((startValues == null) || (startValues.length == 0)) {
			this.intArray = new int[this.arrayLength];
		} else {
			this.arrayLength = startValues.length;
			this.sortedCount = this.arrayLength;
			this.intArray = new int[this.arrayLength];
			System.arraycopy(startValues, 0, this.intArray, 0, this.arrayLength);
			Arrays.sort(this.intArray);
			int count = 1;
			for (int i = 1; i < this.sortedCount; i++) {
				if (this.intArray[i] != this.intArray[count - 1]) {
					this.intArray[count++] = this.intArray[i];
				}
			}
			this.sortedCount = count;
		}
	}

	/**
	 * The unsorted buffer is created lazily with the current unsortedLength.
	 */
	private synchronized int[] getUnsortedArray() {
		if (this.unsortedArray == null) {
			this.unsortedArray = new int[this.unsortedLength];
		}
		return this.unsortedArray;
	}

	/**
	 * Grows the sorted array fourfold when it is full (8 -> 32), so that intArray[sortedCount] can
	 * always be written afterwards.
	 */
	private synchronized void assureEnoughSpace() {
		// enough space?
		if (this.sortedCount >= this.arrayLength) {
			// no: create new
			this.arrayLength = this.arrayLength << 2; // 4 times as much
			int[] tmp = this.intArray;
			this.intArray = new int[this.arrayLength];
			// and copy from old
			copyArray(this.intArray, tmp, this.sortedCount);
		}
	}

	/**
	 * A value above the current maximum is appended without a search, which keeps ascending
	 * inserts cheap. Any other value already in the sorted part is ignored. Otherwise it goes to
	 * the unsorted buffer, which keeps the two parts disjoint.
	 */
	@Override
	public synchronized void add(int value) {
		this.assertModifiable();
		// highest int in sorted array?
		if ((this.sortedCount == 0) || (value > this.intArray[this.sortedCount - 1])) {
			// yes: nothing to search for, just enlarge sorted array if needed.
			assureEnoughSpace();
			this.intArray[this.sortedCount] = value;
			this.sortedCount++;
		} else {
			// look whether value is already in the sorted array
			int leftArrayIndex = getIndexInSortedArray(value, this.intArray, this.sortedCount);

			// not found:
			if (leftArrayIndex <= -1) {
				// must be added into unsortedArray. (because we prefer to merge
				// arrays not to fiddle around in one array.)
				this.appendToUnsorted(value);			
			}
		}
	}
	
	@Override
	public void add(IntSet v) {
		if(!(v instanceof IntArraySet)) {
			super.add(v);
		} else {
			IntArraySet v2 = (IntArraySet)v;
			// Merging first means v2's sorted prefix holds all of its values, so the loop below
			// sees every value, in ascending order.
			v2.mergeUnsortedToSorted();
			for(int i = 0; i < v2.sortedCount; i++) {
				this.add(v2.intArray[i]);
			}
		}
	}

	/**
	 * The linear duplicate check keeps the buffer free of repeats. The buffer is merged as soon as
	 * it reaches unsortedLength, so the write index stays below the buffer length.
	 */
	private synchronized void appendToUnsorted(int value) {
		// contained in unsorted array?
		if (this.unsortedCount != 0) {
			for (int i = 0; i < this.unsortedCount; i++) {
				if (value == this.unsortedArray[i]) {
					// yes: do nothing.
					return;
				}
			}
		}
		// no: add to unsortedArray
		this.getUnsortedArray()[this.unsortedCount] = value;
		this.unsortedCount++;
		// array full?
		if (this.unsortedCount >= this.unsortedLength) {
			// yes: merge!
			this.mergeUnsortedToSorted();
		}
	}

	/**
	 * The buffer values were checked as absent from the sorted part, so the merge gets disjoint
	 * inputs as mergeSortedArrays requires. The array length doubles until the combined count is
	 * strictly below it. Example: sorted 6 + unsorted 4 with length 8 gives 16. When no growth is
	 * needed, the merge runs in place from the back.
	 */
	private synchronized void mergeUnsortedToSorted() {
		if (this.unsortedCount != 0) {
			// sort unsorted array.
			Arrays.sort(this.unsortedArray, 0, this.unsortedCount); // sorts only 0..unsortedCount-1
			// merge it into a sorted array:
			int[] writeSortedTo = this.intArray;
			// not enough space?
			while ((this.unsortedCount + this.sortedCount) >= this.arrayLength) {
				// yes: at least two times the max length.
				// make intArray bigger and merge all right into
				// big array
				this.arrayLength = this.arrayLength << 1;
				writeSortedTo = new int[this.arrayLength];
			}
			this.sortedCount = mergeSortedArrays(
				writeSortedTo, this.intArray, this.sortedCount, 
				this.unsortedArray, this.unsortedCount);

			// After growing, the buffer length becomes half the new array length (16 -> 8). The
			// old buffer is dropped so the next one is created at that size.
			if (writeSortedTo != this.intArray) {
				// overwrite intArray with the new result!
				this.intArray = writeSortedTo;
				// and set the new unsorted Length to its half
				this.unsortedLength = this.arrayLength >> 1;
				this.unsortedArray = null;
			}
			this.unsortedCount = 0;
		}
	}

	/**
	 * Buffer order does not matter, so a hit in the unsorted part is replaced by the last buffer
	 * value instead of shifting. A hit in the sorted part shifts the tail left by one.
	 */
	@Override
	public boolean remove(int value) {
		this.assertModifiable();
		// contained in sorted array?
		int pos = getIndexInSortedArray(value, this.intArray, this.sortedCount);
		if (pos <= -1) {
			// no: but maybe in unsortedArray!
			for (int i = 0; i < this.unsortedCount; i++) {
				if (value == this.unsortedArray[i]) {
					// found it! remove:
					this.unsortedCount--;
					// and copy last number to it's place!
					this.unsortedArray[i] = this.unsortedArray[this.unsortedCount];
					return true;
				}
			}
			// not found at all! Nothing to remove!
			return false;
		}
		// decrement sorted array size
		this.sortedCount--;
		// remove from arr:
		if (pos >= sortedCount) {
			// it was the last one: merge the unsorted values in
			this.mergeUnsortedToSorted();
		} else {
			// move all in sorted behind one to the front!
			for (int i = pos; i<sortedCount; i++) {
				this.intArray[i] = this.intArray[i+1];
			}
		}
		return true;
	}

	/**
	 * The buffer grows fourfold until both fit. Example: 200 buffered + 100 new > 256 gives 1024.
	 * Both of v's parts are copied raw, and duplicates are left for endOrBuffer(). startOrBuffer()
	 * must have run so that orBuffer is non-null.
	 */
	private void appendToOrBuffer(IntArraySet v) {
		int len = this.orBuffer.length;
		int subCard = orBufferSize + v.cardinality();
		// guarantee that buffer is large enough:
		if (subCard > len) {
			while (subCard > len) {
				len = len << 2; // 4 times
			}
			int[] tmp = new int[len];
			copyArray(tmp, this.orBuffer, this.orBufferSize);
			this.orBuffer = tmp;
		}
		// copy directly:

		int[] tmp = v.intArray;
		int i = 0;
		while (i < v.sortedCount) {
			this.orBuffer[this.orBufferSize++] = tmp[i];
			i++;
		}

		tmp = v.unsortedArray;

		i = 0;
		while (i < v.unsortedCount) {
			this.orBuffer[this.orBufferSize++] = tmp[i];
			i++;
		}
	}

	@Override
	public void startOrBuffer() {
		super.startOrBuffer();
		this.orBuffer = new int[DEFAULT_OR_BUFFER_LENGTH];
		this.orBufferSize = 0;
	}

	/**
	 * This set's own values are added to the buffer, the buffer is sorted, and duplicates are
	 * compacted in place. i2 is the last unique slot. Example: [1,1,2,3,3] becomes [1,2,3] with i2
	 * = 2, so sortedCount = 3. The buffer then replaces intArray, and the unsorted part is
	 * discarded because its values are already in the buffer.
	 */
	@Override
	public void endOrBuffer() {
		super.endOrBuffer();
		// simply or it:
		if (this.orBufferSize != 0) {
			// append this.
			this.appendToOrBuffer(this); // just to have it merged properly.
			
			Arrays.sort(this.orBuffer, 0, this.orBufferSize);
			// remove duplicates in this sorted array.
			// overwrite them and stop on greater end-value!
			int i = 0;
			int i2 = 0;
			int prev = this.orBuffer[0];
			while (++i < this.orBufferSize) {
				int thisValue = this.orBuffer[i];
				if (prev != thisValue) {
					// only then move it:
					if (++i2 != i) {
						this.orBuffer[i2] = thisValue;
					}
					prev = thisValue;
				}
			}
			// the buffer becomes the new sorted array:
			this.intArray = this.orBuffer;
			// as i2 is the arrayIndex of the last set value, we add 1 to find sortedCount:
			this.sortedCount = i2 + 1;
			this.unsortedCount = 0;
			this.unsortedArray = null;
			this.arrayLength = this.intArray.length;
			this.unsortedLength = this.arrayLength >> 1;
			// and no or buffering anymore here:
			this.orBuffer = null;
		}
	}

	/**
	 * v must be an IntArraySet because of the cast. When this set is empty, that's values are
	 * copied, and that's array length is adopted whenever it differs.
	 */
	@Override
	protected synchronized void optimizedOr(IntSet v) {
		this.assertModifiable();
		IntArraySet that = (IntArraySet) v;
		// if that has no elements then there is nothing to do.
		if (that.cardinality() == 0) {
			return;
		}

		if (this.orBufferActive) {
			// collect in the or buffer, merged on endOrBuffer()
			this.appendToOrBuffer(that);
		} else {
			// Both unsorted parts must be merged first, since the OR variants below read only the
			// sorted prefixes.
			this.mergeUnsortedToSorted();
			that.mergeUnsortedToSorted();
			// if this is empty just do simple copy!
			if (this.cardinality() == 0) {
				if (this.arrayLength != that.arrayLength) {
					this.arrayLength = that.arrayLength;
					this.intArray = new int[this.arrayLength];
				}
				this.sortedCount = that.sortedCount;
				copyArray(this.intArray, that.intArray, this.sortedCount);
			} else {
				fasterOr(that);
			}
		}
	}

	/**
	 * Runs in place when both counts fit into the current array, otherwise it falls back to oldOr.
	 * Both sets are non-empty here. The first pass counts the common values from the top. The
	 * second pass writes from the back into the final slots, so newIndex never drops below
	 * thisIndex and unread values of this are never overwritten. Example: [1,3,5] OR [2,3,6] gives
	 * equals = 1, sortedCount = 5 and [1,2,3,5,6].
	 */
	private void fasterOr(IntArraySet that) {
		// is there enough space to make it in "fast mode" consisting of:
		// 1. find doublets while simulating concatinating.
		// 2. remove them while concatinating
		int maxNewCount = (sortedCount + that.sortedCount);
		if (maxNewCount <= arrayLength) {
			int oldCount = sortedCount;
			
			int thisIndex = oldCount - 1;
			int thatIndex = that.sortedCount - 1;
			
			int thisInt = intArray[thisIndex];
			int thatInt = that.intArray[thatIndex];
			int equals = 0;
			
			// count equals:
			while (true) {
				if(thisInt > thatInt) {
					if(thisIndex == 0) {
						break;
					}
					thisIndex--;
					thisInt = intArray[thisIndex];
				} else if(thisInt == thatInt){
					equals++;
					// step back in both
					if((thisIndex == 0) || (thatIndex == 0)) {
						break;
					}
					thisIndex--;
					thisInt = intArray[thisIndex];
					thatIndex--;
					thatInt = that.intArray[thatIndex]; 
				} else { //this is smaller:
					if(thatIndex == 0) {
						break;
					}
					thatIndex--;
					thatInt = that.intArray[thatIndex];
				}
			}
			sortedCount = oldCount + that.sortedCount - equals;

			int newIndex = sortedCount - 1;
			thisIndex = oldCount - 1;
			thatIndex = that.sortedCount - 1;
			thisInt = intArray[thisIndex];
			thatInt = that.intArray[thatIndex];

			// reverse concat:
			while (true) {
				// if biggest of "this" is bigger than biggest of "that"...
				if (thisInt > thatInt) {
					// concat into new position
					intArray[newIndex--] = thisInt;
					// ...and select next biggest of this
					if(thisIndex == 0) {
						// all from that fill the rest at beginning.
						copyArray(intArray, that.intArray, thatIndex+1);
						break;
					}
					thisInt = intArray[--thisIndex];
				} else {
					// both same:
					if (thisInt == thatInt) {
						// concat into new position
						intArray[newIndex--] = thisInt;
						if(thatIndex == 0) {
							break;
						}
						// ...both selected next biggest
						if(thisIndex == 0) {
							// just copy the rest at beginning!
							copyArray(intArray, that.intArray, thatIndex);
							break;
						}
						thisInt = intArray[--thisIndex];
						thatInt = that.intArray[--thatIndex];
					} else {
						// concat into new position
						intArray[newIndex--] = thatInt;
						// ...and select next biggest of that
						if(thatIndex == 0) {
							break;
						}
						thatInt = that.intArray[--thatIndex];
					}
				}
			}
			// done!!!
		} else {
			oldOr(that);
		}
	}
	
	/**
	 * Merges forward into a new array whose length doubles until both fit (8 with 6 + 5 values
	 * gives 16). A value present in both sets is written only once.
	 */
	private void oldOr(IntArraySet that) {
		int thisIndex = 0;
		int thatIndex = 0;
		int thisInt = 0;
		int thatInt = 0;
		// as we select smallest - of both sets - first and
		// both arrays are sorted, we can easily find doublets
		// during filling new destination array.
		int[] theThisArray = this.intArray;
		int thisCount = this.sortedCount;
		// enlarge until both fit:
		while ((this.sortedCount + that.sortedCount) > this.arrayLength) {
			this.arrayLength = this.arrayLength << 1;
		}
		this.intArray = new int[this.arrayLength];

		this.sortedCount = 0;

		thisInt = theThisArray[thisIndex];
		while (true) {
			// nothing left in that?
			if (thatIndex >= that.sortedCount) {
				// just take up next of this!
				for (int i = thisIndex; i < thisCount; i++) {
					this.intArray[this.sortedCount++] = theThisArray[i];
				}
				// done!
				break;
			}

			thatInt = that.intArray[thatIndex];
			// which is smaller?
			if (thisInt > thatInt) { // this is greater!
				this.intArray[this.sortedCount++] = thatInt;

				// go on with that's number
				thatIndex++;
			} else {
				if (thisInt == thatInt) {
					// same! skip it in that.
					thatIndex++;
				}
				// this and that might be equal, or this is smaller.
				// in both cases take this:
				this.intArray[this.sortedCount++] = thisInt;

				thisIndex++;
				// increment to next
				if (thisIndex >= thisCount) {
					// were done with this. but maybe that still has stuff!
					for (int i = thatIndex; i < that.sortedCount; i++) {
						intArray[this.sortedCount++] = that.intArray[i];
					}
					break;
				}
				thisInt = theThisArray[thisIndex];
				// continue for next
			}
		}
	}

	/**
	 * Works in place: the write index sortedCount never passes thisIndex, so each value of this is
	 * read before its slot can be overwritten. An empty that clears this, and an empty this stays
	 * empty.
	 */
	@Override
	public synchronized void optimizedAnd(IntSet v) {
		this.assertModifiable();
		IntArraySet that = (IntArraySet) v;
		// if either that or this has no elements then there is
		// nothing but an empty set as result. nothing but clearing.
		if (that.cardinality() == 0) {
			this.sortedCount = this.unsortedCount = 0;
			return;
		} else if (cardinality() == 0) {
			return;
		}

		this.mergeUnsortedToSorted();
		that.mergeUnsortedToSorted();

		int thisIndex = 0;
		int thatIndex = 0;
		int thisInt = 0;
		int thatInt = 0;
		// as we select smallest - of both sets - first and
		// both arrays are sorted, we can easily find doublets
		// during filling new destination array.
		int thisCount = this.sortedCount;

		// will be 0 at first!
		this.sortedCount = 0;

		thisInt = this.intArray[thisIndex];
		while (true) {
			// nothing left in that?
			if (thatIndex >= that.sortedCount) {
				// no more needed:
				break;
			}

			thatInt = that.intArray[thatIndex];
			// which is smaller?
			if (thisInt > thatInt) { // this is greater!
				// thatInt is not contained in this: go on with that's next number
				thatIndex++;
			} else {
				if (thisInt == thatInt) {
					// this and that are equal.
					// only then add this!
					this.intArray[this.sortedCount++] = thisInt;
					thatIndex++;
				}

				// if thisInt == thatInt -> take
				// if thisInt < thatInt -> do not take
				// easy summary: take only if equal!
				// increment to next
				if (++thisIndex >= thisCount) {
					// were done with this. that might contain more, but
					// we don't care!
					break;
				}
				thisInt = this.intArray[thisIndex];
				// continue for next
			}
		}
	}

	/**
	 * Works in place on the same condition as optimizedAnd, since values are kept in their order
	 * and the write index never passes the read index. If either set is empty, this set is left
	 * unchanged.
	 */
	@Override
	public synchronized void optimizedAndNot(IntSet v) {
		this.assertModifiable();
		IntArraySet that = (IntArraySet) v;
		// if either that or this has no elements then this stays
		// unchanged. just cancel.
		if (that.cardinality() == 0) {
			return;
		} else if (cardinality() == 0) {
			return;
		}

		this.mergeUnsortedToSorted();
		that.mergeUnsortedToSorted();

		int thisIndex = 0;
		int thatIndex = 0;
		int thisInt = 0;
		int thatInt = 0;
		// as we select smallest - of both sets - first and
		// both arrays are sorted, we can easily find doublets
		// during filling new destination array.
		int thisCount = this.sortedCount;

		// will be 0 at first!
		this.sortedCount = 0;

		thisInt = this.intArray[thisIndex];
		// until "this" has any other entries!
		while (true) {
			// nothing left in that?
			if (thatIndex >= that.sortedCount) {
				// add all from this to this!
				for (int i = thisIndex; i < thisCount; i++) {
					this.intArray[this.sortedCount++] = this.intArray[i];
				}
				// done!
				break;
			}

			thatInt = that.intArray[thatIndex];
			// which is smaller?
			if (thisInt > thatInt) { // this is greater!
				// thatInt is not contained in this. go on with that's next:
				thatIndex++;
			} else {
				if (thisInt == thatInt) {
					// remember in-place arithmetics!!!
					// this and that are equal: do not take.
					thatIndex++;
				} else {
					// thisInt < thatInt -> just take into this!
					this.intArray[this.sortedCount++] = thisInt;
				}

				// if thisInt == thatInt -> do not take
				// if thisInt < thatInt -> take
				// increment to next
				if (++thisIndex >= thisCount) {
					// were done with this. no more to "AND NOT" with!
					break;
				}
				// continue for next
				// with next this-Int:
				thisInt = this.intArray[thisIndex];
			}
		}
	}

	/**
	 * When this is empty, the result is a copy of that, and the array is replaced only if it is
	 * too small. Otherwise the merge writes to a new array, dropping every value found in both
	 * sets.
	 */
	@Override
	public synchronized void optimizedXor(IntSet v) {
		this.assertModifiable();
		IntArraySet that = (IntArraySet) v;
		// if that has no elements then there is nothing to do.
		if (that.cardinality() == 0) {
			return;
		}

		this.mergeUnsortedToSorted();
		that.mergeUnsortedToSorted();

		if (this.cardinality() == 0) {
			// no xor - just simply copy (all in that is missing in this)
			if (this.arrayLength < that.arrayLength) {
				this.arrayLength = that.arrayLength;
				this.intArray = new int[this.arrayLength];
			}
			this.sortedCount = that.sortedCount;
			copyArray(this.intArray, that.intArray, this.sortedCount);
		} else {
			// sadly we have to do a real xor now:
			int thisIndex = 0;
			int thatIndex = 0;
			int thisInt = 0;
			int thatInt = 0;
			// as we select smallest - of both sets - first and
			// both arrays are sorted, we can easily find doublets
			// during filling new destination array.
			int[] theThisArray = this.intArray;
			int thisCount = this.sortedCount;
			// enlarge until both fit:
			while ((this.sortedCount + that.sortedCount) > this.arrayLength) {
				this.arrayLength = this.arrayLength << 1;
			}
			this.intArray = new int[this.arrayLength];

			this.sortedCount = 0;

			thisInt = theThisArray[thisIndex];
			while (true) {
				// are we beyond that's size?
				if (thatIndex >= that.sortedCount) {
					// just take up all missing from this only!
					for (int i = thisIndex; i < thisCount; i++) {
						this.intArray[this.sortedCount++] = theThisArray[i];
					}
					// done!
					break;
				}

				thatInt = that.intArray[thatIndex];
				// which is smaller?
				if (thisInt > thatInt) { // this is greater!
					this.intArray[this.sortedCount++] = thatInt;

					// go on with that's number
					thatIndex++;
				} else {
					if (thisInt == thatInt) {
						// equal!
						thatIndex++;
					} else {
						// else this has to be inserted!!!
						this.intArray[this.sortedCount++] = thisInt;
					}

					// if thisInt == thatInt -> do not take
					// if thisInt < thatInt -> take
					// easy summary: take only if NOT equal!

					thisIndex++;
					// increment to next
					if (thisIndex >= thisCount) {
						// were done with this. but maybe that still has stuff!
						// still contained in that?
						for (int i = thatIndex; i < that.sortedCount; i++) {
							this.intArray[this.sortedCount++] = that.intArray[i];
						}
						break;
					}
					thisInt = theThisArray[thisIndex];
					// continue for next
				}
			}
		}
	}

	@Override
	public int cardinality() {
		return (this.sortedCount + this.unsortedCount);
	}

	/**
	 * Merges before searching, so a lookup may reorganise the internal arrays.
	 */
	@Override
	public synchronized boolean contains(int v) {
		// no sequential search in unsortedArray - that is not "fast"!!!
		this.mergeUnsortedToSorted();
		
		int pos = getIndexInSortedArray(v, this.intArray, this.sortedCount);
		
		return (pos > -1);
	}

	/**
	 * returns index, if found. otherwise -1. Array must be sorted!
	 */
	private static int getIndexInSortedArray(int v, int[] intArray, int count) {
		int searchInt = v;
		// binary search on sorted array:
		int index;
		int distortion;
		// current search position
		int where = 0;
		// if the set is empty...
		if (count == 0) {
			// ...nothing can be found
			return -1;
		}
		// first element?
		if (intArray[where] == searchInt) {
			return where;
		}
		// start at the highest power of two below count
		int halfLength = 1;
		while (halfLength < count) {
			halfLength = halfLength << 1;
		}
		halfLength = halfLength >> 1;
		where = halfLength;
		distortion = where >> 1;
		
		
		// while steps are left:
		while (distortion != 0) {
			// still in set?
			if ((where >= count) || (searchInt < intArray[where])) {
				// continue on left side
				where = where - distortion;
			} else {
				// found it?
				if (searchInt == intArray[where]) {
					// great!
					return where;
				}
				// and continue on right side
				where = where + distortion;
			}
			distortion = distortion >> 1;
		}

		// last position left: check it!
		if ((where < count) && (intArray[where] == searchInt)) {
			return where;
		}
		// found nothing!
		return -1;
	}

	/**
	 * Returns an ascending copy of exactly cardinality() values.
	 */
	@Override
	public int[] toArray() {
		this.mergeUnsortedToSorted();
		int[] result = new int[this.sortedCount];
		copyArray(result, this.intArray, this.sortedCount);
		return result;
	}

	/**
	 * Merges first so that copying the sorted prefix captures every value. The clone gets the same
	 * capacity.
	 */
	@Override
	public Object clone() {
		// minimize distortions before!
		this.mergeUnsortedToSorted();
		IntArraySet result = new IntArraySet(this.arrayLength);
		result.sortedCount = this.sortedCount;
		copyArray(result.intArray, this.intArray, this.sortedCount);
		return result;
	}

	/**
	 * Compares this set's sorted values pairwise by index after both sets are merged.
	 */
	@Override
	synchronized boolean optimizedEquals(IntSet v) {
		IntArraySet that = (IntArraySet) v;
		this.mergeUnsortedToSorted();
		that.mergeUnsortedToSorted();

		for (int i = 0; i < this.sortedCount; i++) {
			if (this.intArray[i] != that.intArray[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges the sorted arrays arr1 and arr2 from the back to the front into
	 * resultArray, which may be arr1 itself. Both arrays must not share values.
	 * 
	 * @return the number of values in resultArray
	 */
	private static int mergeSortedArrays(int[] resultArray, int[] arr1, int arrLen1, 
			int[] arr2, int arrLen2) {
		int resultArrayIndex = arrLen1 + arrLen2 - 1;
		int arr1Index = arrLen1 - 1;
		int arr2Index = arrLen2 - 1;
		
		// if there is nothing in arr2:
		if (arr2Index < 0) {
			// just copy all of arr1 to the beginning.
			if (resultArray != arr1) {
				copyArray(resultArray, arr1, arrLen1);
			}
			return arrLen1;
		}
			
		if(arr1Index >= 0) {
			int arr2Value = arr2[arr2Index];
			int arr1Value = arr1[arr1Index];

			while (true) {			
				if (arr2Value > arr1Value) {
					// take the value of arr2
					resultArray[resultArrayIndex--] = arr2Value;
					if(--arr2Index >= 0) {
						arr2Value = arr2[arr2Index];
						continue;
					}
					// arr2 is done: the rest of arr1 belongs to the beginning
					if (arr1Index != resultArrayIndex) {
						throw new RuntimeException("target index and to array index are not equal");
					}
					if (resultArray != arr1) {
						copyArray(resultArray, arr1, arr1Index + 1);
					}
				} else {
					// take the value of arr1
					resultArray[resultArrayIndex--] = arr1Value;
					if (--arr1Index >= 0) {
						arr1Value = arr1[arr1Index];
						continue;
					}
					// arr1 is done: the rest of arr2 belongs to the beginning
					if (arr2Index != resultArrayIndex) {
						throw new RuntimeException("target index and from array index are not equal");
					}
					copyArray(resultArray, arr2, arr2Index + 1);
				}
				break;
			} // end while
			return arrLen1 + arrLen2;
		}

		// arr1 is empty: just take arr2
		copyArray(resultArray, arr2, arrLen2);
		return arrLen2;
	}

	/**
	 * Zeroes the whole array but keeps its capacity.
	 */
	@Override
	public synchronized void clear() {
		this.assertModifiable();
		for(int i = 0; i < arrayLength; i++) {
			intArray[i] = 0;
		}
		this.unsortedArray = null;
		this.sortedCount = 0;
		this.unsortedCount = 0;
	}

	/**
	 * Copies indices length-1 down to 0. A length of 0 or less copies nothing.
	 */
	private static void copyArray(int[] to, int[] from, int length) {
		while (length > 0) {
			length--;
			to[length] = from[length];
		}
	}
		
	public static void main(String[] args) {
		testCase(0);
		testCase(1);
	}
	
	private static void testCase(int type) {
		IntSet setA = getIntSet(type);
		IntSet setB = getIntSet(type);
		IntSet setC = getIntSet(type);

		System.out.println(setA.getClass());

		setA.add(6);
		setA.add(7);
		setA.add(2);
		setA.add(3);
		setA.add(5);
		
		System.out.println("size A = " + setA.cardinality());
		
		setB.add(1);
		setB.add(4);
		setB.add(8);

		setC.add(1);
		setC.add(5);
		setC.add(8);
		setC.add(9);
		setC.add(10);

		
		setA.or(setB);
		setC.or(setB);
		
		System.out.println("size A = " + setA.cardinality());
		System.out.println("size B = " + setB.cardinality());
		System.out.println("size C = " + setC.cardinality());

		setC.or(setA);
		
		System.out.println("size C = " + setC.cardinality());
	}

	/**
	 * Type 0 gives an IntBitSet, and any other type gives an IntArraySet.
	 */
	private static IntSet getIntSet(int type) {
		AbstractIntSet set;
		switch(type) {
			case 0:  set = new IntBitSet(); break;
			default: set = new IntArraySet(); 
		}
		return set;
	}

}
