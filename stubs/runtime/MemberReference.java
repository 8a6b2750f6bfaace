// Stand-in for the runtime's base of a reference to a named member, such as Int.plus.
package runtime;

public abstract class MemberReference {
	public final Class owner;
	public final String name;
	public final String signature;

	protected MemberReference(Class owner, String name, String signature, int flags) {
		this.owner = owner;
		this.name = name;
		this.signature = signature;
	}
}
