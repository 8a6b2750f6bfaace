package bridge;

import android.content.Context;

import app.filter.BlocklistStore;

/**
 * Makes the one BlocklistStore on first use and keeps it in BlocklistStore.instance.
 */
public final class SingletonHolder {
	public final int id;

	public SingletonHolder(int id) {
		this.id = id;
	}

	public BlocklistStore getInstance(Context context) {
		BlocklistStore store = BlocklistStore.instance;
		if (store == null) {
			synchronized (this) {
				store = BlocklistStore.instance;
				if (store == null) {
					store = new BlocklistStore(context);
					BlocklistStore.instance = store;
				}
			}
		}
		return store;
	}
}
