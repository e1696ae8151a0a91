/*
 * Checked base type that every other viewer exception here extends.
 */
package com.raldebex.ebookviewer.api.exception;

public class Viewer_Exception extends Exception
{
    private static final long serialVersionUID = 307661184518561058L;
}
