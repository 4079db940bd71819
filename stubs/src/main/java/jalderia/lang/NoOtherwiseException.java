// A replacement for the JaldeRia runtime's NoOtherwiseException, written for this project: the
// language's runtime library cannot be had here.
package jalderia.lang;

/** Thrown where a SELECT finds no WHEN that applies and has no OTHERWISE. */
public class NoOtherwiseException extends RuntimeException
{
}
