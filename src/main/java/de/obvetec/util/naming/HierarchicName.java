package de.obvetec.util.naming;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Hierarchic name is a string with prefix '/' means that the name is absolute otherwise the name is relative
 * to a parent. ".." names the parent of the current name.
 * 
 * E.g.: "/event/trigger" specifies an hierarchic absolute name
 *       "../subTree"     specifies an hierarchic relative name with parent named by ".." and a 
 *                        sub node named by "subTree"
 * 
 * A name element may carry an array index, given as the following name part, e.g. "event/line/4/trigger/2".
 * A plain number is an absolute index, a number with prefix '+' or '-' is an index relative to its context,
 * an empty part ("line/") marks the definition of an array element and "*" stands for all array elements.
 *
 */
public class HierarchicName {
	
	/**
	 * Markers stored with isRelativeIndex false; real absolute indexes are >= 0, relative indexes
	 * may be any int.
	 */
	private static final int ARRAY_ALL_ELEMENTS = -2;
	private static final int ARRAY_DEFINITION = -1;
	private static final String DELIMITER = "/";

	private static class Element implements Cloneable {
		boolean isArray = false;
		boolean isRelativeIndex = true;
		int arrayIndex = 0;
		String name;
		
		public Element(Element element) {
			this.name = element.name;
			this.isArray = element.isArray;
			this.isRelativeIndex = element.isRelativeIndex;
			this.arrayIndex = element.arrayIndex;
		}

		public Element(String localName) {
			this.name = localName;
		}

		@Override
		protected Element clone() {
			try {
				return (Element) super.clone();
			} catch (CloneNotSupportedException ignore) {
				// CLONE is supported
				logger.error(ignore.getMessage(), ignore);
				throw new RuntimeException(ignore);
			}
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * @return array index but an array element must be checked before (isArray())
		 */
		int getIndex() {
			return this.arrayIndex;
		}
		
		boolean isArray() {
			return this.isArray;
		}
		
		void setArrayIndex(int index, boolean relative) {
			this.isArray = true;
			this.isRelativeIndex = relative;
			this.arrayIndex = index;
		}

		/** takes over the index of the given element; a relative index of the given element is added as offset */
		void setArrayIndex(Element element) {
			if (isArray || element.isArray) {
				this.isArray = true;
				if (element.isRelativeArrayIndex()) {
					// A definition element has no index to add to, so it restarts as relative 0;
					// "line/" with offset +2 gives "line/+2".
					if (isDefinitionArrayElement()) {
						HierarchicName.logger.warn("changed definition name to relative index name");
						this.isRelativeIndex = true;
						this.arrayIndex = 0;
					}
					this.arrayIndex += element.arrayIndex;
					if (!isRelativeIndex && this.arrayIndex < 0) {
						HierarchicName.logger.warn("absolute index in HierarchicName is less then 0");
					}
				} else {
					// An absolute index, including the definition and all-elements markers,
					// replaces the current one.
					this.arrayIndex = element.arrayIndex;
					this.isRelativeIndex = false; 
				}
			} else {
				throw new IllegalStateException("elements are not array elements");
			}
		}
		
		@Override
		public String toString() {
			return toString(DELIMITER);
		}
		
		public String toString(String delimiter) {
			if (isArray) {
				StringBuilder sb = new StringBuilder(name);
				sb.append(delimiter);
				// A definition element prints as "name/" with an empty index part.
				if (!isDefinitionArrayElement()) {
					if (isAllArrayElements()) {
						sb.append('*');
					} else {
						// A non-negative relative index gets '+' so parsing the string again keeps
						// it relative; a negative one already carries '-'. Relative 0 prints as
						// "+0".
						if (isRelativeArrayIndex() && arrayIndex>=0) {
							sb.append('+');
						}
						sb.append(arrayIndex);
					}
				}
				return sb.toString();
			} else {
				return name;
			}
		}
		
		@Override
		public int hashCode() {
			// Uses the name only, which stays consistent with equals since equal elements have
			// equal names.
			return name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof Element) {
				Element elem = (Element)obj;
				
				if (name.equals(elem.name) && isArray == elem.isArray) {
					if (isArray) {
						if ((arrayIndex == elem.arrayIndex) && (isRelativeIndex == elem.isRelativeIndex)) {
							result = true;
						}
					} else {
						result = true;
					}
				}
			}
			return result;
		}
		
		/** is an absolute index */
		private boolean isAbsoluteArrayIndex() {
			// Excludes the negative markers, which are also stored as non-relative.
			return !isRelativeIndex && arrayIndex >= 0;
		}

		/** is a relative index */
		private boolean isRelativeArrayIndex() {
			return isRelativeIndex;
		}

		/** is an array in the definition of the name element (without a concrete index) */
		private boolean isDefinitionArrayElement() {
			return !isRelativeIndex && arrayIndex == ARRAY_DEFINITION;
		}

		/** is an array containing all elements */
		private boolean isAllArrayElements() {
			return !isRelativeIndex && arrayIndex == ARRAY_ALL_ELEMENTS;
		}
	}
	
	/**
	 * Absolute with no elements: prints as "/", and the base and local name accessors fail on it
	 * for lack of an element.
	 */
	public static final HierarchicName ROOT = new HierarchicName(true);
	
	private static final String PARENT_NAME = "..";

	private static final ErrorLogger logger = ErrorLogger.getLogger(HierarchicName.class);

	private final boolean isAbsolute;

	/** all name elements of this name, from the base name at startIndex to the local name at endIndex-1 */
	private final Element[] names;

	/** name array start element */
	private final int startIndex;

	/** the exclusive end of the used part of the name array */ 
	private final int endIndex;
	
	private HierarchicName(boolean isAbsolute, Element... names) {
		super();
		this.isAbsolute = isAbsolute;
		this.startIndex = 0;
		endIndex = names.length;
		this.names = new Element[endIndex];
		System.arraycopy(names, 0, this.names, 0, 	endIndex);
	}
	
	public HierarchicName(HierarchicName parentName, String localName) {
		if (parentName == null) {
			// absolute name!
			this.isAbsolute = true;
			names = new Element[1];
			names[0] = new Element(localName);
			startIndex = 0;
			endIndex = 1;
		} else {
			isAbsolute = parentName.isAbsolute;
			startIndex = 0;
			endIndex = parentName.depth() + 1;
			names = new Element[endIndex];
			// Element references are copied, not the elements; only the new local element is
			// unshared, which is why the index constructors below may change it.
			System.arraycopy(parentName.names, parentName.startIndex, names, 0, parentName.depth());
			names[endIndex-1] = new Element(localName);
		}
	}

	public HierarchicName(HierarchicName parentName, String localName, int index, boolean isRelativeIndex) {
		this(parentName, localName);
		names[endIndex-1].setArrayIndex(index, isRelativeIndex);
	}
	
	public HierarchicName(HierarchicName parentName, String localName, boolean isArrayMember) {
		this(parentName, localName);
		if (isArrayMember) {
			names[endIndex-1].setArrayIndex(ARRAY_DEFINITION, false);
		}
	}

	public HierarchicName(String nameString) {
		this(nameString, DELIMITER);
	}
	
	/** creates an name with an absolute index */
	public HierarchicName(String nameString, int absoluteIndex) {
		this(nameString, DELIMITER);
		names[endIndex-1].setArrayIndex(absoluteIndex, false);
	}
	
	public static HierarchicName createHierarchicNameWithIndex(HierarchicName name, int absoluteIndex) {
		// Cloned first so the index change does not reach the elements of name.
		HierarchicName newName = name.clone();
		newName.names[newName.endIndex-1].setArrayIndex(absoluteIndex, false);
		return newName;
	}

	public HierarchicName(String nameString, String delim) {
		if (nameString.startsWith(delim)) {
			isAbsolute = true;
			nameString = nameString.substring(delim.length());
		} else {
			isAbsolute = false;
		}
		String[] nameStrings = Strings.splitToArray(nameString, delim);
		this.startIndex = 0;
		this.names = fillElements(nameStrings);
		this.endIndex = names.length;
	}

	private Element[] fillElements(String[] nameStrings) {
		List<Element> elements = new ArrayList<Element>(nameStrings.length);
		Element lastElement = null;
		for (String nameString : nameStrings) {
			if (Strings.isEmpty(nameString)) {
				// An index part must follow a name part; a leading empty, "*" or numeric part
				// finds lastElement still null here.
				lastElement.setArrayIndex(ARRAY_DEFINITION, false);
			} else if ("*".equals(nameString)) {
				lastElement.setArrayIndex(ARRAY_ALL_ELEMENTS, false);
			} else {
				try {
					// Any part that does not parse as an int becomes a new name element, so "4"
					// indexes the preceding element while "4a" is a name. "-1" is relative -1,
					// "+2" relative 2, "3" absolute 3.
					char firstChar = nameString.charAt(0);
					boolean isRelative = (firstChar == '-') || (firstChar=='+');
					int arrayIndex;
					if (firstChar == '+') {
						arrayIndex = Integer.parseInt(nameString.substring(1));
					} else {
						arrayIndex = Integer.parseInt(nameString);
					}
					lastElement.setArrayIndex(arrayIndex, isRelative);
				} catch (NumberFormatException e) {
					lastElement = new Element(nameString);
					elements.add(lastElement);
				}
			}
		}
		return elements.toArray(new Element[elements.size()]);
	}
	
	private HierarchicName(HierarchicName original, int startIndex, int endIndex) {
		// A sub-name is absolute only when it starts at the first element; it shares the names
		// array, so its elements are the same objects as the original's.
		this.isAbsolute = startIndex == 0 && original.isAbsolute;
		this.names = original.names;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}
	
	@Override
	public String toString() {
		return toString(DELIMITER);
	}

	public String toString(String delim) {
		StringBuilder result = new StringBuilder(isAbsolute ? delim : "");
		// Also covers negative depth, e.g. the parent name of a zero-depth name.
		if (endIndex <= startIndex) {
			return result.toString();
		} else {
			result.append(names[startIndex].toString(delim));
			for (int i=startIndex+1; i<endIndex; i++) {
				result.append(delim);
				result.append(names[i].toString(delim));			
			}
			return result.toString();
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		// A String is compared with toString(), so a name can equal "/a/b" though String.equals
		// never returns true the other way.
		if (obj instanceof String) {
			isEqual = toString().equals(obj);
		} else if (obj instanceof HierarchicName) {
			HierarchicName compareName = (HierarchicName) obj;
			if (depth() == compareName.depth()) {
				// The same view of the same array only needs the absolute flag compared.
				if (names == compareName.names && startIndex == compareName.startIndex && endIndex == compareName.endIndex) {
					isEqual = isAbsolute == compareName.isAbsolute;
				} else {
					for (int i=0, depth=depth(); i < depth; i++) {
						if (!names[startIndex + i].equals(compareName.names[compareName.startIndex + i])) {
							return isEqual;
						}
					}
					isEqual = isAbsolute == compareName.isAbsolute;
				}
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		if (depth() == 0) {
			return 0;
		} else {
			// Equal names have equal depth and an equal last element name, so this agrees with
			// equals between names.
			return depth() + names[endIndex-1].hashCode();
		}
	}
	
	public int depth() {
		return endIndex-startIndex;
	}

	public String getBaseName() {
		return names[startIndex].getName();
	}
	
	public boolean baseIsArray() {
		return names[startIndex].isArray();
	}
	
	/** finds one element as array in this name */
	public boolean hasArrayElements() {
		for (int i=startIndex; i < endIndex; i++) {
			if (names[i].isArray()) {
				return true;
			}
		}
		return false;
	}
	
	public int getBaseIndex() {
		return names[startIndex].getIndex();
	}
	
	public Integer getLastArrayIndex() {
		for (int i=endIndex; i-- > startIndex; ) {		// Note: loop works even if endIndex <= startIndex!
			if (names[i].isArray()) {
				return names[i].getIndex();
			}
		}
		return null;
	}
	
	public boolean isBaseDefinitionName() {
		return names[startIndex].isDefinitionArrayElement();
	}
	
	public boolean isBaseAllElementsName() {
		return names[startIndex].isAllArrayElements();
	}

	public String getLocalName() {
		return names[endIndex-1].getName();
	}
	
	public HierarchicName getTailFromBase() {
		return (depth() <= 1) ? null : new HierarchicName(this, startIndex+1, endIndex);
	}
	
	public HierarchicName getParentName() {
		return new HierarchicName(this, startIndex, endIndex-1);
	}
	
	public HierarchicName getHeadName() {
		return new HierarchicName(this, startIndex, startIndex+1);
	}
	
	public boolean isAbsoluteName() {
		return isAbsolute;
	}
	
	public HierarchicName append(HierarchicName tailName) {
		if (tailName == null) {
			return this;
		}
		// The elements of both names are shared, not copied; the result keeps the absolute flag of
		// this name.
		Element newElements[] = new Element[depth() + tailName.depth()];
		System.arraycopy(names, startIndex, newElements, 0, depth());
		System.arraycopy(tailName.names, tailName.startIndex, newElements, depth(), tailName.depth());
		return new HierarchicName(this.isAbsolute, newElements);
	}

	public HierarchicName makeAbsoluteName(HierarchicName referredName) {
		if (!referredName.isAbsolute) {
			// A relative referred name is resolved against the parent of this name, so "x" names a
			// sibling and ".." climbs one level further.
			HierarchicName newName = getParentName();
			for (int i=referredName.startIndex; i < referredName.endIndex; i++) {
				newName = newName.appendElement(referredName.names[i]);
			}
			referredName = newName;
		}
		// Indexes are only resolved when this name has at least one absolute array index.
		if (getNextAbsoluteArrayElement(0)>=0) {
			// make base name with relative array indexes!
			return makeAbsoluteIndexName(referredName);
		} else {
			return referredName;
		}
	}

	private HierarchicName appendElement(Element nameElement) {
		if (PARENT_NAME.equals(nameElement.name)) {
			if (this.depth() == 0) {
				throw new IllegalStateException("cannot go back on root level");
			}
			if (nameElement.isArray) {
				// Elements are shared between names built by append, sub-names and the parent
				// constructor, so the last element is cloned before its index changes; e.g.
				// current ".../trigger/3" with "../+1" yields ".../trigger/4".
				Element newElement = names[endIndex-1].clone();
				newElement.setArrayIndex(nameElement);
				return getParentName().appendAbsoluteElement(newElement);
			} else {
				return getParentName();
			}
		} else {
			return appendAbsoluteElement(nameElement);
		}
	}

	private HierarchicName appendAbsoluteElement(Element newElement) {
		Element newElements[] = new Element[depth() + 1];
		System.arraycopy(names, startIndex, newElements, 0, depth());
		newElements[newElements.length-1] = newElement;
		return new HierarchicName(this.isAbsolute, newElements);
	}

	/** makes an absolute indexed name from a referred name with relative or definition indexes,
	 * taking the array indexes from this name, like:
	 * this name parameter/line1/trigger/3/param2 and referred name parameter/line1/trigger/-1/param1
	 * produces parameter/line1/trigger/2/param1 
	 * 
	 * @param referredName the referred name whose indexes are resolved
	 * @return absolute indexed name
	 */
	private HierarchicName makeAbsoluteIndexName(HierarchicName referredName) {
		// Works on a deep copy because the referred name's elements may be shared with other names
		// and are changed in place below.
		HierarchicName newName = referredName.clone();
		if (!this.isAbsolute) {
			throw new IllegalStateException("this name must be an absolute name");
		}
		if (!referredName.isAbsolute) {
			throw new IllegalStateException("referred relative indexed name must be an absolute name");
		}
		int referredIndex = -1;
		for (int baseIndex = -1;;) {
			// Pairs the n-th non-absolute array element of the referred name with the n-th array
			// element of this name, both counted from their own startIndex. An all-elements index
			// in the referred name is paired but left as it is.
			referredIndex = newName.getNextNotAbsoluteArrayElement(referredIndex+1);
			if (referredIndex < 0) {
				break;
			}
			Element relativeElement = newName.getNameElement(referredIndex);
			baseIndex = this.getNextArrayElement(baseIndex+1);
			if (baseIndex < 0) {
				// When this name has no more array elements, the remaining referred indexes stay
				// unresolved.
				return newName;
			}
			Element baseElement = getNameElement(baseIndex);
			if (baseElement.isAbsoluteArrayIndex()) {
				if (relativeElement.isDefinitionArrayElement()) {
					relativeElement.setArrayIndex(baseElement.getIndex(), false);			
				} else if (relativeElement.isRelativeArrayIndex()) {
					relativeElement.setArrayIndex(baseElement.getIndex() + relativeElement.getIndex(), false);			
				}
			} else {
				throw new IllegalStateException("Index at position " + baseIndex + " in " + this.toString() + " must be absolute");
			}
		}
		return newName;
	}

	/** Creates a copy of the referred definition name whose not absolute array indexes are replaced
	 * by indexes relative to the array elements of this name. Absolute or all-element indexes of this
	 * name make the referred element refer to all array elements.
	 */
	public HierarchicName createIndexReference(HierarchicName referredDefinitionName) {
		HierarchicName newName = referredDefinitionName.clone();
		int referredIndex = -1;
		// The local name of this name is left out; only the indexes of its ancestors are carried
		// over.
		for (int i=this.startIndex; i < this.endIndex-1; i++) {
			Element name = this.names[i];
			if (name.isArray) {
				referredIndex = newName.getNextNotAbsoluteArrayElement(referredIndex+1);
				if (referredIndex < 0) {
					// Surplus absolute, all-element and definition indexes of this name are
					// skipped; a surplus relative index throws.
					if (name.isAbsoluteArrayIndex() || name.isAllArrayElements() || name.isDefinitionArrayElement()) {
						continue;	// ignore superflux indexes!
					}
					throw new IllegalStateException("referred name " + referredDefinitionName +
							" has not enough array elements for relative indexes in base name " + this.toString());
				}
				Element nextElement = newName.getNameElement(referredIndex);
				if (name.isAbsoluteArrayIndex() || name.isAllArrayElements()) {
					nextElement.setArrayIndex(ARRAY_ALL_ELEMENTS, false);
				} else {
					// The relative offset of this name is negated: "+2" here becomes relative -2
					// in the copy, and a definition element becomes relative 0.
					int backIndex = 0;
					if (!name.isDefinitionArrayElement()) {
						backIndex = -name.getIndex();
					}
					nextElement.setArrayIndex(backIndex, true);
				}
			}
		}
		return newName;
	}
	private int getNextNotAbsoluteArrayElement(int index) {
		// The argument and the returned position are offsets from startIndex; -1 means none found.
		for (int i=this.startIndex+index; i<this.endIndex; i++) {
			if (names[i].isArray && !names[i].isAbsoluteArrayIndex()) {
				return i-this.startIndex; 
			}
		}
		return -1;
	}

	private int getNextRelativeArrayElement(int index) {
		for (int i=this.startIndex+index; i<this.endIndex; i++) {
			if (names[i].isArray && names[i].isRelativeArrayIndex()) {
				return i-this.startIndex; 
			}
		}
		return -1;
	}

	private int getNextArrayElement(int index) {
		for (int i=this.startIndex+index; i<this.endIndex; i++) {
			if (names[i].isArray) {
				return i-this.startIndex; 
			}
		}
		return -1;
	}

	private int getNextAbsoluteArrayElement(int index) {
		for (int i=this.startIndex+index; i<this.endIndex; i++) {
			if (names[i].isArray) {
				if(names[i].isAbsoluteArrayIndex()) {
					return i-this.startIndex;
				}
			}
		}
		return -1;
	}

	private Element getNameElement(int index) {
		// Out-of-range offsets give null rather than an exception.
		if (index < 0 || startIndex + index >= endIndex) {
			return null;
		}
		return names[startIndex + index];
	}

	@Override
	public HierarchicName clone()  {
		// Deep copy so the clone can be changed without touching elements shared by this name.
		// Element.clone is shallow, which suffices since its fields are primitives and a String.
		Element[] newElements = new Element[depth()];
		for (int i=0; i<newElements.length; i++) {
			newElements[i] = getNameElement(i).clone();
		}
		return new HierarchicName(isAbsolute, newElements);
	}


}
