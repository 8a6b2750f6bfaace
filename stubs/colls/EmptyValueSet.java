// Stand-in for the runtime's shared empty set.
package colls;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

public final class EmptyValueSet extends AbstractSet {
	public static final EmptyValueSet INSTANCE = new EmptyValueSet();

	private EmptyValueSet() {
	}

	@Override
	public Iterator iterator() {
		return Collections.emptyIterator();
	}

	@Override
	public int size() {
		return 0;
	}
}
