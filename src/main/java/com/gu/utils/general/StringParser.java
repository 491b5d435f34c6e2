/*
 * Splits a char sequence into words, each ending with and including the first delimiter reached.
 * parseString hands every word to the ParseProcessor, while nextWord returns one word at a time
 * from the same cursor. A mark lets a caller return to a saved position. For example, with
 * delimiter ' ', "ab cd" gives "ab " then "cd".
 */
package com.gu.utils.general;

public final class StringParser
{
	private static final int DEFAULT_WORD_LENGTH = 0x100;
	private char[] delimiters;
	private char[] currentParseString;
	private ParseProcessor parser;
	private int currentParseIndex;
	private int markedIndex;
	
	private StringBuffer buff;

	public StringParser(char[] delimiters,ParseProcessor parser)
	{
		this.delimiters=delimiters;
		this.parser=parser;
		this.buff = new StringBuffer(DEFAULT_WORD_LENGTH);
		// -1 means no position is marked.
		this.markedIndex=-1;
	}

	public void parseString(String str)
	{
		currentParseString = str.toCharArray();
		parseString(currentParseString);
	}

	public void parseString(char[] chrs)
	{
		int strLen = chrs.length;
		currentParseString = chrs;
		currentParseIndex = 0;
		markedIndex=-1;
		// Each word takes at least one char, so the loop ends; an empty input produces no calls.
		while(currentParseIndex<strLen)
		{
			this.getNextWord();
			parser.processString(buff.toString());
		}
	}

	public boolean isParseFinished()
	{
		return currentParseIndex>=currentParseString.length;
	}
	
	private void getNextWord()
	{
		char c;
		int i,j;
		boolean foundDelim=false;

		buff.setLength(0);
		// The char is appended before the delimiter test, and the increment still runs after a
		// match, so i ends just past the delimiter.
		for(i=currentParseIndex;i<currentParseString.length && !foundDelim;i++)
		{
			c=currentParseString[i];
			buff.append(c);
			for(j=0;j<delimiters.length && !foundDelim;j++)
			{
				if(c==delimiters[j])
					foundDelim=true;
			}
		}

		currentParseIndex=i;
	}

	public void resetParse() throws NullPointerException
	{
		if(currentParseString==null) throw new NullPointerException("Parser must be provided with a string.");
		currentParseIndex=0;
	}

	public void setParseIndex(int element) throws StringIndexOutOfBoundsException,NullPointerException
	{
		if(currentParseString==null) throw new NullPointerException("Parser must be provided with a string.");
		// Only positions inside the string are allowed, so the end cannot be set here.
		if(element<0||element>=currentParseString.length)
			throw new StringIndexOutOfBoundsException("Index violates 0<=" + element + "<" + currentParseString.length);

		currentParseIndex = element;
	}

	public int getCurrentParseIndex()
	{
		return currentParseIndex;
	}

	public int getMarkedIndex()
	{
		return this.markedIndex;
	}

	/**
	 * After nextWord returns "cd " with the cursor at 6, the mark becomes 3, the start of that
	 * word.
	 */
	public void markCurrentParseIndex(String word)
	{
		/* mark the start of the given previous word */
		this.markedIndex=this.currentParseIndex - word.length();
	}

	public void markCurrentParseIndex()
	{
		this.markedIndex=this.currentParseIndex;
	}

	public void resetToMarkedIndex()
	{
		// The mark is used once; a second call does nothing until a new mark is set.
		if(markedIndex!=-1)
		{
			this.currentParseIndex=markedIndex;
			markedIndex=-1;
		}
	}

	/**
	 * At the end of input this returns an empty string and leaves the cursor where it is.
	 */
	public String nextWord()
	{
		this.getNextWord();
		return buff.toString();
	}
}
