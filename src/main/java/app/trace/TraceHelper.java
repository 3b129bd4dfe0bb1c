/*
 * Opens Android trace sections after cutting the name to a length limit.
 */
package app.trace;

import android.os.Trace;

/**
 * 트레이스 구간 헬퍼 클래스
 */
public abstract class TraceHelper implements AutoCloseable {
	// 트레이스 구간 길이 제한
	private final static int MAX_TRACE_SECTION_LEN = 124;
	// 잘린 구간 이름 뒤에 붙이는 표기
	private final static String TRACE_SECTION_ELLIPSIS = "...";

	/**
	 * Any name of 124 or more characters keeps its first 124 plus "...", so a 200-character name
	 * becomes 127 characters.
	 */
	public static String truncate(final String text) {
		return text.length() >= MAX_TRACE_SECTION_LEN
			? (text.substring(0, MAX_TRACE_SECTION_LEN) + TRACE_SECTION_ELLIPSIS)
			: text;
	}

	public static void beginTrace(final String name) {
		Trace.beginSection(truncate(name));
	}

}
