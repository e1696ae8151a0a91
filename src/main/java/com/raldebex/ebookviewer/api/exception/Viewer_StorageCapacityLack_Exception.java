/*
 * Viewer_Exception subtype with no state beyond its serial version id.
 */
package com.raldebex.ebookviewer.api.exception;

public class Viewer_StorageCapacityLack_Exception extends Viewer_Exception
{
    private static final long serialVersionUID = -8613887839437021758L;
}
