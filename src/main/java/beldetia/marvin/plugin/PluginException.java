package beldetia.marvin.plugin;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class represents a plugin related exception. 
 * It can be exceptions thrown by the plugins -- to signal
 * current or non-fatal errors -- or wrapped exceptions of
 * exceptions occured in the plugin.
 */
public class PluginException
	extends Exception {
	
	/*The original exception object which caused the PluginException*/
	private Exception cause = null;
	/*The possible error level of the exception*/
	private int errorLevel = 0;
	
	public PluginException() {
		cause = this;
	}
	
	public PluginException(String message) {
		super(message);
		cause = this;
	}

	public PluginException(Exception cause) {
		super(cause.getMessage());
		this.cause = cause;
	}
	
	public PluginException(String message, Exception cause) {
		super(message);
		this.cause = cause;
	}
	
	public PluginException(String message, int errorLevel) {
		this(message);
		this.errorLevel = errorLevel;
	}
	
	public PluginException(Exception cause, int errorLevel) {
		this(cause);
		this.errorLevel = errorLevel;
	}

	/**
	 * Returns the wrapped exception.
	 */
	public Exception getException() {
		return cause;
	}
	
	/**
	 * Returns the error level of this exception.
	 */
	public int getErrorLevel() {
		return errorLevel;
	}
		
	
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if(cause!=this) {
			s.println("Caused by:");
			cause.printStackTrace(s);
		}
	}
	
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if(cause!=this) {
			s.println("Caused by:");
			cause.printStackTrace(s);
		}
	}
}
