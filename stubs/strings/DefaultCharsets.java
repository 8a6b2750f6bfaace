// Stand-in for the runtime's default charset: UTF-8.
package strings;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class DefaultCharsets {
	public static final Charset DEFAULT = Charsets.UTF_8;

	private DefaultCharsets() {
	}
}
