package models;

import java.util.Date;

/**
 * One log entry: its id, when it was logged and its text.
 */
public class LogItem {

	private final long id;
	private final Date date;
	private final String text;

	/**
	 * A new entry, dated now.
	 */
	public LogItem(long id, String text) {
		this(id, new Date(), text);
	}

	public LogItem(long id, Date date, String text) {
		this.id = id;
		this.date = date;
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public String getText() {
		return text;
	}
}
