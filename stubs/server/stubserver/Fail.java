package stubserver;

/** Ends a call with the service's error code as its "rc". */
final class Fail extends Exception {
	final int rc;

	Fail(int rc) {
		super("rc " + rc);
		this.rc = rc;
	}
}
