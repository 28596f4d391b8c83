package com.adobe.reader.reader;

/**
 * One match of a search in the book: its page, the text around it and where the match lies in
 * that text.
 */
public interface FindResultInterface
{
	int getPageNumber();

	String getContent();

	int getResultIndex();

	int getResultLength();

	void release();
}
