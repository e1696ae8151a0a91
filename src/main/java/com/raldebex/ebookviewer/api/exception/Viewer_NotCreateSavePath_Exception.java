/*
 * Viewer_Exception subtype that adds nothing beyond its serial version id.
 */
package com.raldebex.ebookviewer.api.exception;

public class Viewer_NotCreateSavePath_Exception extends Viewer_Exception
{
    private static final long serialVersionUID = 5266897136627818562L;
}
