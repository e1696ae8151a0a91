/*
 * Checked Viewer_Exception subtype carrying no message or extra state.
 */
package com.raldebex.ebookviewer.api.exception;

public class Viewer_NotExistSavePath_Exception extends Viewer_Exception
{
    private static final long serialVersionUID = 5086653183150742807L;
}
