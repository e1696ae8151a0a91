package com.raldebex.ebookviewer.activity;
public class BrowserActivity extends android.app.Activity {}
