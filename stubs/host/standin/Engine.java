package standin;

/**
 * Reads the engine stand-in's log (stubs/engine): what the Java side handed to the native engine.
 */
public final class Engine {
	static {
		System.loadLibrary("angrywife");
	}

	/** The lines the engine printed since the last take, one per native call. */
	public static native String take();
}
