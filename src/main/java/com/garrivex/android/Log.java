package com.garrivex.android;

import com.garrivex.android.CoreLogger.CoreLogger;
import com.garrivex.android.core.CoreJni;

// Android 에서 기본 제공하는 android.util.Log 의 wrapper 클래스
public class Log {
	
	private static CoreLogger mCoreLogger = null;
	
	private static Throwable DEFAULT_TR = null;
	private static boolean DEFAULT_USE_CORE_LOGGER = false;

	/**
	 * Starts above every android.util.Log level (VERBOSE 2 up to ASSERT 7), so nothing is logged
	 * until setLogLevel is called.
	 */
	private static int 		m_iLogLevel = 999;
	
	public static void initLogger(CoreJni ref_jni, String sLogPath)
	{
		// Only the first call takes effect; later calls keep the first log path and CoreJni
		// reference. The native logger is always initialised at the INFO level.
		if (mCoreLogger == null) {
			ref_jni.InitLogger(sLogPath, CoreLogger.LogLevel.INFO.getValue());
			mCoreLogger = new CoreLogger(ref_jni);
		}
		
	}
	
	public static void setLogLevel(int logLevel)
	{
		m_iLogLevel = logLevel;
	}
	
    /**
     * A message passes when its level is at or above the threshold, e.g.
     * setLogLevel(android.util.Log.WARN) lets only w and e through.
     */
    private static boolean isLoggable(int level)
    {
        return level >= m_iLogLevel;
    }
    
	/**
	 * Show the log
	 *
	 * @param tag Log tag
	 * @param msg Log message
	 * @param tr Throwable instance
	 * @param useCoreLogger 1 : record contents to CoreJni Logger / 0 : not record
	 * @return result of android.util.Log, or 0 when the level is not loggable
	 */
	public static int v(String tag, String msg, Throwable tr, boolean useCoreLogger) {
		int nResult = 0;
		if (isLoggable(android.util.Log.VERBOSE)) {
			// Unlike the other levels, verbose reaches the CoreJni logger only when asked to, so
			// the overloads without useCoreLogger never record verbose output there.
			if ((mCoreLogger != null) && (true == useCoreLogger)) {
				// Including both tag and msg in the message
				mCoreLogger.trace(tag + "\t" + msg);
			}
			nResult = (tr != null) ? android.util.Log.v(tag, msg, tr) : android.util.Log.v(tag, msg);
		}
		return nResult;
	}

	/**
	 * Show the log; always recorded to the CoreJni Logger once it is initialized
	 *
	 * @param tag Log tag
	 * @param msg Log message
	 * @param tr Throwable instance
	 * @param useCoreLogger not used
	 * @return result of android.util.Log, or 0 when the level is not loggable
	 */
	public static int d(String tag, String msg, Throwable tr, boolean useCoreLogger) {
		int nResult = 0;
		if (isLoggable(android.util.Log.DEBUG)) {
			// The CoreJni record is written first, as tag, a tab, then msg, and does not depend on
			// the android.util.Log result.
			if (mCoreLogger != null)
				mCoreLogger.debug(tag + "\t" + msg);

			// DEFAULT_TR is null and never reassigned in this class, so this is the same null
			// check as at the other levels.
			if( DEFAULT_TR != tr )
				nResult = android.util.Log.d(tag, msg, tr);
			else
				nResult = android.util.Log.d(tag, msg);
		}

		return nResult;
	}

	/**
	 * Show the log; always recorded to the CoreJni Logger once it is initialized
	 *
	 * @param tag Log tag
	 * @param msg Log message
	 * @param tr Throwable instance
	 * @param useCoreLogger not used
	 * @return result of android.util.Log, or 0 when the level is not loggable
	 */
	public static int i(String tag, String msg, Throwable tr, boolean useCoreLogger) {
		int nResult = 0;
		if (isLoggable(android.util.Log.INFO)) {
			if (mCoreLogger != null)
				mCoreLogger.info(tag + "\t" + msg);

			nResult = ( tr != null ) ? android.util.Log.i(tag, msg, tr) : android.util.Log.i(tag, msg);
		}

		return nResult;
	}

	/**
	 * Show the log; always recorded to the CoreJni Logger once it is initialized
	 *
	 * @param tag Log tag
	 * @param msg Log message
	 * @param tr Throwable instance
	 * @param useCoreLogger not used
	 * @return result of android.util.Log, or 0 when the level is not loggable
	 */
	public static int w(String tag, String msg, Throwable tr, boolean useCoreLogger) {
		int nResult = 0;
		if (isLoggable(android.util.Log.WARN)) {
			if (mCoreLogger != null)
				mCoreLogger.warn(tag + "\t" + msg);

			nResult = ( tr != null ) ? android.util.Log.w(tag, msg, tr) : android.util.Log.w(tag, msg);
		}

		return nResult;
	}

	/**
	 * Show the log; always recorded to the CoreJni Logger once it is initialized
	 *
	 * @param tag Log tag
	 * @param msg Log message
	 * @param tr Throwable instance
	 * @param useCoreLogger not used
	 * @return result of android.util.Log, or 0 when the level is not loggable
	 */
	public static int e(String tag, String msg, Throwable tr, boolean useCoreLogger) {
		int nResult = 0;
		if (isLoggable(android.util.Log.ERROR)){
			if (mCoreLogger != null)
				mCoreLogger.error(tag + "\t" + msg);

			nResult = tr != null ? android.util.Log.e(tag, msg, tr) : android.util.Log.e(tag, msg);
		}

		return nResult;
	}

	/**
	 * The shorter overloads fill in DEFAULT_TR (null, no stack trace) and DEFAULT_USE_CORE_LOGGER
	 * (false).
	 */
	public static int v(String tag, String msg, Throwable tr) {
		return v(tag, msg, tr, DEFAULT_USE_CORE_LOGGER);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return d(tag, msg, tr, DEFAULT_USE_CORE_LOGGER);
	}

	public static int i(String tag, String msg, Throwable tr) {
		return i(tag, msg, tr, DEFAULT_USE_CORE_LOGGER);
	}

	public static int w(String tag, String msg, Throwable tr) {
		return w(tag, msg, tr, DEFAULT_USE_CORE_LOGGER);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return e(tag, msg, tr, DEFAULT_USE_CORE_LOGGER);
	}

	public static int v(String tag, String msg, boolean useCoreLogger) {
		return v(tag, msg, DEFAULT_TR, useCoreLogger);
	}

	public static int d(String tag, String msg, boolean useCoreLogger) {
		return d(tag, msg, DEFAULT_TR, useCoreLogger);
	}

	public static int i(String tag, String msg, boolean useCoreLogger) {
		return i(tag, msg, DEFAULT_TR, useCoreLogger);
	}

	public static int w(String tag, String msg, boolean useCoreLogger) {
		return w(tag, msg, DEFAULT_TR, useCoreLogger);
	}

	public static int e(String tag, String msg, boolean useCoreLogger) {
		return e(tag, msg, DEFAULT_TR, useCoreLogger);
	}

	public static int v(String tag, String msg) {
		return v(tag, msg, DEFAULT_TR, DEFAULT_USE_CORE_LOGGER);
	}

	public static int d(String tag, String msg) {
		return d(tag, msg, DEFAULT_TR, DEFAULT_USE_CORE_LOGGER);
	}

	public static int i(String tag, String msg) {
		return i(tag, msg, DEFAULT_TR, DEFAULT_USE_CORE_LOGGER);
	}

	public static int w(String tag, String msg) {
		return w(tag, msg, DEFAULT_TR, DEFAULT_USE_CORE_LOGGER);
	}

	public static int e(String tag, String msg) {
		return e(tag, msg, DEFAULT_TR, DEFAULT_USE_CORE_LOGGER);
	}

}
