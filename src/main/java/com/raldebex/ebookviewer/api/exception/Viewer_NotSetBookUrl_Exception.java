/*
 * Thrown by both Viewer.start overloads when the book URL is null or empty.
 */
package com.raldebex.ebookviewer.api.exception;

public class Viewer_NotSetBookUrl_Exception extends Viewer_Exception
{
    private static final long serialVersionUID = -3597757968276782926L;
}
