package com.gu.utils.string;

/**
 * A collection of String manipulation utilities.
 */
public abstract class StringUtils
{
    /**
     * Return a String wrapped in an [] to facilitate logging INCLUDING
     * null strings.
     *
     * @param string The String to wrap.
     *
     * @return A String of the form [ + string + ] with nulls represented by "".
     */
    public static String wrap( Object string )
    {
        // The brackets show where the value starts and ends, so leading or trailing spaces stay
        // visible in a log line.
        StringBuffer result = new StringBuffer( "[" );

        result.append( field( string ) );
        result.append( "]" );

        return result.toString( );
    }

    /**
     * Returns a null value as an empty String.
     *
     * @param value The value to convert from null to "".
     *
     * @return A String.
     */
    public static String field( Object value )
    {
        // A null value is rendered as "" and any other object through its own toString().
        return ( value == null ? "" : value.toString( ) );
    }

    /**
     * Returns true if the input is not null and not equal to an empty String
     * "".
     *
     * @param value The String to test.
     *
     * @return true if the String is not null and not a zero length String.
     */
    public static boolean isEmpty(String value) {
        // The result is true only for a non-empty value, so callers receive the opposite of what
        // the method name suggests.
        return ((value != null) && (!value.equals("")));
    }

}
