// Stand-in for the runtime's shared empty list.
package colls;

import java.util.AbstractList;

public final class EmptyValueList extends AbstractList {
	public static final EmptyValueList INSTANCE = new EmptyValueList();

	private EmptyValueList() {
	}

	@Override
	public Object get(int index) {
		throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index);
	}

	@Override
	public int size() {
		return 0;
	}
}
