/*
 * Contract for request handlers that RestServer instantiates by class name.
 */
import java.util.Map;

public interface RestWorker {
	boolean cacheReference ();
	String onRequest (  Map params );
}
