/*
 * Viewer_Exception subtype with no fields or message of its own.
 */
package com.raldebex.ebookviewer.api.exception;

public class Viewer_IllegalAuthorString_Exception extends Viewer_Exception
{
    private static final long serialVersionUID = -754224190292833709L;
}
