package com.garrivex.android.CoreLogger;

import com.garrivex.android.core.CoreJni;

import java.text.MessageFormat;

/**
 * Forwards each entry to CoreJni.Log as the level's short value plus the message, prefixed with
 * the calling class and method.
 */
public class CoreLogger {
	/**
	 * Log level type.
	 */
	public enum LogLevel {
		NIL((short) 0x0),
		FATAL((short) 0x1),
		CRITICAL((short) 0x2),
		ERROR((short) 0x3),
		WARN((short) 0x4),
		NOTICE((short) 0x5),
		INFO((short) 0x6),
		DEBUG((short) 0x7),
		TRACE((short) 0x8);

		private short mValue;

		private LogLevel(short Value) {
			mValue = Value;
		}

		public short getValue() {
			return mValue;
		}

		/**
		 * @param Value
		 * @return the level with the given value, or null if there is none
		 */
		public static LogLevel valueOf(short Value) {
			for (LogLevel type : LogLevel.values()) {
				if (type.getValue() == Value) {
					return type;
				}
			}

			return null;
		}
	}

	private CoreJni mFunctionContainer;

	public CoreLogger(CoreJni functionContainer) {
		mFunctionContainer = functionContainer;
	}

	/**
	 * Send log to the core.
	 * 
	 * @param level
	 * @param message
	 */
	public void log(LogLevel level, String message) {
		// A null level throws NullPointerException here.
		mFunctionContainer.Log(level.getValue(), formatMessage(message));
	}

	/**
	 * Prefix the message with the calling class and method name.
	 * 
	 * @param message
	 * @return
	 */
	private String formatMessage(String message) {

		String methodName = "";
		String className = "";

		try {
			StackTraceElement[] stackTraceElements =
				Thread.currentThread().getStackTrace();
			// Index 5 skips the runtime's own frames, formatMessage, log and a level method such
			// as info; the frames of the Log wrapper's overloads are skipped too, to name its caller.
			int callStackLevel = 5;
			while (stackTraceElements[callStackLevel].getClassName().equals("com.garrivex.android.Log"))
				callStackLevel++;
			methodName = stackTraceElements[callStackLevel].getMethodName();

			className = stackTraceElements[callStackLevel].getClassName();
			//Truncate the class name to its simple name.
			int lastDotIndex = className.lastIndexOf(".");

			if(lastDotIndex != -1)
			{
				className = className.substring(lastDotIndex + 1);
			}
		}
		catch (Throwable ThreadGetStackTraceFail) {
			methodName = "*logger getStackTrace Fail*";
		}

		// The message is passed as an argument, so braces or quotes in it are not parsed as a
		// pattern. Example: "MainActivity::onCreate\tstarted".
		return MessageFormat.format("{0}::{1}\t{2}", className, methodName, message);
	}

	/**
	 * Send trace log to the core.
	 * 
	 * @param message
	 */
	public void trace(String message) {
		log(LogLevel.TRACE, message);
	}

	/**
	 * Send debug log to the core.
	 * 
	 * @param message
	 */
	public void debug(String message) {
		log(LogLevel.DEBUG, message);
	}

	/**
	 * Send info log to the core.
	 * 
	 * @param message
	 */
	public void info(String message) {
		log(LogLevel.INFO, message);
	}

	/**
	 * Send notice log to the core.
	 * 
	 * @param message
	 */
	public void notice(String message) {
		log(LogLevel.NOTICE, message);
	}

	/**
	 * Send warn log to the core.
	 * 
	 * @param message
	 */
	public void warn(String message) {
		log(LogLevel.WARN, message);
	}

	/**
	 * Send error log to the core.
	 * 
	 * @param message
	 */
	public void error(String message) {
		log(LogLevel.ERROR, message);
	}

	/**
	 * Send critical log to the core.
	 * 
	 * @param message
	 */
	public void critical(String message) {
		log(LogLevel.CRITICAL, message);
	}

	/**
	 * Send fatal log to the core.
	 * 
	 * @param message
	 */
	public void fatal(String message) {
		log(LogLevel.FATAL, message);
	}
}
