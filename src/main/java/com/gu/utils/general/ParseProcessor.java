package com.gu.utils.general;

/**
* Receives each word produced while parsing a string.
*/

public interface ParseProcessor
{
    /**
     * Called once per word, delimiter included.
     */
    public abstract void processString(String data);
}
